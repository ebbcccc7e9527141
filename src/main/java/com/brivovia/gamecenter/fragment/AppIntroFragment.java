/*
 * Shows an app's introduction: a strip of screenshots, with text for the intro, category, version
 * and upload time. setBaseData splits the comma-separated screenshot URLs and fills the text
 * views. It fetches the first screenshot through the Volley image loader, and that image's shape
 * decides whether every image view is built horizontal or vertical. Tapping an image opens
 * LargerPictureGalleryActivity at that image, and tapping the intro text or its arrow toggles it
 * between 3 and 100 lines. The parent fragment's loadingView is hidden once the images are built
 * or the fetch fails, and onDestroyView releases the image drawables.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.LargerPictureGalleryActivity;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.AppDetailsBaseInfo;
import com.brivovia.gamecenter.model.IntroImage;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AppHorizontalScrollView;
import com.brivovia.gamecenter.widget.AppIntroImageView;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;

public class AppIntroFragment extends BaseFragment implements AdapterView.OnItemClickListener , View.OnClickListener{

	private ImageView expandIntro;
	private TextView introDetailsTv;
	private LinearLayout mHorizotalLayout ;
	private static final int HIDE = 1;
	private static final int EXPAND = 2;
	/**
	 * Expand state flipped by clickExpandIntro; starts collapsed at HIDE.
	 */
	private int statu = HIDE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.app_intro_fragment, container,
				false);
		AppHorizontalScrollView mHorizontalScrollView = (AppHorizontalScrollView)mRootView.findViewById(R.id.app_intro_horizontal_view);
		mHorizotalLayout = (LinearLayout)mRootView.findViewById(R.id.app_intro_horizontal_layout);
		expandIntro = (ImageView) mRootView.findViewById(R.id.expand_intro_img);
		expandIntro.setOnClickListener(this);
		introDetailsTv = (TextView)mRootView.findViewById(R.id.intro_details);
		introDetailsTv.setOnClickListener(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		// The scroll area is as wide as the screen and 0.47 of that width tall, truncated: a
		// 1080-pixel-wide screen gives 507 pixels (507.6 cast to int).
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth*0.47f)) ;
		mHorizontalScrollView.setLayoutParams(params1) ; 
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(mHorizotalLayout != null && mHorizotalLayout.getChildCount() > 0){
		    for(int i = 0; i < mHorizotalLayout.getChildCount(); i++){
		        // getHVBitmap adds each child here as an AppIntroImageView, so the cast holds.
		        AppIntroImageView view = (AppIntroImageView)mHorizotalLayout.getChildAt(i);
		        Util.releaseImageDrawable(view.getImage());
		        view.clearAnimation();
		    }
		    mHorizotalLayout.removeAllViews();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void refreshData() {

	}

	/**
	 * The texts are set only when a screenshot list exists, and only if onCreateView has already
	 * set mRootView; the image strip also needs the mHorizotalLayout that onCreateView sets.
	 */
	public void setBaseData(AppDetailsBaseInfo baseInfo) {
		if (baseInfo != null) {
			String screens = baseInfo.getScreenshotUrl();
			if (screens != null) {
				// For example, "a.png,b.png" gives two URLs with positions 0 and 1.
				final String[] urls = screens.split(",");				
				getHVBitmap(urls);
				setTextViewtext(R.id.intro_details, baseInfo.getIntro());
				setTextViewtext(R.id.app_category, baseInfo.getCategory());
				setTextViewtext(R.id.app_version, baseInfo.getVersionName());
				setTextViewtext(R.id.app_update, Util.timestamp2Date(baseInfo.getUploadTime())) ;
			}
		}
	}
	
	private void getHVBitmap(final String[] urls){
		// Only the first URL is fetched here, to choose one layout for all of the images.
		VolleyImageLoaderUitl.getInstance(getActivity()).loadImageForCallback(urls[0], new ImageLoader.ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// On failure the parent's loading view is hidden and no image views are added.
				if(getActivity()!=null){
					View v = getParentFragment().getView().findViewById(R.id.loadingView);
					v.setVisibility(View.GONE);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer containter, boolean isImmediate) {
				// Volley's ImageLoader can call onResponse first with a null bitmap when the image
				// is not cached, then again once the image loads; the null call is ignored.
				Bitmap bm = containter.getBitmap() ;
				if(bm != null){
					if(getActivity()==null || getParentFragment() == null || getParentFragment().getView()==null){
						return;
					}
					
					// the first screenshot decides whether the images are laid out horizontally (1) or vertically (0)
					if(bm.getWidth()>bm.getHeight()){
						// Clearing first keeps a repeated response from adding a second set of
						// views. A 1280x720 first screenshot takes this branch; a 720x1280 or
						// square one takes the other.
						mHorizotalLayout.removeAllViews();
						int i = 0;
						for(final String url:urls){
							final IntroImage intro = new IntroImage();
							intro.setUrl(url);
							intro.setClickAble(true);
							// The position is the index in urls and becomes the gallery's starting
							// position.
							intro.setPosition(i) ;
							i++;
							final AppIntroImageView view = new AppIntroImageView(getActivity());											
							view.setData(AppIntroImageView.HORIZONTAL, intro);											
							if(intro.isClickAble()){
								view.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										if(getActivity()!=null){
											Intent intent = new Intent(getActivity(),LargerPictureGalleryActivity.class);
											intent.putExtra("position", intro.getPosition());
											// The gallery receives the full URL list, copied into
											// an ArrayList for the intent extra.
											ArrayList<String> datas = new ArrayList<String>();
											for(int i = 0;i<urls.length;i++){
												datas.add(urls[i]);
											}
											intent.putStringArrayListExtra("urls", datas);
											getActivity().startActivity(intent);
										}
									}
								});
							}
							mHorizotalLayout.addView(view);
							
						}
					}else{
						mHorizotalLayout.removeAllViews();
						int i =0;
						for(final String url:urls){
							final IntroImage intro = new IntroImage();
							intro.setUrl(url);
							intro.setPosition(i);
							i++;
							intro.setClickAble(true);
							final AppIntroImageView view = new AppIntroImageView(getActivity());
							view.setData(0, intro);
							if(intro.isClickAble()){
								view.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										if(getActivity()!=null){
											Intent intent = new Intent(getActivity(),LargerPictureGalleryActivity.class);
											intent.putExtra("position", intro.getPosition());
											ArrayList<String> datas = new ArrayList<String>();
											for(int i = 0;i<urls.length;i++){
												datas.add(urls[i]);
											}
											intent.putStringArrayListExtra("urls", datas);
											getActivity().startActivity(intent);
										}	
									}
								});
							}
							mHorizotalLayout.addView(view);	
						}
					}						
					// Hidden only after the views are built; unlike the error path, this path
					// checks for a missing view.
					View v = getParentFragment().getView().findViewById(R.id.loadingView);
					if(v!=null){
						v.setVisibility(View.GONE) ;
					}					
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expand_intro_img:
		case R.id.intro_details:
			clickExpandIntro() ;
			break;
		}
	}
	
	private void setTextViewtext(int resid, String str)
	{
		if(mRootView!=null)
		{
			TextView t = (TextView) mRootView.findViewById(resid);
			t.setText(str);
		}
	}
	
	private void clickExpandIntro(){
		if(statu==HIDE){
			// Expanded shows up to 100 lines and collapsed shows 3, and the arrow icon changes to
			// match.
			introDetailsTv.setMaxLines(100);
			expandIntro.setImageResource(R.drawable.expand_off_red);
			statu = EXPAND ;
		}else{
			introDetailsTv.setMaxLines(3);
			expandIntro.setImageResource(R.drawable.expand_on_red);
			statu = HIDE ;
		}
	}
}

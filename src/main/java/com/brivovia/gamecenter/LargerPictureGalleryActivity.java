/*
 * Displays a fullscreen, swipeable gallery of images whose URLs arrive in the launching intent,
 * opening at an optional starting index. setupViews must run before initGallery, because the
 * gallery builder uses the pager and indicator it looks up. For each URL an item view is inflated,
 * its image is requested through a Volley-based loader and sized when it arrives, and the views go
 * to a simple pager adapter. The page indicator is sized from the URL count and follows page
 * selection; a tap on any page closes the activity.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.adapter.SimpleViewPagerAdapter;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.BrivoViaViewPager;
import com.brivovia.gamecenter.widget.ViewPagerIndicatorLayout;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

public class LargerPictureGalleryActivity  extends Activity implements View.OnClickListener{
	private BrivoViaViewPager pager;
	private ViewPagerIndicatorLayout indicatorLayout;
	private List<View> viewList =new ArrayList<View>();
	private ArrayList<String> picUrls=new ArrayList<String>();
	private int page=0;
	private int defaultSelectPosition=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fullscreen flags are set on the window before the content view is attached.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.larger_picture_gallery);
		setupViews();
		initGallery();

	}

	
	private void initGallery() {
		// The build inflates views and sets the adapter, so it runs on the UI thread. Old views
		// and URLs are cleared first so that a repeated run does not add duplicate pages.
		TaskExecutor.runTaskOnUiThread(new Runnable() {
			@Override
			public void run() {
				releaseAllResource();
				picUrls.clear();
				// Without a "urls" extra the list stays empty, the indicator is never sized and
				// the pager gets an adapter with no pages.
				if(getIntent().hasExtra("urls")){
					picUrls.addAll(getIntent().getStringArrayListExtra("urls"));
					bindData(picUrls);
				}
				
				// A missing "position" extra leaves the start at 0.
				if(getIntent().hasExtra("position")){
					defaultSelectPosition=getIntent().getIntExtra("position",0);
				}
				
				LayoutInflater inflater = LayoutInflater.from(LargerPictureGalleryActivity.this);
				for (int i = 0; i < picUrls.size(); i++) {
					final View view = inflater.inflate( R.layout.larger_picture_gallery_item, null);
		            final ImageView imageView1 = (ImageView)view.findViewById(R.id.larger_picture_item);
		            VolleyImageLoaderUitl.getInstance(LargerPictureGalleryActivity.this).loadImageForCallback(picUrls.get(i), new ImageLoader.ImageListener() {
						
						@Override
		                public void onErrorResponse(VolleyError error) {
		                	// On a failed load the placeholder drawable is shown, and any
		                	// exception while setting it is ignored.
		                	try {
								imageView1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lg_s));
		            		} catch (Exception e) {
		                	}
		                }

						@Override
		                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
		                	 try {
		                		 if (response.getBitmap() != null) {
			                	     // Landscape images fill the screen width with proportional height
			                	     if (response.getBitmap().getWidth() > response.getBitmap().getHeight()) {
			                	    	 DisplayMetrics displayMetrics =getResources().getDisplayMetrics();
			 							int width = displayMetrics.widthPixels;
			 							// Width is multiplied before dividing so integer division
			 							// loses less. Example: a 1080-pixel-wide screen and a
			 							// 1600x900 bitmap give 1080*900/1600 = 607 pixels high.
			 							int picHeight=width * response.getBitmap().getHeight()/ response.getBitmap().getWidth();
			 							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			 									LinearLayout.LayoutParams.MATCH_PARENT, picHeight);
				                	     imageView1.setLayoutParams(layoutParams);
			                	     }else{
			                	    	 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			 									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				                	     imageView1.setLayoutParams(layoutParams);
			                	     }
		                			imageView1.setImageBitmap(response.getBitmap());
		                		} else {
		                			// A null bitmap shows the same placeholder as an error.
		                			imageView1.setImageDrawable(getResources().getDrawable(R.drawable.bg_lg_s));
		                		}
		                	} catch (Exception e) {
		                	}
		                }
		            });
					view.setOnClickListener(LargerPictureGalleryActivity.this);
					viewList.add(view);
				}
				pager.setAdapter(new SimpleViewPagerAdapter(viewList));
				// The offscreen limit equals the page count, so the pager keeps every page
				// attached instead of destroying pages beyond its neighbours.
				pager.setOffscreenPageLimit(viewList.size());
				// ViewPager clamps a start position that lies outside the page range.
				pager.setCurrentItem(defaultSelectPosition);
				
			}
		});
	}

	private void setupViews() {
		pager = (BrivoViaViewPager) findViewById(R.id.larger_picture_viewpager);
		indicatorLayout = (ViewPagerIndicatorLayout) findViewById(R.id.larger_picture_indicator_layout);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				indicatorLayout.selectPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}
	/**
	 * The indicator always gets at least one page, so an empty URL list still shows a single page
	 * marker.
	 */
	public void bindData( ArrayList<String> urls) {  
		page = urls.size();
		if (page ==0) {
			page=1;
		}
		indicatorLayout.setPageSize(page);
	}


	/**
	 * Every item view is registered with this listener, so tapping any picture closes the gallery.
	 */
	@Override
	public void onClick(View arg0) {
		finish();
	}
	/**
	 * Each held view is searched for the two image ids, drawables are released on those found, and
	 * the list is then emptied so the next build starts with no views.
	 */
	public void releaseAllResource(){
		if(viewList != null){
			for(int i= 0;i< viewList.size();i++){
				View v = viewList.get(i);
				if(v!=null){
					ImageView imageView1 = (ImageView)v.findViewById(R.id.feature_item_image1);
		            if(imageView1!=null){
		            	Util.releaseImageDrawable(imageView1);
		            }
		            ImageView imageView2 = (ImageView)v. findViewById(R.id.feature_item_image2);
		            if(imageView2!=null){
		            	Util.releaseImageDrawable(imageView2);
		            }
				}
			}
			viewList.clear();
		}
	}
	
}

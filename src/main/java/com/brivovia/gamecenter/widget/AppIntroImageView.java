/*
 * Intro image tile: setData inflates a horizontal or vertical layout into this view, then loads
 * the IntroImage URL through the shared Volley loader. The progress bar is swapped for the bitmap
 * when it arrives. getImage returns null until setData has run.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.IntroImage;
import com.brivovia.gpndbooster.R;

public class AppIntroImageView extends RelativeLayout {

	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;

	private Context mContext;
	private ImageView image;
	private ProgressBar bar;


    public AppIntroImageView(Context context) {
        super(context);
        init(context);
    }


    private void init(Context context) {
        mContext = context;

    }

	public void setData(int type,IntroImage intro) {


		// Any type other than HORIZONTAL, including VERTICAL, selects the vertical layout.
		if (type == HORIZONTAL) {
			LayoutInflater.from(mContext).inflate(R.layout.horizontal_intro_item_view, this);
		} else {
			LayoutInflater.from(mContext).inflate(R.layout.vertical_intro_item_view, this);
		}

		image = (ImageView) findViewById(R.id.intro_item_image);
		bar = (ProgressBar) findViewById(R.id.intro_progress);

        VolleyImageLoaderUitl.getInstance(mContext).loadImageForCallback(intro.getUrl(), new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {

			}

			@Override
			public void onResponse(ImageLoader.ImageContainer arg0, boolean arg1) {
				// Volley's ImageLoader can call onResponse before the download finishes, with no
				// bitmap yet. The spinner therefore stays until a real bitmap arrives, and an
				// error leaves it showing.
				if (arg0.getBitmap() != null) {
					image.setImageBitmap(arg0.getBitmap());
					bar.setVisibility(View.GONE);
				}

			}

		});

	}

	public ImageView getImage() {
		return image;
	}

}

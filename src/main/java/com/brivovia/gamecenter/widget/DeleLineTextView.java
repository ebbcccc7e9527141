/*
 * Text view that can draw a horizontal bar across its vertical middle, over the text; showLine
 * chooses a dark red bar or a fully transparent one.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivovia.gpndbooster.R;

public class DeleLineTextView extends TextView {
	private int color=0;
	/**
	 * Stays true until showLine is first called, so no bar is drawn before then.
	 */
	private boolean isFirst=true;
	public DeleLineTextView(Context context) {
		super(context);
	}
	public DeleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DeleLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void showLine(boolean show){
		isFirst=false;
		if(show){
		color=getResources().getColor(R.color.dark_red);
		}else{
			color=0;
		}
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if(!isFirst )
		{
       Paint p = new Paint();
       p.setColor(color);
       int hight=getResources().getDimensionPixelSize(R.dimen.price_delete_line_hight);
       // For a 40 px tall view and a 2 px line dimension, this fills y 20 to 22 across the full
       // width.
       canvas.drawRect(0, getHeight()/2, getWidth(), getHeight()/2+hight, p);
		}
	}

}

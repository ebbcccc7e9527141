/*
 * Builds two endlessly repeating view animations with linear timing: a fast spin in place and a
 * slow horizontal slide. Each call returns a new Animation, so callers can start them on separate
 * views independently.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

	/**
	 * 360度旋转循环动作 500ms
	 */
	public static Animation getCycleRotate() {
		 // Turns from 0 to -359 degrees, so counter-clockwise, about the view's own center (0.5 of
		 // its width and height).
		 RotateAnimation rotate = new RotateAnimation(0f, -359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		 rotate.setDuration(500);
		 rotate.setRepeatCount(Animation.INFINITE);
		 LinearInterpolator lin = new LinearInterpolator();		
		 rotate.setInterpolator(lin);
		 return rotate;
	}
	
	/**
	 * 水平平移半个屏幕宽度的循环动作 2500ms
	 */
	public static Animation getCycleTranslate(Context context) {
		int distance = context.getResources().getDisplayMetrics().widthPixels;
		// Slides right by half the screen width in pixels, and integer division happens first: a
		// 1081 px wide screen gives 540, not 540.5.
		TranslateAnimation ta = new TranslateAnimation(0.0F, distance/2,  0.0F, 0.0F);
		ta.setDuration(2500);
		ta.setRepeatCount(Animation.INFINITE);	
		LinearInterpolator lin = new LinearInterpolator();	
		ta.setInterpolator(lin);
		return ta;
	}
}

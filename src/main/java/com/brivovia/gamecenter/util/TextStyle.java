/*
 * Builds one styled SpannableStringBuilder from several text pieces: the pieces are joined in
 * order, and each piece's CharacterStyle objects are applied only over that piece's range. The
 * small factory methods create the color, size and font-style spans used as those styles.
 */
package com.brivovia.gamecenter.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class TextStyle{
	
	/**
	 * 根据UI设计的要求，获取要绘制的SpannableStringBuilder
	 * @param params  多组String,以及在String中的某些段落要对StyleSpan进行设定
	 * @return
	 */
	public static SpannableStringBuilder getTextWithStyle(StyleParams... params){
		
		// Every piece's text and characterStyles must be non-null; an empty style array just
		// leaves that piece unstyled.
		String allString = "";
		for(int i = 0; i < params.length; i++){
			allString += params[i].text;
		}
		
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(allString);
		
		int textLen = 0;
		for(int i = 0; i < params.length; i++){
			// textLen is the end of the current piece. Example: pieces "ab" and "cde" get ranges
			// 0-2 and 2-5.
			textLen += params[i].text.length();
			for(int j = 0; j < params[i].characterStyles.length; j++){
				// A span object can be attached to only one range, so reusing the same style
				// instance in two pieces leaves it on the later piece only.
				stringBuilder.setSpan(params[i].characterStyles[j], textLen- params[i].text.length(), textLen,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		return stringBuilder;
	}
	public static CharacterStyle getTextColorStyle(int color){
		CharacterStyle style;
		style = new ForegroundColorSpan(color);
		return style;
	}
	
	public static CharacterStyle getTextSizeStyle(int fontSize){
		// The size is given in pixels.
		return new AbsoluteSizeSpan(fontSize);
	}
	
	public static CharacterStyle getTextFontStyle(int typeface){
		// Takes a Typeface style constant such as Typeface.BOLD.
		return new StyleSpan(typeface);
	}
	
	
	public static class StyleParams{
		  public String text;
		  public CharacterStyle[] characterStyles;
	}


}

/*
 * Turns text marked with <b>...</b> into a SpannableStringBuilder, dropping the tags and giving
 * each marked run bold style, 1.2x size and the given colour.
 */
package com.sollario.android.reader.framework.misc;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class RichTextHelper {

	public static SpannableStringBuilder getRichText(String text, int Colour){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int nIndex;
		int bIndex;
		String myText =  text;
		boolean done = false;
		// Trace for "a <b>bc</b> d": append "a ", drop "<b>"; next pass finds "</b>" at 2, appends
		// "bc" and spans [2,4); last pass appends " d".
		while(!done){
			if(myText.indexOf("<b>")>=0 && myText.indexOf("<b>") < myText.indexOf("</b>")){
				nIndex = myText.indexOf("<b>");
				String normalText = myText.substring(0, nIndex);
				ssb.append(normalText);
				myText = myText.substring(nIndex+3);
			}else if(myText.indexOf("</b>") >= 0){
				bIndex = myText.indexOf("</b>");
				String boldText = myText.substring(0, bIndex);
				ssb.append(boldText);
				myText = myText.substring(bIndex+4);
				// The run is the last bIndex chars just appended. A closing tag with no opening
				// tag still styles the text before it; "<b></b>" gets no span.
				int start = ssb.length()-bIndex;
				int end = ssb.length();

				if(start >= 0 && end > start){
					ssb.setSpan(new StyleSpan(Typeface.BOLD), 
							start,
							end, 
							0);

					ssb.setSpan(new RelativeSizeSpan(1.2f),	
							start, 
							end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					ssb.setSpan(new ForegroundColorSpan(Colour),	
							start, 
							end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}else{
				if(myText.contains("</b>")){
					myText = myText.replace("</b>", "");
				}
				// Leftover text, including an unmatched "<b>", is appended unchanged.
				ssb.append(myText);
				done = true;
			}
		}
		return ssb;
	}
}

package com.sollario.android.reader.framework.animations;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations moving a view in or out horizontally by the
 * width of its parent, used when a view flipper changes its child
 */
public class PS_SlideAnimation {

	/**
	 * In-animations end at 0 so the view rests in place; out-animations start there.
	 */
	public static Animation inFromRightAnimation() {
		return slide(+1.0f, 0.0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, +1.0f);
	}

	/**
	 * @param fromX start, as a fraction of the parent's width
	 * @param toX end, as a fraction of the parent's width
	 */
	private static Animation slide(float fromX, float toX) {
		// Values are fractions of the parent's width, so 1.0 is one full width on any screen; y
		// stays 0, so the move is only horizontal.
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		// 240 ms, accelerating: the slide starts slowly and ends at its fastest.
		slide.setDuration(240);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}
}

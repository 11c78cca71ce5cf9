package com.solrefen.installation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public final class AnimationFactory {

	private AnimationFactory() {
	}

	/** Slides a view in from above its place. */
	public static Animation inFromTopAnimation(long duration, Interpolator interpolator) {
		return slideIn(0, -1, duration, interpolator);
	}

	/** Slides a view in from the right edge. */
	public static Animation inFromRightAnimation(long duration, Interpolator interpolator) {
		return slideIn(1, 0, duration, interpolator);
	}

	/** Slides a view in from the left edge after startOffset ms. */
	public static Animation inFromLeftAnimation(long duration, Interpolator interpolator,
			long startOffset) {
		Animation animation = slideIn(-1, 0, duration, interpolator);
		animation.setStartOffset(startOffset);
		return animation;
	}

	/** Grows a view from nothing to its full size around its centre after startOffset ms. */
	public static Animation zoomInAnimation(long duration, long startOffset,
			Interpolator interpolator) {
		Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setInterpolator(interpolator);
		return animation;
	}

	/** Makes the view visible and fades it in, after startOffset ms, to alpha out of 255. */
	public static void fadeIn(long startOffset, long duration, View view, int alpha) {
		Animation animation = new AlphaAnimation(0f, alpha / 255f);
		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	private static Animation slideIn(float fromX, float fromY, long duration,
			Interpolator interpolator) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		return animation;
	}
}

package com.vallaren.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a menu bar in from below and out again.
 */
public class MenuAnimation {

	/**
	 * Shows the view and slides it up from one own height below.
	 */
	public static void startAnimationIN(ViewGroup viewGroup, int duration) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(duration);
		// replaces a running OUT animation, whose end then no longer hides the view
		viewGroup.startAnimation(animation);
		viewGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Slides the view down by its own height after the offset, then hides it (GONE). A duration of
	 * 1 ms or less hides it at once, as the caller wants right at start.
	 */
	public static void startAnimationOUT(final ViewGroup viewGroup, int duration, int startOffset) {
		if (duration <= 1) {
			viewGroup.clearAnimation();
			viewGroup.setVisibility(View.GONE);
			return;
		}
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// not when an IN animation has taken over meanwhile
				Animation current = viewGroup.getAnimation();
				if (current == null || current == animation) {
					viewGroup.setVisibility(View.GONE);
				}
			}
		});
		viewGroup.startAnimation(animation);
	}
}

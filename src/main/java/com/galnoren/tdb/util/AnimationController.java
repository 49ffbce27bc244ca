/*
 * Each method builds one animation and hands it to start, which sets its duration and start delay,
 * sets the view's visibility and then runs it.
 */
package com.galnoren.tdb.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Simple show and hide animations with a duration and a start delay, in milliseconds.
 */
public class AnimationController {

	public void scaleIn(View view, long duration, long delay) {
		// Grows the view from 80% to full size around its centre.
		ScaleAnimation animation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		start(view, animation, duration, delay, View.VISIBLE);
	}

	public void fadeIn(View view, long duration, long delay) {
		start(view, new AlphaAnimation(0f, 1f), duration, delay, View.VISIBLE);
	}

	public void fadeOut(View view, long duration, long delay) {
		start(view, new AlphaAnimation(1f, 0f), duration, delay, View.GONE);
	}

	private void start(View view, Animation animation, long duration, long delay, int visibility) {
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		// The visibility is set at once, before the animation runs, not when it ends.
		view.setVisibility(visibility);
		view.startAnimation(animation);
	}
}

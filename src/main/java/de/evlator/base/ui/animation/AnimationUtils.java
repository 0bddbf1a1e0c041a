/*
 * Shared helper for the animation utilities that gives any animation a fixed 250 ms duration,
 * starts it on the view and returns it.
 */
package de.evlator.base.ui.animation;

import android.view.View;
import android.view.animation.Animation;

class AnimationUtils {

	AnimationUtils() {
	}

	static <A extends Animation> A animate(View view, Animation.AnimationListener animationListener, A animation) {
		animation.setDuration(250);
		// A null listener leaves the animation without one, so callers may pass null.
		if (animationListener != null) {
			animation.setAnimationListener(animationListener);
		}
		view.startAnimation(animation);
		return animation;
	}

}

/*
 * Abstract only so that it is subclassed: an anonymous subclass that overrides only onAnimationEnd
 * runs its code when the animation finishes.
 */
package de.evlator.base.ui.animation;

import android.view.animation.Animation;

/**
 * Animation listener whose methods do nothing, so a subclass overrides only the ones it needs.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}

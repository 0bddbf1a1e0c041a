/*
 * Animates a view's alpha between two values clamped to 0..1. A zero duration turns it into an
 * instant set-property call with the end value; otherwise preApply seeds the target's alpha from
 * the start interpolation and apply runs an ObjectAnimator pushed onto the event.
 */
package de.evlator.engine.internal;

import android.animation.ObjectAnimator;
import android.view.View;

import org.json.JSONObject;

class AnimationAlphaObject extends AbstractAnimationObject {

	static final String PROPERTY = "alpha";

	private final float aStartValue;
	private final float aEndValue;

	AnimationAlphaObject(final float startValue, final float endValue) {
		this.aStartValue = startValue;
		this.aEndValue = endValue;
	}

	@Override
	AbstractCall createCall(final String targetId, final AbstractDataObject target) {
		if (aDuration == 0L) {
			final CallSetProperty.CallSetPropertyAlpha call = new CallSetProperty.CallSetPropertyAlpha();

			call.aTargetId = targetId;
			call.aTarget   = target;
			call.aValue    = aEndValue;
			return call;
		}

		return null;
	}

	@Override
	void preApply(final AbstractDataObject target) {
		// Example: start 0.2, end 1.0 and a start interpolation of 0.5 give 0.6.
		target.aAlpha = aStartValue + (aEndValue - aStartValue) * getStartInterpolation();
	}

	@Override
	void apply(final View view, final EventObject event) {
		event.push(setup(ObjectAnimator.ofFloat(view, PROPERTY, aStartValue, aEndValue)));
	}

	static AnimationAlphaObject create(final AbstractDataObject object, final JSONObject data) {
		final float startValue = (float) Math.min(1, Math.max(0, data.optDouble("startvalue")));
		final float endValue   = (float) Math.min(1, Math.max(0, data.optDouble("endvalue")));

		return new AnimationAlphaObject(startValue, endValue);
	}

}

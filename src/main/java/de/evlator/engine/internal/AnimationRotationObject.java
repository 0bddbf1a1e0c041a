/*
 * Animates a view's rotation property between two values read from startvalue and endvalue. With
 * zero duration createCall swaps the animation for an instant rotation set to the end value;
 * otherwise preApply writes the interpolated start rotation into the target's data and apply runs
 * an ObjectAnimator pushed onto the event.
 */
package de.evlator.engine.internal;

import android.animation.ObjectAnimator;
import android.view.View;

import org.json.JSONObject;

class AnimationRotationObject extends AbstractAnimationObject {

	static final String PROPERTY = "rotation";

	private final float aStartValue;
	private final float aEndValue;

	AnimationRotationObject(final float startValue, final float endValue) {
		this.aStartValue = startValue;
		this.aEndValue   = endValue;
	}

	@Override
	AbstractCall createCall(final String targetId, final AbstractDataObject target) {
		if (aDuration == 0L) {
			final CallSetProperty.CallSetPropertyRotation call = new CallSetProperty.CallSetPropertyRotation();

			call.aTargetId = targetId;
			call.aTarget   = target;
			call.aValue    = aEndValue;
			return call;
		}

		return null;
	}

	@Override
	void preApply(final AbstractDataObject target) {
		target.aRotation = aStartValue + (aEndValue - aStartValue) * getStartInterpolation();
	}

	@Override
	void apply(final View view, final EventObject event) {
		event.push(setup(ObjectAnimator.ofFloat(view, PROPERTY, aStartValue, aEndValue)));
	}

	static AnimationRotationObject create(final AbstractDataObject object, final JSONObject data) {
		// Unlike alpha there is no clamping, so any angle is passed on.
		final float startValue = (float) data.optDouble("startvalue");
		final float endValue   = (float) data.optDouble("endvalue");

		return new AnimationRotationObject(startValue, endValue);
	}

}

/*
 * Moves a view horizontally between two x positions converted through the document's
 * applyDimension. A zero duration becomes an instant x set-property call; otherwise preApply
 * places the target at the interpolated start position and apply animates the view's x property
 * from start to end.
 */
package de.evlator.engine.internal;

import android.animation.ObjectAnimator;
import android.view.View;

import org.json.JSONObject;

class AnimationXObject extends AbstractAnimationObject {

	static final String PROPERTY = "x";

	private final int aStartValue;
	private final int aEndValue;

	AnimationXObject(final int startValue, final int endValue) {
		this.aStartValue = startValue;
		this.aEndValue   = endValue;
	}

	@Override
	AbstractCall createCall(final String targetId, final AbstractDataObject target) {
		if (aDuration == 0L) {
			final CallSetProperty.CallSetPropertyX call = new CallSetProperty.CallSetPropertyX();

			call.aTargetId = targetId;
			call.aTarget   = target;
			call.aValue    = aEndValue;
			return call;
		}

		return null;
	}

	@Override
	void preApply(final AbstractDataObject target) {
		final int value = aStartValue + (int) ((aEndValue - aStartValue) * getStartInterpolation());

		// aRight moves by the same delta before aLeft is overwritten, which keeps the width: left
		// 10, right 110 and value 50 give right 150 and left 50.
		target.aRight += value - target.aLeft;
		target.aLeft   = value;
	}

	@Override
	void apply(final View view, final EventObject event) {
		event.push(setup(ObjectAnimator.ofFloat(view, PROPERTY, aStartValue, aEndValue)));
	}

	static AnimationXObject create(final AbstractDataObject object, final JSONObject data) {
		final int startValue = object.getDocument().applyDimension(data.optInt("startvalue"));
		final int endValue   = object.getDocument().applyDimension(data.optInt("endvalue"));

		return new AnimationXObject(startValue, endValue);
	}

}

/*
 * Moves a view vertically between two y positions converted through the document's applyDimension.
 * A zero duration becomes an instant y set-property call; otherwise preApply places the target at
 * the interpolated start position and apply animates the view's y property from start to end.
 */
package de.evlator.engine.internal;

import android.animation.ObjectAnimator;
import android.view.View;

import org.json.JSONObject;

class AnimationYObject extends AbstractAnimationObject {

	static final String PROPERTY = "y";

	private final int aStartValue;
	private final int aEndValue;

	AnimationYObject(final int startValue, final int endValue) {
		this.aStartValue = startValue;
		this.aEndValue   = endValue;
	}

	@Override
	AbstractCall createCall(final String targetId, final AbstractDataObject target) {
		if (aDuration == 0L) {
			final CallSetProperty.CallSetPropertyY call = new CallSetProperty.CallSetPropertyY();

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

		// aBottom moves by the same delta before aTop is overwritten, which keeps the height: top
		// 20, bottom 80 and value 50 give bottom 110 and top 50.
		target.aBottom += value - target.aTop;
		target.aTop     = value;
	}

	@Override
	void apply(final View view, final EventObject event) {
		event.push(setup(ObjectAnimator.ofFloat(view, PROPERTY, aStartValue, aEndValue)));
	}

	static AnimationYObject create(final AbstractDataObject object, final JSONObject data) {
		final int startValue = object.getDocument().applyDimension(data.optInt("startvalue"));
		final int endValue   = object.getDocument().applyDimension(data.optInt("endvalue"));

		return new AnimationYObject(startValue, endValue);
	}

}

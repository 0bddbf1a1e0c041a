/*
 * Runs a named animation on a target object when dispatched. create resolves the animation and
 * target at mapping time where it can, hands zero-duration animations to the animation's own
 * instant call, and otherwise keeps the ids so invoke can look both up on the current page later.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

class CallAnimation extends AbstractCall {

	static final String TYPE = "animation";

	private static final String JSON_PROP_ID     = "id";
	private static final String JSON_PROP_TARGET = "target";

	private AbstractAnimationObject aAnimation;
	private String                  aAnimationId;
	private String                  aTargetId;
	private AbstractDataObject      aTarget;

	private CallAnimation(final String id, final AbstractAnimationObject animation, final String targetId, final AbstractDataObject target) {
		this.aAnimationId = id;
		this.aAnimation   = animation;
		this.aTargetId    = targetId;
		this.aTarget      = target;
	}

	/**
	 * Writes the animation's start state into the target data for animations without a start
	 * delay, but returns false, so the call stays in the page-start list and still animates when
	 * the page starts.
	 */
	@Override
	protected boolean preApply() {
		if (aAnimation != null && aTarget != null && aAnimation.aDelayTime <= 0) {
			aAnimation.preApply(aTarget);
		}

		return false;
	}

	@Override
	boolean invoke(final AbstractDataObject owner, final View view, final EventObject event) {
		final AbstractAnimationObject animation;
		final AbstractDataObject target;

		// Does nothing and returns false when the animation or the target cannot be resolved, or
		// the target has no view under the given view.
		if ((animation = getAnimation(owner, aAnimationId, aAnimation)) != null && (target = getTarget(owner, aTarget, aTargetId)) != null) {
			final View v;

			if ((v = target.findView(view)) != null) {
				animation.apply(v, event);
				return true;
			}
		}

		return false;
	}

	static AbstractCall create(final AbstractDataObject object, final JSONObject object2) {
		if (object2 == null || !object2.has(JSON_PROP_ID)) return null;

		final String id = JSONUtils.optString(object2, JSON_PROP_ID);
		final AbstractAnimationObject animation = object.findAnimation(id);

		// Gives up only when there is neither an id to look up later nor an animation found now.
		if (id == null && animation == null) {
			Log.w(CallAnimation.class, object + "\nanimation not found '" + JSONUtils.optString(object2, JSON_PROP_ID) + "'\n" + object2.toString());
			return null;
		}

		final String targetId;
		final AbstractDataObject target;

		// Without a target key the owner itself is animated.
		if (object2.has(JSON_PROP_TARGET)) {
			target   = object.findObject(targetId = JSONUtils.optString(object2, JSON_PROP_TARGET));
		} else {
			target   = object;
			targetId = null;
		}

		if (targetId == null && target == null) return null;

		AbstractCall ret = null;

		if (animation != null) {
			ret = animation.createCall(targetId, target);
		}

		// Non-zero durations, and animations not found at mapping time, fall back to this class.
		if (ret == null) {
			ret = new CallAnimation(id, animation, targetId, target);
		}

		return ret;
	}

	private static AbstractAnimationObject getAnimation(final AbstractDataObject owner, final String id, final AbstractAnimationObject animation) {
		return (animation != null) ? animation : ((owner != null && id != null) ? owner.findAnimationOnCurrentPage(id) : null);
	}

}

package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

/**
 * Toggles a target data object between shown and hidden, judged by the current visibility of its
 * view.
 */
class CallToggleVisibility extends AbstractCall {

	protected static final String JSON_PROP_ID = "id";

	static final String TYPE = "togglevisibility";

	protected final String aTargetId;
	protected final AbstractDataObject aTarget;

	CallToggleVisibility(final String aTargetId, final AbstractDataObject aTarget) {
		super();

		this.aTargetId = aTargetId;
		this.aTarget = aTarget;
	}

	@Override
	boolean invoke(final AbstractDataObject dataObject, final View sender, final EventObject eventObject) {
		// The target resolves from the stored object or its id; null when neither resolves.
		final AbstractDataObject target = getTarget(dataObject, aTarget, aTargetId);
		if (target == null) {
			Log.e(this, "no target");
			return false;
		}

		// perhaps the parent view of the dataObject, which called the event, was changed in the meantime (e.g. by an animator)
		// and therefore the assigned view of the dataObject was now replaced by another view
		// so we need to lookup again, which the current assigned view is
		final View targetView = target.findView(sender);
		if (targetView == null) {
			Log.e(this, "failed to find view for " + target);
			return false;
		}

		// Anything not VISIBLE, including INVISIBLE, counts as hidden, so the toggle then shows
		// the view.
		if (targetView.getVisibility() == View.VISIBLE) {
			return hide(target, targetView, eventObject);
		} else {
			return show(target, targetView, eventObject);
		}
	}

	/**
	 * Shows the target's view and dispatches event type 1; returns false when the target or its
	 * view is missing or updateVisibility refuses the change.
	 */
	protected static boolean show(final AbstractDataObject target, final View sender, final EventObject eventObject) {
		boolean ret = false;
		if (target != null) {
			// perhaps the parent view of the dataObject, which called the event, was changed in the meantime (e.g. by an animator)
			// and therefore the assigned view of the dataObject was now replaced by another view
			// so we need to lookup again, which the current assigned view is
			final View targetView = target.findView(sender);
			if (targetView == null) {
				Log.e(CallToggleVisibility.class, "failed to find view for " + target);
				return false;
			}

			// The visibility is set and the event dispatched only after updateVisibility accepts
			// the new state.
			if (AbstractDataObject.updateVisibility(targetView, true)) {
				targetView.setVisibility(View.VISIBLE);

				// event type 1: shown
				target.dispatchEventCall(targetView, 1, eventObject);

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Hides with GONE rather than INVISIBLE, so the view also gives up its layout space;
	 * dispatches event type 2.
	 */
	protected static boolean hide(final AbstractDataObject target, final View sender, final EventObject eventObject) {
		boolean ret = false;
		if (target != null) {
			// perhaps the parent view of the dataObject, which called the event, was changed in the meantime (e.g. by an animator)
			// and therefore the assigned view of the dataObject was now replaced by another view
			// so we need to lookup again, which the current assigned view is
			final View targetView = target.findView(sender);
			if (targetView == null) {
				Log.e(CallToggleVisibility.class, "failed to find view for " + target);
				return false;
			}

			if (AbstractDataObject.updateVisibility(targetView, false)) {
				targetView.setVisibility(View.GONE);

				// event type 2: hidden
				target.dispatchEventCall(targetView, 2, eventObject);

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Without an "id" the call targets the given data object itself; with one, the target is
	 * looked up by id.
	 */
	public static CallToggleVisibility create(final AbstractDataObject dataObject, final JSONObject source) {
		String targetId = null;
		AbstractDataObject target = dataObject;
		if ((source != null) && source.has(JSON_PROP_ID)) {
			targetId = JSONUtils.optString(source, JSON_PROP_ID);
			target = dataObject.findObject(targetId);
		}

		// A call is kept when an id was given even if the lookup failed, so the target can be
		// resolved again at invoke time.
		return ((targetId != null) || (target != null))
			? new CallToggleVisibility(targetId, target)
			: null;
	}

	@Override
	public String toString() {
		return "call: " + CallToggleVisibility.TYPE + ", target: " + aTarget;
	}
}

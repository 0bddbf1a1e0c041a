/*
 * Base type for actions that page data objects run on click, show, hide and page start, with
 * static helpers that build and run lists of them. mapEvents reads the four event keys, builds
 * each list through mapCall's type switch, and lets undelayed page-start calls apply themselves
 * early through preApply. dispatch then runs a list by relative delay: calls due at the current
 * delay run at once, and the next larger delay either runs immediately or is posted to the engine
 * view.
 */
package de.evlator.engine.internal;

import android.os.SystemClock;
import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AbstractCall {

	/**
	 * Slot indexes into the arrays mapEvents returns; they follow EVENT_ORDER, so the key at
	 * EVENT_ORDER[i] fills slot i.
	 */
	static final int EVENT_TYPE_CLICK      = 0;
	static final int EVENT_TYPE_SHOW       = 1;
	static final int EVENT_TYPE_HIDE       = 2;
	static final int EVENT_TYPE_PAGE_START = 3;

	protected static final String JSON_PROP_CALL  = "call";
	protected static final String JSON_PROP_ARGS  = "args";
	protected static final String JSON_PROP_DELAY = "afterdelay";

	static final String JSON_PROP_EVENT_ON_CLICK      = "onclick";
	static final String JSON_PROP_EVENT_ON_SHOW       = "onshow";
	static final String JSON_PROP_EVENT_ON_HIDE       = "onhide";
	static final String JSON_PROP_EVENT_ON_PAGE_START = "onpagestart";

	private static final String[] EVENT_ORDER = {
		JSON_PROP_EVENT_ON_CLICK, JSON_PROP_EVENT_ON_SHOW, JSON_PROP_EVENT_ON_HIDE, JSON_PROP_EVENT_ON_PAGE_START };

	static final AbstractCall[] EMPTY           = {};
	/**
	 * Returned as-is when no event key maps to a call, so callers must never write into its slots.
	 */
	static final AbstractCall[][] EMPTY_EVENTS  = { EMPTY, EMPTY, EMPTY, EMPTY };

	/**
	 * Delay in milliseconds, measured from the start of a dispatch, at which this call runs;
	 * dispatch runs calls with equal delays as one batch.
	 */
	long aDelay;

	/**
	 * Each key may hold one call object or an array of them; any other non-null value is ignored,
	 * and a key whose calls all fail to map keeps the EMPTY slot.
	 */
	static AbstractCall[][] mapEvents(final AbstractDataObject owner, final JSONObject data) {
		AbstractCall[][] Ret = null;
		AbstractCall[] Call  = null;

		for (int i = 0, j = EVENT_ORDER.length; i < j; ++i) {
			Object JSON = data.opt(EVENT_ORDER[i]);

			if (JSON instanceof JSONArray) {
				final JSONArray array = (JSONArray) JSON;
				final int length = array.length();

				int count = 0;
				AbstractCall call;

				for (int k = 0; k < length; ++k) {
					call = mapCall(owner, array.optJSONObject(k));

					if (call != null) {
						// Sized for every element so no growth is needed; trimmed below when some
						// elements failed to map.
						if (Call == null) Call = new AbstractCall[length];
						Call[count] = call;
						++count;
					}
				}

				// A count of 0 leaves Call null, so the slot stays EMPTY.
				if (count != length && count > 0) {
					final AbstractCall[] calls = new AbstractCall[count];
					System.arraycopy(Call, 0, calls, 0, count);
					Call = calls;
				}
			} else if (JSON instanceof JSONObject) {
				final AbstractCall call;

				if ((call = mapCall(owner, (JSONObject) JSON)) != null) {
					Call = new AbstractCall[]{ call };
				}
			} else if (JSON != null) {
				// Skips the assignment below for strings, numbers and other non-container values.
				continue;
			}

			if (Call != null) {
				if (Ret == null) {
					// Shallow copy: slots not filled here keep pointing at the shared EMPTY array.
					Ret = EMPTY_EVENTS.clone();
				}

				Ret[i] = Call;
				Call = null;
			}
		}

		if (Ret == null) return EMPTY_EVENTS;

		// Undelayed page-start calls may apply themselves while the page is mapped; those whose
		// preApply returns true are removed so they don't run again when the page starts.
		final AbstractCall[] call = Ret[EVENT_TYPE_PAGE_START];
		int pos = 0;
		int len = call.length;

		while (pos < len) {
			final AbstractCall c = call[pos];

			// Example: [A(delay 0, preApply true), B(delay 200), C(delay 0, false)] shifts B and C
			// left at pos 0, steps pos back so B is examined next, and ends with len 2 and [B, C].
			if (c.aDelay == 0 && c.preApply()) {
				System.arraycopy(call, pos + 1, call, pos, len - pos - 1);
				--pos;
				--len;
			}

			++pos;
		}

		// The compaction left stale entries past len, so the list is replaced by a trimmed copy,
		// or by EMPTY when every call was consumed.
		if (len != call.length) {
			if (len == 0) {
				Ret[EVENT_TYPE_PAGE_START] = EMPTY;
			} else {
				Ret[EVENT_TYPE_PAGE_START] = Arrays.copyOf(call, len);
			}
		}

		return Ret;
	}

	/**
	 * Returns null, after a warning, when the call key is missing or empty or the type is unknown,
	 * and also when the type's factory returns null.
	 */
	static AbstractCall mapCall(final AbstractDataObject owner, final JSONObject data) {
		final String calltype = JSONUtils.optString(data, JSON_PROP_CALL);

		if (calltype == null || calltype.length() <= 0) {
			Log.w(AbstractCall.class, owner + "\nno call type given");
			return null;
		}

		AbstractCall call = null;

		if ("webbrowser".equals(calltype) || "browser".equals(calltype)) {
			call = CallWebBrowser.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("internalwebbrowser".equals(calltype)) {
			call = CallInternalWebBrowser.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("video".equals(calltype)) {
			call = CallVideo.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("gallery".equals(calltype)) {
			call = CallGallery.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("page".equals(calltype)) {
			call = CallPage.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("togglevisibility".equals(calltype)) {
			call = CallToggleVisibility.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("show".equals(calltype)) {
			call = CallShow.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("hide".equals(calltype)) {
			call = CallHide.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("animation".equals(calltype)) {
			call = CallAnimation.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if (CallCommand.TYPE.equals(calltype)) {
			call = CallCommand.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("setproperty".equals(calltype)) {
			call = CallSetProperty.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("parallaxanchor".equals(calltype)) {
			call = CallParallaxAnchor.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("scrollTo".equals(calltype)) {
			call = CallScrollTo.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("scrollBy".equals(calltype)) {
			call = CallScrollBy.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else if ("script".equals(calltype)) {
			call = CallScript.create(owner, data.optJSONObject(JSON_PROP_ARGS));
		} else {
			Log.w(AbstractCall.class, owner + "\nunknown call type '" + calltype + "'");
		}

		// A negative afterdelay is clamped to 0, and the value is added to any delay the factory
		// already set.
		if (call != null && data.has(JSON_PROP_DELAY)) {
			call.aDelay += Math.max(0, data.optLong(JSON_PROP_DELAY, 0L));
		}

		return call;
	}

	/**
	 * Takes the current uptime as the base that every call delay is measured from.
	 */
	static boolean dispatch(final View view, final AbstractDataObject owner, final AbstractCall[] call, final EventObject event, final long clock) {
		return dispatch(view, owner, call, event, clock, SystemClock.uptimeMillis());
	}

	/**
	 * Example with last = 1000, clock 0 and delays [0, 0, 300, 500]: both zero-delay calls run and
	 * wait becomes 1300; if that time has passed, the 300 batch runs by recursion, otherwise a
	 * runnable posted for 1300 repeats this with clock 300 and then posts 1500. Delays below clock
	 * are skipped because an earlier pass ran them.
	 */
	private static boolean dispatch(final View view, final AbstractDataObject owner, final AbstractCall[] call, final EventObject event, final long clock, final long last) {
		long wait = -1;
		boolean handled = false;

		for (final AbstractCall c : call) {
			final long delay = c.aDelay;

			if (delay == clock) {
				// invoke comes before the OR so every due call runs even after one has reported
				// handled.
				handled = c.invoke(owner, view, event) || handled;
				continue;
			}

			if (delay > clock) {
				if (wait == -1 || wait > delay) wait = delay;
			}
		}

		if (wait != -1) {
			wait += last;

			// Catches up without posting when the next batch is already due, for example after
			// slow invokes.
			if (wait <= SystemClock.uptimeMillis()) {
				return dispatch(view, owner, call, event, wait - last, last) || handled;
			}

			final long newDelay = wait - last;
			final AbstractEngineView engine = event.getEngineView();

			if (engine != null) {
				// The delayed pass gets its own EventObject, obtained for the view and finished
				// afterwards, instead of the caller's event.
				engine.postAtTime(owner.getPage(), new Runnable() {

					@Override
					public void run() {
						final EventObject copy = EventObject.obtain(view);
						dispatch(view, owner, call, copy, newDelay, last);
						copy.finish();
					}

				}, wait);

				// Reports the event as handled once a later batch is scheduled, whatever the due
				// calls returned.
				return true;
			}

			Log.w(owner, ".dispatch(...) failed to find engine view for delayed dispatch handling");
			return handled;
		}

		return handled;
	}

	/**
	 * Prefers the target resolved at mapping time, otherwise looks up targetId on the owner's
	 * current page at run time; null when neither is available.
	 */
	static AbstractDataObject getTarget(final AbstractDataObject owner, final AbstractDataObject src, final String targetId) {
		return (src != null) ? src : ((owner != null && targetId != null) ? owner.findObjectOnCurrentPage(targetId) : null);
	}

	/**
	 * Returning true tells mapEvents the call fully applied itself during mapping and can be
	 * dropped from the page-start list; the default keeps every call.
	 */
	protected boolean preApply() {
		return false;
	}

	abstract boolean invoke(final AbstractDataObject owner, final View view, final EventObject event);

}

/*
 * Maps the command call's action argument to a handler and forwards it to the engine client of the
 * dispatching view. create returns shared singleton handlers for every action except a share with
 * a platform or url, which gets its own instance. invoke looks up the engine view and its client
 * from the event and passes them, with the owner's page, to the subclass, which calls one client
 * method.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

abstract class CallCommand extends AbstractCall {

	static final String TYPE = "command";

	static final String JSON_PROP_SHARE_ARGS_URL      = "url";
	static final String JSON_PROP_SHARE_ARGS_PLATFORM = "platform";

	private static final String JSON_PROP_ARGS_ACTION = "action";

	/**
	 * A missing, empty or unknown action logs a warning and yields null, so mapCall drops the
	 * call.
	 */
	static AbstractCall create(final AbstractDataObject object, final JSONObject object2) {
		if (object2 == null) return null;

		final String action = JSONUtils.optString(object2, JSON_PROP_ARGS_ACTION);

		if (action != null && action.length() > 0) {
			// The same instance is returned for every mapping of an action, so all of them share
			// one object, including its inherited aDelay.
			if ("kiosk".equals(action)) {
				return CallCommandKioskAction.instance;
			} else if ("togglecontent".equals(action)) {
				return CallCommandToggleContentAction.instance;
			} else if ("showcontent".equals(action)) {
				return CallCommandShowContentAction.instance;
			} else if ("hidecontent".equals(action)) {
				return CallCommandHideContentAction.instance;
			} else if (CallCommandShareAction.TYPE.equals(action)) {
				final String platform = JSONUtils.optString(object2, JSON_PROP_SHARE_ARGS_PLATFORM);
				final String url = JSONUtils.optString(object2, JSON_PROP_SHARE_ARGS_URL);

				// A share with neither argument falls back to the shared instance with both values
				// null.
				if (platform != null || url != null) {
					return new CallCommandShareAction(platform, url);
				}

				return CallCommandShareAction.instance;
			} else if ("togglemenuvisibility".equals(action)) {
				return CallToggleMenuVisibility.instance;
			} else if ("showmenu".equals(action)) {
				return CallShowMenu.instance;
			} else if ("hidemenu".equals(action)) {
				return CallHideMenu.instance;
			}
		}

		Log.w(CallCommand.class, object + "\nno action for '" + action + "'");
		return null;
	}

	@Override
	boolean invoke(final AbstractDataObject owner, final View v, final EventObject event) {
		final AbstractEngineView view = event.getEngineView();

		if (view != null) {
			final IEngineClient client;

			if ((client = view.getEngineClient()) != null) {
				// Any non-null ReturnType counts as handled; a null result or a missing client
				// reports false.
				return invoke(view, owner.getPage(), client) != null;
			}
		} else {
			Log.w(this, "failed to lookup engine view");
		}

		return false;
	}

	abstract IEngineClient.ReturnType invoke(final AbstractEngineView view, final Page page, final IEngineClient client);

	private static class CallCommandKioskAction extends CallCommand {

		static final String TYPE = "kiosk";
		static final CallCommandKioskAction instance = new CallCommandKioskAction();

		@Override
		IEngineClient.ReturnType invoke(final AbstractEngineView view, final Page page, final IEngineClient client) {
			return client.onKioskCommand(view, page);
		}

	}

	private static class CallCommandToggleContentAction extends CallCommand {

		static final String TYPE = "togglecontent";
		static final CallCommandToggleContentAction instance = new CallCommandToggleContentAction();

		@Override
		IEngineClient.ReturnType invoke(final AbstractEngineView view, final Page page, final IEngineClient client) {
			// Decides by the engine view's current content: no content view means show it,
			// otherwise hide it, each through the shared handler.
			if (view.getContentView() == null) {
				return CallCommandShowContentAction.instance.invoke(view, page, client);
			} else {
				return CallCommandHideContentAction.instance.invoke(view, page, client);
			}
		}

	}

	private static class CallCommandShowContentAction extends CallCommand {

		static final String TYPE = "showcontent";
		static final CallCommandShowContentAction instance = new CallCommandShowContentAction();

		@Override
		IEngineClient.ReturnType invoke(final AbstractEngineView view, final Page page, final IEngineClient client) {
			return client.onShowContentCommand(view, page);
		}

	}

	private static class CallCommandHideContentAction extends CallCommand {

		static final String TYPE = "hidecontent";
		static final CallCommandHideContentAction instance = new CallCommandHideContentAction();

		@Override
		IEngineClient.ReturnType invoke(final AbstractEngineView view, final Page page, final IEngineClient client) {
			final IEngineClient.ReturnType type;

			// Only on CONTINUE does this handler clear the content view itself; any other result
			// leaves the view to the client, and the client's result is returned unchanged.
			if ((type = client.onHideContentCommand(view)) == IEngineClient.ReturnType.CONTINUE) {
				view.setContentView(null);
			}

			return type;
		}

	}

	private static class CallCommandShareAction extends CallCommand {

		static final String TYPE = "share";
		static final CallCommandShareAction instance = new CallCommandShareAction(null, null);

		private final String aPlatform;
		private final String aUrl;

		/**
		 * Either value may be null; both are handed to the client unchanged.
		 */
		CallCommandShareAction(final String platform, final String url) {
			this.aPlatform = platform;
			this.aUrl      = url;
		}

		@Override
		IEngineClient.ReturnType invoke(final AbstractEngineView view, final Page page, final IEngineClient client) {
			return client.onSharePage(view, page, aPlatform, aUrl);
		}

	}

}

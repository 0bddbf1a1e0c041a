/*
 * Sends the user's account and TV-planner requests to the server as form POSTs and turns each JSON
 * answer into a success or failure callback. Every public call builds a form and hands it to call.
 * call adds the login credentials when a session exists, runs the request on one background thread
 * and posts the parsed answer back to the main looper. ok and message then read that answer.
 * Login, logout and watchItem update the session or WatchItemManager before the listener hears of
 * it, so listeners already see the new state.
 */
package de.evlator.gong.model.session;

import android.os.Handler;
import android.os.Looper;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.ISubProcessListener;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The calls of the user to the server: register, login, logout, profile, TV-planner items and the
 * subscriber check. Each call runs in the background and answers its listener on the main thread;
 * the server answers {"ok": bool, "message": text, …}.
 */
public class SessionHandler {

	/**
	 * Returned by message whenever no JSON answer arrived, so every failure callback gets a text
	 * even when the server was unreachable or sent something unparsable.
	 */
	private static final String MESSAGE_NO_CONNECTION = "Keine Verbindung zum Server.";

	/**
	 * The one shared instance; its single executor is what orders all calls.
	 */
	private static final SessionHandler INSTANCE = new SessionHandler();

	/**
	 * Copy-on-write, so listeners may add or remove themselves while notifySubProcess iterates;
	 * the loop sees the list as it was when the loop began.
	 */
	private static final CopyOnWriteArrayList<ISubProcessListener> SUB_PROCESS_LISTENERS = new CopyOnWriteArrayList<>();

	/**
	 * One thread, so requests run strictly one after another in the order they were made. Each
	 * request posts its answer to the main looper in turn, so answers also arrive in that order.
	 */
	private final ExecutorService aExecutor = Executors.newSingleThreadExecutor();

	public interface RegisterListener {
		void onRegisterSuccess(String message);

		void onRegisterFailure(String message);
	}

	public interface LoginListener {
		void onLoginSuccess(String message);

		void onLoginFailure(String message);
	}

	public interface LogoutListener {
		void onLogoutSuccess(String message);

		void onLogoutFailure(String message);
	}

	public interface ProfileListener {
		void onProfileSuccess(String message);

		void onProfileFailure(String message);
	}

	public interface WatchItemListener {
		void onWatchItemSuccess(String message, ModificationResult result);

		void onWatchItemFailure(String message, ModificationResult result);
	}

	public interface SubscriberCheckListener {
		void onSubscriberCheckSuccess(String message);

		void onSubscriberCheckFailure(String message);
	}

	public interface SubscriberConfirmListener {
		void onSubscriberConfirmSuccess(String message);

		void onSubscriberConfirmFailure(String message);
	}

	/** answer of a call on the main thread: json is null when the server could not be reached */
	private interface Answer {
		void on(JSONObject json);
	}

	public static SessionHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * A listener that is already present is ignored, so it is notified once however often it is
	 * added.
	 */
	public static void addSubProcessListener(final ISubProcessListener pListener) {
		if (!SUB_PROCESS_LISTENERS.contains(pListener)) SUB_PROCESS_LISTENERS.add(pListener);
	}

	public static void removeSubProcessListener(final ISubProcessListener pListener) {
		SUB_PROCESS_LISTENERS.remove(pListener);
	}

	static void notifySubProcess(final int pWhat, final String pUrl) {
		for (final ISubProcessListener listener : SUB_PROCESS_LISTENERS) listener.onSubProcessUpdate(pWhat, pUrl);
	}

	private static AbstractSession session() {
		return AbstractSession.getInstance();
	}

	/** POSTs the form to the path of the feed; the user's name and password go with it when logged in. */
	private void call(final String pPath, final FormBody.Builder pForm, final Answer pAnswer) {
		final AbstractSession session = session();
		// The credentials are read now, on the caller's thread, so a login or logout answered
		// later does not change this request; when logged out the form goes without them.
		if (session.hasSession()) pForm.add("user", session.getUsername()).add("password", session.getPassword());
		final Request request = new Request.Builder().url(AbstractSession.getDataRequestUrl() + pPath).post(pForm.build()).build();
		aExecutor.execute(() -> {
			JSONObject json = null;
			try (Response response = AbstractSession.getHttpClient().newCall(request).execute()) {
				json = new JSONObject(response.body().string());
			}
			catch (IOException | JSONException e) {
				// An unreachable server and a body that is not a JSON object both end as null,
				// which ok treats as failure and message as MESSAGE_NO_CONNECTION.
				json = null;
			}
			final JSONObject answer = json;
			// Listeners always run on the main thread, so they may touch views directly.
			new Handler(Looper.getMainLooper()).post(() -> pAnswer.on(answer));
		});
	}

	private static boolean ok(final JSONObject pJson) {
		// False for a missing answer and for one without a true "ok".
		return pJson != null && pJson.optBoolean("ok");
	}

	private static String message(final JSONObject pJson) {
		// With an answer, this is the server's text, or null when the server sent none.
		return pJson == null ? MESSAGE_NO_CONNECTION : pJson.optString("message", null);
	}

	public void register(final String pUsername, final String pPassword, final String pEmail, final RegisterListener pListener) {
		call("user/register", new FormBody.Builder().add("username", pUsername).add("newPassword", pPassword).add("email", pEmail), json -> {
			if (ok(json)) pListener.onRegisterSuccess(message(json));
			else pListener.onRegisterFailure(message(json));
		});
	}

	/** Logs in; on success the session holds the user, the user's groups and profile, the TV planner the user's items. */
	public void login(final String pUsername, final String pPassword, final LoginListener pListener) {
		call("user/login", new FormBody.Builder().add("username", pUsername).add("loginPassword", pPassword), json -> {
			if (ok(json)) {
				// Session and planner are filled before the listener runs, so its success handler
				// can already read the user and the items.
				session().setLogin(pUsername, pPassword, json);
				WatchItemManager.setItems(session().getContext(), json.optJSONArray("watchItems"));
				pListener.onLoginSuccess(message(json));
			}
			else pListener.onLoginFailure(message(json));
		});
	}

	public void logout(final LogoutListener pListener) {
		call("user/logout", new FormBody.Builder(), json -> {
			// The local login is dropped whatever the server answers, even when it couldn't be
			// reached; only the callback differs.
			session().clearLogin();
			if (ok(json)) pListener.onLogoutSuccess(message(json));
			else pListener.onLogoutFailure(message(json));
		});
	}

	public void saveProfile(final EditUserProfile pProfile, final ProfileListener pListener) {
		final FormBody.Builder form = new FormBody.Builder().add("profile", pProfile.toJson().toString());
		// The new password is added only when the profile has one; otherwise the field is left out
		// of the form.
		if (pProfile.getNewPassword() != null) form.add("newPassword", pProfile.getNewPassword());
		call("user/profile", form, json -> {
			// The listener is optional here; without one the answer is dropped.
			if (pListener == null) return;
			if (ok(json)) pListener.onProfileSuccess(message(json));
			else pListener.onProfileFailure(message(json));
		});
	}

	/** Sends the user's edited groups to the server. */
	public void saveChannelGroups(final ChannelGroup[] pGroups, final ProfileListener pListener) {
		final JSONArray groups = new JSONArray();
		for (final ChannelGroup group : pGroups) groups.put(group.toJson());
		// The groups go as one JSON array text in a single form field, and the answer reuses the
		// profile callbacks.
		call("user/groups", new FormBody.Builder().add("groups", groups.toString()), json -> {
			if (pListener == null) return;
			if (ok(json)) pListener.onProfileSuccess(message(json));
			else pListener.onProfileFailure(message(json));
		});
	}

	/**
	 * Adds the broadcast to the TV planner or takes it out (RememberType.Forget). The server names
	 * the broadcast; the TV planner keeps it with its reminder. A full planner answers LimitReached.
	 */
	public void watchItem(final long pId, final int pChannelId, final RememberType pType, final WatchItemListener pListener) {
		// Checked locally before any request: only adding a broadcast that isn't in the planner
		// yet is refused when the planner is full. Re-remembering an item already there, or
		// forgetting one, still reaches the server.
		if (pType.remember() && !WatchItemManager.hasItem(pId) && WatchItemManager.isFull()) {
			// Posted rather than called directly, so this failure, like every other answer,
			// reaches the listener later on the main thread and never from inside watchItem.
			new Handler(Looper.getMainLooper()).post(() -> pListener.onWatchItemFailure("Der TV-Planer ist voll.", ModificationResult.LimitReached));
			return;
		}
		final FormBody.Builder form = new FormBody.Builder().add("id", Long.toString(pId)).add("channelId", Integer.toString(pChannelId))
				.add("remember", pType.remember() ? "1" : "0");
		call("user/watchitem", form, json -> {
			if (!ok(json)) {
				pListener.onWatchItemFailure(message(json), ModificationResult.Failure);
			}
			else if (pType.remember()) {
				// The planner stores the item as the server's answer describes it, with the
				// reminder minutes of the chosen type.
				WatchItemManager.putItem(session().getContext(), json.optJSONObject("item"), pType.getAlertMinutes());
				pListener.onWatchItemSuccess(message(json), ModificationResult.Added);
			}
			else {
				// Removal goes by the id that was asked for, not by anything in the answer.
				WatchItemManager.removeItem(session().getContext(), pId);
				pListener.onWatchItemSuccess(message(json), ModificationResult.Removed);
			}
		});
	}

	public void subscriberCheck(final String pSubscriber, final SubscriberCheckListener pListener) {
		call("user/subscriber", new FormBody.Builder().add("subscriber", String.valueOf(pSubscriber)), json -> {
			if (ok(json)) pListener.onSubscriberCheckSuccess(message(json));
			else pListener.onSubscriberCheckFailure(message(json));
		});
	}

	public void subscriberConfirm(final String pSubscriber, final String pOrderId, final String pToken, final SubscriberConfirmListener pListener) {
		call("user/subscriber/confirm", new FormBody.Builder().add("subscriber", String.valueOf(pSubscriber)).add("orderId", String.valueOf(pOrderId))
				.add("token", String.valueOf(pToken)), json -> {
			if (ok(json)) pListener.onSubscriberConfirmSuccess(message(json));
			else pListener.onSubscriberConfirmFailure(message(json));
		});
	}
}

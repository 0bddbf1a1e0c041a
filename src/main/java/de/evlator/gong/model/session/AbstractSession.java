/*
 * Keeps the app's single session in a static instance set by the constructor, beside static
 * channel, genre and ad state that other classes read without a reference. The constructor
 * restores the login and the chosen group kind from shared preferences, then starts loadBase,
 * whose result applyBase installs on the main thread. SessionHandler drives login through setLogin
 * and clearLogin, which replace the user's groups. Per-group observables in SparseArrays let
 * adapters follow one group. The user's groups are edited on a lazily made copy that commit
 * installs or rollback drops.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.RatingInvitationActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.PaymentVault;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The process-wide session: channels, genres and main channel groups of the feed (epg/base,
 * loaded when the session is made), the user's login and channel groups, which of the two group
 * kinds is current, and the user's groups while they are edited. Observables tell the adapters of
 * changes.
 */
public abstract class AbstractSession {

	/** sub-process message: the genres have been loaded */
	public static final int SUB_PROCESS_GENRES = 1176;

	private static final String PREFS = "session";

	private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

	private static AbstractSession sInstance;

	/**
	 * volatile so a URL written by the constructor is seen by readers on other threads.
	 */
	private static volatile String sDataRequestUrl;

	private static Channel[] sChannels = Channel.EMPTY;

	private static Genre[] sGenres = Genre.EMPTY;

	private static JSONObject sAppDataAdConfig;

	private static boolean sAdFree;

	public final DataSetObservable aCurrentChannelGroupsObservable = new DataSetObservable();
	public final DataSetObservable aUserChannelGroupsObservable = new DataSetObservable();
	public final DataSetObservable aMainChannelGroupsObservable = new DataSetObservable();
	public final DataSetObservable aChannelsObservable = new DataSetObservable();
	public final DataSetObservable aGenresObservable = new DataSetObservable();
	public final DataSetObservable aEditUserChannelGroupsObservable = new DataSetObservable();
	public final SparseArray<DataSetObservable> aEditUserChannelGroupChannelObservables = new SparseArray<>();

	private final SparseArray<DataSetObservable> aMainChannelGroupObservables = new SparseArray<>();
	private final SparseArray<DataSetObservable> aUserChannelGroupObservables = new SparseArray<>();

	private final Context aContext;

	private ChannelGroup[] aMainChannelGroups = ChannelGroup.EMPTY;
	private ChannelGroup[] aUserChannelGroups = ChannelGroup.EMPTY;
	private EditChannelGroup[] aEditUserChannelGroups;
	private boolean aEditUserChannelGroupsDirty;
	private EditUserProfile aEditUserProfile;

	private boolean aCurrentUser;
	private String aUsername;
	private String aPassword;
	private boolean aLoggedIn;
	private boolean aCouponSupportEnabled;
	private boolean aRatingPopupEnabled;

	protected AbstractSession(final Context pContext) {
		// The application context lives as long as the process, so keeping it here holds no screen
		// in memory; the given context is kept only when there is none.
		aContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
		// sInstance and sDataRequestUrl are set before loadBase runs, because loadBase builds its
		// URL from getDataRequestUrl.
		sInstance = this;
		sDataRequestUrl = aContext.getString(de.gong.base.R.string.user_agent_url_format, "");
		final SharedPreferences prefs = prefs();
		aUsername = prefs.getString("username", null);
		aPassword = prefs.getString("password", null);
		aCurrentUser = prefs.getBoolean("userMode", false);
		loadBase();
	}

	public static AbstractSession getInstance() {
		return sInstance;
	}

	public Context getContext() {
		return aContext;
	}

	private SharedPreferences prefs() {
		return aContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/* ---------------- feed base data ---------------- */

	/** Base URL of the feed and of the app's web pages. */
	public static String getDataRequestUrl() {
		return sDataRequestUrl;
	}

	/** Query string added to the feed requests: the logged-in user, else null. */
	public static String getDataRequestUrlQS() {
		final AbstractSession session = sInstance;
		// After logout aUsername keeps its last value, but hasSession is false, so the result is
		// null. Uri.encode escapes the name, so a space becomes %20.
		return session != null && session.hasSession() ? "user=" + Uri.encode(session.aUsername) : null;
	}

	public static OkHttpClient getHttpClient() {
		return HTTP_CLIENT;
	}

	/** Loads channels, genres and main groups (epg/base); tells the observers on the main thread. */
	public void loadBase() {
		// The URL is built on the calling thread and parsing runs on the session-base thread; only
		// applyBase moves to the main looper, so the observers are told there.
		final String url = getDataRequestUrl() + "epg/base";
		new Thread(() -> {
			try (Response response = HTTP_CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
				// A non-success status ends the load silently, and a network or JSON error is only
				// logged. Either way the previous channels and genres stay, and nothing here tries
				// again.
				if (!response.isSuccessful()) return;
				final JSONObject json = new JSONObject(response.body().string());
				new Handler(Looper.getMainLooper()).post(() -> applyBase(json));
			}
			catch (IOException | JSONException e) {
				android.util.Log.w("AbstractSession", "epg/base: " + e);
			}
		}, "session-base").start();
	}

	void applyBase(final JSONObject pJson) {
		final JSONArray channels = pJson.optJSONArray("channels");
		final Channel[] newChannels = new Channel[channels == null ? 0 : channels.length()];
		for (int i = 0; i < newChannels.length; i++) newChannels[i] = new Channel(channels.optJSONObject(i));
		final JSONArray genres = pJson.optJSONArray("genres");
		final Genre[] newGenres = new Genre[genres == null ? 0 : genres.length()];
		for (int i = 0; i < newGenres.length; i++) newGenres[i] = new Genre(genres.optJSONObject(i));
		// The arrays are complete before these assignments, so a reader never sees a half-filled
		// array; an absent key gives an empty one.
		sChannels = newChannels;
		sGenres = newGenres;
		aMainChannelGroups = parseGroups(pJson.optJSONArray("groups"));
		ChannelGroup.ALL_MAIN.setChannels(unionOf(aMainChannelGroups));
		aChannelsObservable.notifyChanged();
		aGenresObservable.notifyChanged();
		SessionHandler.notifySubProcess(SUB_PROCESS_GENRES, getDataRequestUrl() + "epg/base");
		// groupsChanged runs last, after channels and genres are in place, so group observers read
		// the new data.
		groupsChanged(aMainChannelGroups, aMainChannelGroupObservables, aMainChannelGroupsObservable);
	}

	static ChannelGroup[] parseGroups(final JSONArray pArray) {
		final ChannelGroup[] groups = new ChannelGroup[pArray == null ? 0 : pArray.length()];
		for (int i = 0; i < groups.length; i++) groups[i] = new ChannelGroup(pArray.optJSONObject(i));
		return groups;
	}

	/**
	 * Every channel id of the groups appears once, in first-seen order: groups [1,2] and [2,3]
	 * give [1,2,3].
	 */
	private static int[] unionOf(final ChannelGroup[] pGroups) {
		final LinkedHashSet<Integer> ids = new LinkedHashSet<>();
		for (final ChannelGroup group : pGroups) {
			for (final int id : group.getChannels()) ids.add(id);
		}
		final int[] result = new int[ids.size()];
		int i = 0;
		for (final Integer id : ids) result[i++] = id;
		return result;
	}

	/** Tells the per-group observers of the new groups: changed if the group stays, invalidated if it went. */
	private void groupsChanged(final ChannelGroup[] pGroups, final SparseArray<DataSetObservable> pObservables, final DataSetObservable pListObservable) {
		// The loop walks backwards because removeAt shifts later entries down, and a forward walk
		// would skip the entry after each removal. Id 0, the all-channels entry, always counts as
		// staying. A removed group's observable is invalidated and dropped, so a later group with
		// the same id gets a fresh one.
		for (int i = pObservables.size() - 1; i >= 0; i--) {
			final int id = pObservables.keyAt(i);
			final DataSetObservable observable = pObservables.valueAt(i);
			if (id == 0 || ChannelGroup.findItem(id, pGroups) != null) {
				observable.notifyChanged();
			}
			else {
				pObservables.removeAt(i);
				observable.notifyInvalidated();
			}
		}
		pListObservable.notifyChanged();
		aCurrentChannelGroupsObservable.notifyChanged();
	}

	public static Channel[] getChannels() {
		return sChannels;
	}

	public static Channel getChannelById(final int pId) {
		return Channel.findItem(pId, sChannels);
	}

	public static Genre[] getGenres() {
		return sGenres;
	}

	public static Genre getGenreById(final int pId) {
		return Genre.findItem(pId, sGenres);
	}

	/** The genre of the id; ALL for an id without genre. */
	public Genre getGenre(final int pId) {
		final Genre genre = getGenreById(pId);
		// Never null: unknown ids, and ids read before the base data arrive, give Genre.ALL.
		return genre != null ? genre : Genre.ALL;
	}

	/** The remote config's ads, handed to AdsFactory as no ads while a subscription runs (subscribers are ad-free users). */
	public static void setAppDataAdConfig(final JSONObject pConfig) {
		// The config is kept even before a session exists, so onSubscriptionChecked can hand it on
		// later; sAdFree records which state was last handed to AdsFactory.
		sAppDataAdConfig = pConfig;
		if (sInstance != null) {
			sAdFree = PaymentVault.INSTANCE.hasSubscription();
			AdsFactory.setConfig(sInstance.aContext, sAdFree ? null : pConfig);
		}
	}

	/** Hands the ad config on again when a subscription came or went since. */
	public static void onSubscriptionChecked() {
		// Comparing against the last applied state means repeated checks without a change leave
		// the ads alone.
		if (sInstance != null && sAdFree != PaymentVault.INSTANCE.hasSubscription()) {
			setAppDataAdConfig(sAppDataAdConfig);
		}
	}

	public void setCouponSupportEnabled(final boolean pEnabled) {
		aCouponSupportEnabled = pEnabled;
	}

	public void setRatingPopupEnabled(final boolean pEnabled) {
		aRatingPopupEnabled = pEnabled;
		onScreenResumed();
	}

	/** While asked for and not shown yet, the rating invitation shows over the screen in front, which marks it shown. */
	public static void onScreenResumed() {
		if (sInstance != null && sInstance.aRatingPopupEnabled && !AbstractApplication.isRatingInfoShown(sInstance.aContext)) {
			RatingInvitationActivity.startActivity(sInstance.aContext);
		}
	}

	/* ---------------- login (SessionHandler) ---------------- */

	public boolean hasSession() {
		return aLoggedIn;
	}

	public String getUsername() {
		return aUsername;
	}

	public String getPassword() {
		return aPassword;
	}

	/** After login: the user, the user's groups and profile of the answer. */
	void setLogin(final String pUsername, final String pPassword, final JSONObject pJson) {
		aUsername = pUsername;
		aPassword = pPassword;
		aLoggedIn = true;
		// Username and password are saved so that the constructor restores them on the next start;
		// aLoggedIn is not saved and starts false.
		prefs().edit().putString("username", pUsername).putString("password", pPassword).apply();
		aEditUserProfile = new EditUserProfile(pJson.optJSONObject("profile"));
		setUserChannelGroups(parseGroups(pJson.optJSONArray("groups")));
	}

	/** After logout: the user's groups are gone and the main groups are current again. */
	void clearLogin() {
		aLoggedIn = false;
		aEditUserProfile = null;
		setUserChannelGroups(ChannelGroup.EMPTY);
		// With reset, the saved group id is removed too, since it may name a user group that no
		// longer exists.
		switchCurrentToMain(true);
	}

	void setUserChannelGroups(final ChannelGroup[] pGroups) {
		// Replacing the groups drops the edit copy and its dirty flag, so the next
		// getEditUserChannelGroups copies the new groups. ALL_USER gets the union of their
		// channels, as ALL_MAIN does.
		aUserChannelGroups = pGroups;
		aEditUserChannelGroups = null;
		aEditUserChannelGroupsDirty = false;
		ChannelGroup.ALL_USER.setChannels(unionOf(pGroups));
		groupsChanged(pGroups, aUserChannelGroupObservables, aUserChannelGroupsObservable);
		aEditUserChannelGroupsObservable.notifyChanged();
	}

	public EditUserProfile getEditUserProfile() {
		return aEditUserProfile;
	}

	/** Sends the edited profile to the server. */
	public void commitEditUserProfile() {
		if (aEditUserProfile != null && hasSession()) SessionHandler.getInstance().saveProfile(aEditUserProfile, null);
	}

	/* ---------------- channel groups ---------------- */

	public boolean isCurrentUserChannelGroups() {
		return aCurrentUser;
	}

	public boolean isCurrentMainChannelGroups() {
		return !aCurrentUser;
	}

	public boolean isUserChannelGroupsEmpty() {
		return aUserChannelGroups.length == 0;
	}

	public void switchCurrentToUser() {
		setCurrentUser(true);
	}

	public void switchCurrentToMain() {
		switchCurrentToMain(false);
	}

	/** Makes the main groups current; reset also forgets the chosen group. */
	public void switchCurrentToMain(final boolean pReset) {
		if (pReset) prefs().edit().remove("channelGroup").apply();
		setCurrentUser(false);
	}

	/** The user's groups stay current only while there are any. */
	public void refreshCurrentMode() {
		// Switching to main also persists userMode through setCurrentUser; otherwise only the
		// observers are told, for example after the user's groups changed.
		if (aCurrentUser && isUserChannelGroupsEmpty()) setCurrentUser(false);
		else aCurrentChannelGroupsObservable.notifyChanged();
	}

	private void setCurrentUser(final boolean pUser) {
		aCurrentUser = pUser;
		// The constructor reads userMode back, so the chosen kind survives a restart.
		prefs().edit().putBoolean("userMode", pUser).apply();
		aCurrentChannelGroupsObservable.notifyChanged();
	}

	/** Remembers the chosen group of the current kind. */
	public void saveChannelGroup(final ChannelGroup pGroup) {
		// One key serves both kinds, so an id saved in one kind is looked up in whichever kind is
		// current when it is read.
		if (pGroup != null) prefs().edit().putInt("channelGroup", pGroup.getId()).apply();
	}

	/** The chosen group of the current kind, else its "all channels" group. */
	public ChannelGroup getSavedChannelGroup() {
		return getCurrentChannelGroup(prefs().getInt("channelGroup", 0));
	}

	private static ChannelGroup[] withAll(final ChannelGroup pAll, final ChannelGroup[] pGroups) {
		// Each call returns a new array with the all-channels group at index 0, so changing the
		// result leaves the session's arrays untouched.
		final ChannelGroup[] result = new ChannelGroup[pGroups.length + 1];
		result[0] = pAll;
		System.arraycopy(pGroups, 0, result, 1, pGroups.length);
		return result;
	}

	public ChannelGroup[] getMainChannelGroups() {
		return aMainChannelGroups;
	}

	public ChannelGroup[] getUserChannelGroups() {
		return aUserChannelGroups;
	}

	public ChannelGroup[] getCurrentChannelGroups() {
		return aCurrentUser ? aUserChannelGroups : aMainChannelGroups;
	}

	public ChannelGroup[] getMainAllChannelGroups() {
		return withAll(ChannelGroup.ALL_MAIN, aMainChannelGroups);
	}

	public ChannelGroup[] getUserAllChannelGroups() {
		return withAll(ChannelGroup.ALL_USER, aUserChannelGroups);
	}

	public ChannelGroup[] getCurrentAllChannelGroups() {
		return aCurrentUser ? getUserAllChannelGroups() : getMainAllChannelGroups();
	}

	/** The current group of the id; id 0 or an unknown id give the "all channels" group. */
	public ChannelGroup getCurrentChannelGroup(final int pId) {
		final ChannelGroup[] groups = getCurrentAllChannelGroups();
		final ChannelGroup group = ChannelGroup.findItem(pId, groups);
		// This relies on withAll putting the all-channels group first: with main groups of ids 3
		// and 7, id 5 finds nothing and gives ALL_MAIN.
		return group != null ? group : groups[0];
	}

	public ChannelGroup getMainChannelGroup(final int pId) {
		return ChannelGroup.findItem(pId, getMainAllChannelGroups());
	}

	public ChannelGroup getUserChannelGroup(final int pId) {
		return ChannelGroup.findItem(pId, getUserAllChannelGroups());
	}

	/** Observable of one main group (0: all channels), null if there is no such group. */
	public DataSetObservable getMainChannelGroupObservable(final int pId) {
		return groupObservable(pId, getMainChannelGroup(pId), aMainChannelGroupObservables);
	}

	public DataSetObservable getUserChannelGroupObservable(final int pId) {
		return groupObservable(pId, getUserChannelGroup(pId), aUserChannelGroupObservables);
	}

	private static DataSetObservable groupObservable(final int pId, final ChannelGroup pGroup, final SparseArray<DataSetObservable> pObservables) {
		// Only existing groups get an observable. It is made on first request and kept in the map,
		// so groupsChanged can later notify it or, when the group disappears, invalidate and drop
		// it.
		if (pGroup == null) return null;
		DataSetObservable observable = pObservables.get(pId);
		if (observable == null) pObservables.put(pId, observable = new DataSetObservable());
		return observable;
	}

	/* ---------------- editing the user's groups ---------------- */

	public EditChannelGroup[] getEditUserChannelGroups() {
		// null means no edit has begun. The first call copies each user group into an
		// EditChannelGroup, and that copy is reused and changed until a commit, a rollback or new
		// user groups set it back to null.
		if (aEditUserChannelGroups == null) {
			aEditUserChannelGroups = new EditChannelGroup[aUserChannelGroups.length];
			for (int i = 0; i < aUserChannelGroups.length; i++) aEditUserChannelGroups[i] = new EditChannelGroup(aUserChannelGroups[i]);
		}
		return aEditUserChannelGroups;
	}

	public EditChannelGroup getEditUserChannelGroup(final int pId) {
		return EditChannelGroup.findItem(pId, getEditUserChannelGroups());
	}

	public DataSetObservable getEditUserChannelGroupObservable(final int pId) {
		// Unlike groupObservable, this makes an observable for any id, whether or not an edited
		// group has it; editChanged notifies it when that group changes.
		DataSetObservable observable = aEditUserChannelGroupChannelObservables.get(pId);
		if (observable == null) aEditUserChannelGroupChannelObservables.put(pId, observable = new DataSetObservable());
		return observable;
	}

	private void editChanged(final int pId) {
		aEditUserChannelGroupsDirty = true;
		final DataSetObservable observable = aEditUserChannelGroupChannelObservables.get(pId);
		if (observable != null) observable.notifyChanged();
		aEditUserChannelGroupsObservable.notifyChanged();
	}

	/** Adds the channel to the edited group; the placeholder's id makes a new group for it. */
	public boolean addEditUserChannelGroupsChannel(final int pGroupId, final int pChannelId) {
		EditChannelGroup group = getEditUserChannelGroup(pGroupId);
		// An unknown id that matches the placeholder's creates a group first. Because
		// newEditUserChannelGroup notifies nobody, editChanged is given the new group's id rather
		// than pGroupId.
		if (group == null && pGroupId == EditChannelGroup.PLACEHOLDER.getId()) group = newEditUserChannelGroup();
		// Returns false when the group can't be found or addChannel refuses the channel; nothing
		// is notified then.
		if (group == null || !group.addChannel(pChannelId)) return false;
		editChanged(group.getId());
		return true;
	}

	public boolean removeEditUserChannelGroupsChannel(final int pGroupId, final int pChannelId) {
		final EditChannelGroup group = getEditUserChannelGroup(pGroupId);
		if (group == null || !group.removeChannel(pChannelId)) return false;
		editChanged(pGroupId);
		return true;
	}

	public boolean removeEditUserChannelGroup(final int pGroupId) {
		final ArrayList<EditChannelGroup> groups = new ArrayList<>(Arrays.asList(getEditUserChannelGroups()));
		// An unknown id finds null, which the list doesn't hold, so remove gives false and the
		// array stays as it was.
		if (!groups.remove(getEditUserChannelGroup(pGroupId))) return false;
		aEditUserChannelGroups = groups.toArray(new EditChannelGroup[0]);
		editChanged(pGroupId);
		return true;
	}

	/** Moves the edited group to the position. */
	public boolean sortEditUserChannelGroup(final int pGroupId, final int pPosition) {
		final ArrayList<EditChannelGroup> groups = new ArrayList<>(Arrays.asList(getEditUserChannelGroups()));
		final EditChannelGroup group = getEditUserChannelGroup(pGroupId);
		// A move to the position the group already holds counts as no change. The group is removed
		// before it is inserted, so the position refers to the final list: in [A,B,C], A to 2
		// gives [B,C,A] and C to 0 gives [C,A,B].
		if (group == null || pPosition < 0 || pPosition >= groups.size() || groups.indexOf(group) == pPosition) return false;
		groups.remove(group);
		groups.add(pPosition, group);
		aEditUserChannelGroups = groups.toArray(new EditChannelGroup[0]);
		editChanged(pGroupId);
		return true;
	}

	/** Appends a new, empty edited group. */
	public EditChannelGroup newEditUserChannelGroup() {
		final EditChannelGroup[] groups = getEditUserChannelGroups();
		// The id is one above the highest edited id and at least 1, so ids 1 and 4 give 5 and no
		// groups give 1. The name counts the groups, so with two groups it ends in 3.
		int id = 1;
		for (final EditChannelGroup other : groups) id = Math.max(id, other.getId() + 1);
		final EditChannelGroup group = new EditChannelGroup(id, "Meine Gruppe " + (groups.length + 1), new int[0]);
		aEditUserChannelGroups = Arrays.copyOf(groups, groups.length + 1);
		aEditUserChannelGroups[groups.length] = group;
		// No observer is told here; addEditUserChannelGroupsChannel notifies through editChanged
		// afterwards.
		aEditUserChannelGroupsDirty = true;
		return group;
	}

	public boolean isEditChannelGroupsEmpty() {
		return getEditUserChannelGroups().length == 0;
	}

	/** Drops all edited groups; false when there were none. */
	public boolean clearEditUserChannelGroups() {
		final boolean cleared = getEditUserChannelGroups().length > 0;
		// An empty array, not null, keeps the cleared state as an edit instead of falling back to
		// a copy of the user's groups.
		aEditUserChannelGroups = new EditChannelGroup[0];
		aEditUserChannelGroupsDirty = true;
		return cleared;
	}

	/** Drops the edits: the edited groups are the user's groups again. */
	public void rollbackEditUserChannelGroups() {
		aEditUserChannelGroups = null;
		aEditUserChannelGroupsDirty = false;
		aEditUserChannelGroupsObservable.notifyChanged();
	}

	/** Whether the edited groups differ from the user's: also edits made on an EditChannelGroup itself (name, channels). */
	public boolean isEditUserChannelGroupsDirty() {
		if (aEditUserChannelGroupsDirty) return true;
		// With no copy, nothing was edited. Groups are compared by position, so a reordering alone
		// counts as dirty even when every group matches.
		if (aEditUserChannelGroups == null) return false;
		if (aEditUserChannelGroups.length != aUserChannelGroups.length) return true;
		for (int i = 0; i < aUserChannelGroups.length; i++) {
			final ChannelGroup edited = aEditUserChannelGroups[i], saved = aUserChannelGroups[i];
			if (edited.getId() != saved.getId() || !TextUtils.equals(edited.getName(), saved.getName()) || !Arrays.equals(edited.getChannels(), saved.getChannels())) return true;
		}
		return false;
	}

	/** The edited groups become the user's groups (after SessionHandler.saveChannelGroups succeeded). */
	public void commitEditUserChannelGroups() {
		final EditChannelGroup[] edited = getEditUserChannelGroups();
		final ChannelGroup[] groups = new ChannelGroup[edited.length];
		for (int i = 0; i < edited.length; i++) {
			// clone makes a new array, so the committed group shares no channel array with the
			// edited one.
			groups[i] = new ChannelGroup(edited[i].getId(), edited[i].getName(), edited[i].getChannels().clone());
		}
		// setUserChannelGroups drops the edit copy and notifies the observers; refreshCurrentMode
		// then falls back to the main groups if the commit left the user with none.
		setUserChannelGroups(groups);
		refreshCurrentMode();
	}
}

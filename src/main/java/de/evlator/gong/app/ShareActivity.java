/*
 * Shows a share popup that offers several targets (Facebook, Twitter, Google+, WhatsApp, e-mail
 * and the system share sheet) for texts passed in as intent extras built by createIntent. onCreate
 * wires each target button; Google+, e-mail and device share send at once, Facebook opens the SDK
 * share dialog, while Twitter and WhatsApp first switch to an edit layout whose submit button
 * routes through onSendPost. The chosen target is kept in aIdHint and the edited text in
 * postMessage, and onSendPost dispatches on aIdHint. Twitter login tokens live in the "twitter"
 * shared preferences, written after OAuth and cleared on logout or, when the remember box is
 * unchecked, in finish.
 */
package de.evlator.gong.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.neovisionaries.android.twitter.TwitterOAuthView;

import de.gong.base.R;
import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.util.Helper;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Aktivität zum Teilen der Daten.
 *
 */
public final class ShareActivity extends AbstractDialogActivity {

	/**
	 * Aktuelle Auswahl.
	 * 
	 * @see #onSelectTwitter(View) 
	 * @see #onSelectWhatsApp(View) 
	 */
	private int aIdHint = -1;
	
	/**
	 * Zu sendender Text.
	 */
	private String postMessage;
	
	/**
	 * Facebook-Callback.
	 */
	private CallbackManager aCallbackManager;
	
	/**
	 * Anmeldedaten nicht merken.
	 */
	private boolean aRemoveLogin;

	
	/**
	 * Builds the chooser popup and wires every share target; each connect method returns early
	 * when its view is absent from popup_share, so a layout may leave out any target.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Lets the dialog-style activity be dismissed by back or an outside touch.
		setCancelable(true);

		setContentView(R.layout.popup_share);
		
		// The connect calls only touch separate views and share no state, so their order does not
		// matter.
		connectFacebook();
		connectTwitter();
		connectGooglePlus();
		connectWhatsApp();
		connectEmail();
		connectDevice();
		
	}

	/**
	 * @see #onSelectGooglePlus(View)
	 * @see R#id#popupdialog_share_googleplus
	 */
	private void connectGooglePlus() {
		
		// The Google+ button appears only when its view exists and the Google+ app can receive a
		// text/plain ACTION_SEND; otherwise it keeps the visibility the layout gives it.
		final View googlePlus = findViewById(R.id.popupdialog_share_googleplus);
		
		if (googlePlus == null) {
			return;
		}
		
		Intent tShareIntent = new Intent(Intent.ACTION_SEND);
		
		tShareIntent.setPackage("com.google.android.apps.plus");
		tShareIntent.setType("text/plain");
		
		// Resolving with flags 0 returns null when no activity in that package handles the intent,
		// which ends the method before the button is made visible.
		ResolveInfo tShareGooglePlus = this.getPackageManager().resolveActivity(tShareIntent, 0);
		
		if (tShareGooglePlus == null) {
			return;
		}

		// Shows the installed app's own icon: an ImageView takes it directly, a TextView gets it
		// as a left compound drawable.
		if (googlePlus instanceof ImageView) {
			
			((ImageView)googlePlus).setImageDrawable(tShareGooglePlus.loadIcon(getPackageManager()));
			
		}
		else if (googlePlus instanceof TextView) {
			
			ScaleFitDrawable tDrawable = new ScaleFitDrawable(tShareGooglePlus.loadIcon(getPackageManager()), false, 0);
			
			// Bounds are 48 dp converted to pixels, e.g. density 2.0 gives 96 x 96 px, the same
			// size used for every target icon.
			tDrawable.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density), Math.round(48 * getResources().getDisplayMetrics().density));

			((TextView)googlePlus).setCompoundDrawables(tDrawable, null, null, null);
			
		}
		
		// Visibility and click handling are only set after the resolve check passed.
		googlePlus.setVisibility(View.VISIBLE);
		
		googlePlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectGooglePlus(v);
			}
		});
		
	}

	/**
	 * Facebook mit {@link R#id#popupdialog_share_facebook} verknüpft.
	 * 
	 * @see #onSelectFacebook(View)
	 * @see #connectFacebook()
	 */
	private void connectFacebook() {
		
		// Facebook shares a link, so the button is hidden whenever the launching intent carries no
		// non-empty "detailUrl"; the short createIntent form never sets it.
		final View facebook = findViewById(R.id.popupdialog_share_facebook);
		
		if (facebook == null) {
			return;
		}
		
		if (!( getIntent() != null
				&& !TextUtils.isEmpty(getIntent().getStringExtra("detailUrl")) ) ) {
			facebook.setVisibility(View.GONE);
			return;
		}
		
		// Rebuilds the existing left compound drawable from its constant state, wraps it in a
		// ScaleFitDrawable and sizes it to 48 dp; the view must already have a left drawable or
		// getCompoundDrawables()[0] is null.
		if (facebook instanceof TextView) {
			
			final TextView tTextView = (TextView)facebook;
			final Drawable tOld = tTextView.getCompoundDrawables()[0];
			ScaleFitDrawable tDrawable = new ScaleFitDrawable(tOld.getConstantState().newDrawable(getResources()), false, 0);
			tDrawable.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density), Math.round(48 * getResources().getDisplayMetrics().density));
			tTextView.setCompoundDrawables(tDrawable, null, null, null);
			
		}
		
		// Unlike Google+ and WhatsApp, the Facebook and Twitter buttons are never set VISIBLE here
		// and keep the layout's visibility.
		facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectFacebook(v);
			}
		});
		
	}
	
	/**
	 * Twitter mit {@link R#id#popupdialog_share_twitter} verknüpft.
	 * 
	 * @see #onSelectTwitter(View) 
	 * @see #connectTwitter()
	 */
	private void connectTwitter() {
		
		// Twitter is wired without checking for an installed app because it posts through the
		// twitter4j API and a web login.
		final View twitter = findViewById(R.id.popupdialog_share_twitter);
		
		if (twitter == null) {
			return;
		}
		
		// Same 48 dp resize of the layout's own left drawable as the Facebook button.
		if (twitter instanceof TextView) {
			
			final TextView tTextView = (TextView)twitter;
			final Drawable tOld = tTextView.getCompoundDrawables()[0];
			ScaleFitDrawable tDrawable = new ScaleFitDrawable(tOld.getConstantState().newDrawable(getResources()), false, 0);
			tDrawable.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density), Math.round(48 * getResources().getDisplayMetrics().density));
			tTextView.setCompoundDrawables(tDrawable, null, null, null);
			
		}
		
		twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectTwitter(v);
			}
		});
		
	}
	
	
	/**
	 * @see #onSelectWhatsApp(View)
	 * @see R#id#popupdialog_share_whatsapp
	 */
	private void connectWhatsApp() {
		
		// WhatsApp is shown only when the WhatsApp package resolves a text/plain ACTION_SEND,
		// using the same pattern as Google+.
		final View whatsApp = findViewById(R.id.popupdialog_share_whatsapp);
		
		if (whatsApp == null) {
			return;
		}
		
		Intent tShareIntent = new Intent(Intent.ACTION_SEND);
		
		tShareIntent.setPackage("com.whatsapp");
		tShareIntent.setType("text/plain");
		
		ResolveInfo tShareWhatsApp = this.getPackageManager().resolveActivity(tShareIntent, 0);
		
		if (tShareWhatsApp == null) {
			return;
		}

		// Takes the resolved app icon; onSelectWhatsApp later moves this drawable into the edit
		// layout's header icon.
		if (whatsApp instanceof ImageView) {
			
			((ImageView)whatsApp).setImageDrawable(tShareWhatsApp.loadIcon(getPackageManager()));
			
		}
		else if (whatsApp instanceof TextView) {
			
			ScaleFitDrawable tDrawable = new ScaleFitDrawable(tShareWhatsApp.loadIcon(getPackageManager()), false, 0);
			
			tDrawable.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density), Math.round(48 * getResources().getDisplayMetrics().density));

			((TextView)whatsApp).setCompoundDrawables(tDrawable, null, null, null);
			
		}
		
		whatsApp.setVisibility(View.VISIBLE);
		
		whatsApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectWhatsApp(v);
			}
		});
		
	}
	
	/**
	 * @see #onSelectEmail(View)
	 * @see R#id#popupdialog_share_email
	 */
	private void connectEmail() {
		
		// Only a TextView is supported here; any other view type leaves the e-mail target
		// untouched and unwired.
		final View email = findViewById(R.id.popupdialog_share_email);
		
		if (email == null || !(email instanceof TextView)) {
			return;
		}
		
		final TextView tTextView = (TextView)email;
		// The layout's left drawable is required, as in the Facebook and Twitter buttons.
		final Drawable tOld = tTextView.getCompoundDrawables()[0];
		ScaleFitDrawable tDrawable = new ScaleFitDrawable(tOld.getConstantState().newDrawable(getResources()), false, 0);
		tDrawable.setBounds(0, 0, Math.round(48 * getResources().getDisplayMetrics().density), Math.round(48 * getResources().getDisplayMetrics().density));
		tTextView.setCompoundDrawables(tDrawable, null, null, null);
		
		tTextView.setVisibility(View.VISIBLE);
		
		tTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectEmail(v);
			}
		});
		
	}
	
	/**
	 * @see #onSelectDevice(View)
	 * @see R#id#popupdialog_share_device
	 */
	private void connectDevice() {
		
		// The device button opens the system chooser and is shown only if at least one installed
		// app handles a plain text ACTION_SEND.
		final View device = findViewById(R.id.popupdialog_share_device);
		
		if (device == null) {
			return;
		}
		
		Intent tShareIntent = new Intent(Intent.ACTION_SEND);
		
		tShareIntent.setType("text/plain");
		
		// No package is set, so any matching app counts.
		ResolveInfo tShareExternal = this.getPackageManager().resolveActivity(tShareIntent, 0);
		
		if (tShareExternal == null) {
			return;
		}

		device.setVisibility(View.VISIBLE);

		device.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectDevice(v);
			}
		});

	}


	/**
	 * Intent für diese Activity erzeugen und mit passenden Parametern füllen.
	 * @return Intent für Start dieser Activity.
	 */
	public static Intent createIntent(Context context, final String title, final String text, final String shortText, final String picUrl, final String detailTitle, final String detailText, final String detailCaption, final String detailUrl) {
		
		// Restricting the intent to the calling app's package keeps the explicit component inside
		// this app; every argument becomes an extra read later with getStringExtra.
		final Intent toReturn = new Intent(context, ShareActivity.class);

		toReturn.setPackage(context.getPackageName());
		
		toReturn.putExtra("title", title);
		toReturn.putExtra("text", text);
		toReturn.putExtra("shortText", shortText);
		toReturn.putExtra("picUrl", picUrl);
		toReturn.putExtra("detailTitle", detailTitle);
		toReturn.putExtra("detailText", detailText);
		toReturn.putExtra("detailCaption", detailCaption);
		toReturn.putExtra("detailUrl", detailUrl);
		
		return toReturn;
		
	}



	/**
	 * Intent für diese Activity erzeugen und mit passenden Parametern füllen.
	 * Kurzform für {@link #createIntent(Context, String, String, String, String, String, String, String, String)}
	 * @return Intent für Start dieser Activity.
	 * @see #createIntent(Context, String, String, String, String, String, String, String, String)
	 */
	public static Intent createIntent(Context context, final String title, final String text, final String shortText, final String picUrl) {
		
		// Leaves out the four detail extras, so a popup started from this intent hides the
		// Facebook button in connectFacebook.
		final Intent toReturn = new Intent(context, ShareActivity.class);
		
		toReturn.setPackage(context.getPackageName());
		
		toReturn.putExtra("title", title);
		toReturn.putExtra("text", text);
		toReturn.putExtra("shortText", shortText);
		toReturn.putExtra("picUrl", picUrl);
		
		return toReturn;
		
	}



	/**
	 * Klick auf einen Teilen-Button.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSendPost(View v) {
		
		// Reads the edit field of popup_share_specific, which only exists after onSelectTwitter or
		// onSelectWhatsApp replaced the content view; the text is trimmed, so leading and trailing
		// blanks never count toward the Twitter limit.
		postMessage = ((EditText)findViewById(R.id.popupdialog_share_text)).getText().toString().trim();

		// aIdHint is set only by onSelectTwitter and onSelectWhatsApp; while it is still -1 the
		// click does nothing.
		if (this.aIdHint == R.id.popupdialog_share_twitter) {
			
			sendTwitter();
			
		}
		else if (this.aIdHint == R.id.popupdialog_share_email) {
			
			sendEmail();
			
		}
		else if (this.aIdHint == R.id.popupdialog_share_whatsapp) {
			
			sendWhatsApp();
			
		}
		
	}
	
	/**
	 * Twitter-API ansprechen, um zu senden.
	 * 
	 * @see #onSelectTwitter(View).
	 * @see #showMessage(String) 
	 */
	private void sendTwitter() {

		// Rejects text longer than 140 characters after trimming and keeps the popup open so the
		// user can shorten it.
		if (postMessage.length() > 140) {
			
			showMessage("Die Nachricht darf nur 140 Zeichen enthalten.");
			return;
			
		}

		// Prüfen, ob wir schon angemeldet sind.

		final SharedPreferences tSharedPreferences = getSharedPreferences("twitter", 0);

		// Both token keys must be present to post directly; screenName is optional here and only
		// used for the login label.
		if (tSharedPreferences.contains("token")
				&& tSharedPreferences.contains("tokenSecret")) {

			// Bereits angemeldet - direkt senden
			
			final ConfigurationBuilder builder = new ConfigurationBuilder();

			builder.setOAuthConsumerKey(getString(R.string.twitter_key));
			builder.setOAuthConsumerSecret(getString(R.string.twitter_secret));

			// Creates an async client from the app's consumer key and secret plus the stored
			// access token; missing values fall back to empty strings, which cannot happen after
			// the contains check.
			final AsyncTwitter twitter = new AsyncTwitterFactory(builder.build()).getInstance(new AccessToken(tSharedPreferences.getString("token", ""), tSharedPreferences.getString("tokenSecret", "")));

			// Callbacks of AsyncTwitter arrive off the UI thread, which is why every user message
			// goes through showMessage.
			twitter.addListener(new TwitterAdapter() {
				
				// Tells onException whether a failure happened before or after the access token
				// step, so login errors and posting errors get different messages.
				boolean gotAccess = false;

				// The posting chain starts with getOAuthAccessTokenAsync; only after this callback
				// stores the returned token is updateStatus issued, so the status update always
				// follows a successful token call.
				public void gotOAuthAccessToken(twitter4j.auth.AccessToken accessToken) {

					gotAccess = true;
					
					final SharedPreferences.Editor tEditor = getSharedPreferences("twitter", 0).edit();
					tEditor.putString("token", accessToken.getToken()).putString("tokenSecret", accessToken.getTokenSecret());
					
					// An empty or null screen name keeps any value stored earlier instead of
					// overwriting it.
					if (accessToken.getScreenName() != null && accessToken.getScreenName().length() > 0) {
						
						tEditor.putString("screenName", accessToken.getScreenName());
						
					}
					
					tEditor.apply();

					// Concatenating with "" turns a null postMessage into the text "null" instead
					// of passing null.
					twitter.updateStatus("" + postMessage);

				}
				
				// A successful post ends the activity, which also runs the login cleanup in
				// finish.
				@Override
				public void updatedStatus(Status st) {

					showMessage("Text wurde versendet.");
					
					finish();
					
				}
				
				// Every failure path ends in finish, so after any error the user must reopen the
				// share popup.
				@Override
				public void onException(TwitterException te, TwitterMethod method) {
					
					// Network problems are reported first, regardless of whether the token step
					// had succeeded.
					if (te.isCausedByNetworkIssue()) {
						
						showMessage("Es ist ein Netzwerkfehler aufgetreten.");
						
					}
					else if (!gotAccess) {
						
						showMessage("Es ist ein Fehler beim Einloggen aufgetreten.");
						// Logged with the failing TwitterMethod name as the message.
						de.evlator.engine.util.Log.e(this, "" + method, te);
						
					}
					else if (TwitterMethod.UPDATE_STATUS.equals(method) && te.getErrorCode() == 187) {

						// Error code 187 on a status update is the case the code reports as an
						// already existing message, shown without logging.
						showMessage("Nachricht ist bereits vorhanden.");
						
					}
					else {
						
						showMessage("Es ist ein Fehler beim Versenden der Nachricht aufgetreten.");
						de.evlator.engine.util.Log.e(this, "" + method, te);
						
					}
					
					// Finishing here also clears stored tokens when the remember box was
					// unchecked.
					finish();
					
					
				}
				
			});

			// Reads the remember box before the content view is replaced on the next line, because
			// afterwards the checkbox no longer exists; unchecked means finish deletes the tokens.
			final View rememberLogin = findViewById(R.id.popupdialog_share_remember_login);
			
			if (rememberLogin instanceof CompoundButton) {
				
				aRemoveLogin = !((CompoundButton)rememberLogin).isChecked();
				
			}
			
			// Replaces the edit form with a progress layout while the async calls run.
			setContentView(R.layout.progress);

			// Starts the chain handled by gotOAuthAccessToken above.
			twitter.getOAuthAccessTokenAsync();

		}
		else {

			// Ggf. noch anmelden
			
			final Dialog tDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

			// Without stored tokens the login runs in a translucent full-screen dialog holding a
			// TwitterOAuthView web view.
			final FrameLayout tLayout = new FrameLayout(this);

			final TwitterOAuthView twitterOAuthView = new TwitterOAuthView(this);

			// Clear the cache.
			twitterOAuthView.clearCache(false);

			// Disable unnecessary functions.
			WebSettings settings = twitterOAuthView.getSettings();
			settings.setBuiltInZoomControls(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSaveFormData(false);
			
			try {
				
				settings.setSavePassword(false);
				
			}
			catch (Throwable t) {
				
				// Fehler ignorieren
				
			}

			// Loads a blank page first so the view shows nothing from before until the OAuth page
			// arrives.
			twitterOAuthView.loadUrl("about:blank");
			
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
			tLayout.addView(twitterOAuthView, -1, -2);

			// Start the procedure of OAuth.
			twitterOAuthView.start(
					getString(R.string.twitter_key),             // Consumer Key
					getString(R.string.twitter_secret),          // Consumer Secret
					getString(R.string.twitter_callback),        // Callback URL
					true,
					new TwitterOAuthView.Listener() {    // Listener

				// Stores the new token under the same keys sendTwitter checks, so the retried call
				// below takes the direct-posting branch.
				public void onSuccess(TwitterOAuthView view, twitter4j.auth.AccessToken accessToken) {

					final SharedPreferences.Editor tEditor = view.getContext().getSharedPreferences("twitter", 0).edit();
					tEditor.putString("token", accessToken.getToken()).putString("tokenSecret", accessToken.getTokenSecret());
					
					if (accessToken.getScreenName() != null && accessToken.getScreenName().length() > 0) {
						
						tEditor.putString("screenName", accessToken.getScreenName());
						
					}
					
					tEditor.apply();
					
					// Dismissing the dialog and re-entering sendTwitter must run on the UI thread;
					// the retry re-validates the 140 character limit and reads the remember box
					// again.
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							tDialog.dismiss();
							
							sendTwitter();
							
						}
						
					});
					
				}

				// A failed login only closes the dialog; the edit form stays, so the user can
				// press submit again and restart the login.
				public void onFailure(TwitterOAuthView view, TwitterOAuthView.Result result) {

					runOnUiThread(new Runnable() {
						
						public void run() {

							tDialog.dismiss();
							
						}
						
					});
					
				}
			});
			
			// The dialog can be cancelled by back or an outside tap, and both dismiss and cancel
			// reset the web view.
			tDialog.setContentView(tLayout);
			tDialog.setCancelable(true);
			tDialog.setCanceledOnTouchOutside(true);
			// Called when the dialog is closing
			tDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// Stops loading and blanks the page so a reopened login does not show a
				// half-loaded or earlier page.
				public void onDismiss(DialogInterface dlg) {

					twitterOAuthView.stopLoading();

					twitterOAuthView.loadUrl("about:blank");
					twitterOAuthView.clearHistory();

				}
			});
			// Cancel
			tDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Cancel performs the same reset as dismiss.
				public void onCancel(DialogInterface dlg) {
					twitterOAuthView.stopLoading();
					twitterOAuthView.loadUrl("about:blank");
					twitterOAuthView.clearHistory();
				}
			});
			// The share activity stays open behind the dialog until the login succeeds or fails.
			tDialog.show();
			
		}
		
	}
	
	/**
	 * Nachricht an Google+ senden.
	 */
	private void sendGooglePlus() {
		
        // Appends two newlines and the app name and version to the message; postMessage comes from
        // onSelectGooglePlus, not from the edit field.
        String tWholeMessage = postMessage + "\n\n" + AbstractApplication.getAppNameAndVersion(this);
        Intent tShareIntent = new Intent(Intent.ACTION_SEND);
        tShareIntent.setType("text/plain");
        tShareIntent.setPackage("com.google.android.apps.plus");
        // Passes this app's package name under the browser application id extra, as the WhatsApp
        // and e-mail paths do.
        tShareIntent.putExtra("com.android.browser.application_id", this.getPackageName());
        tShareIntent.putExtra(Intent.EXTRA_TEXT, tWholeMessage);

        // finish only runs when startActivity did not throw; on a missing app the popup stays open
        // and shows a toast.
        try {
        	
			this.startActivity(tShareIntent);
			finish();
			
		}
    	catch (ActivityNotFoundException e) {
			de.evlator.engine.util.Log.e(this, e);
            Toast.makeText(this, "Nachricht konnte nicht an Google+ gesandt werden.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Nachricht an WhatsApp senden.
	 */
	private void sendWhatsApp() {
	
        // Sends the edited text to WhatsApp with the app name and version appended, and closes the
        // popup only when the activity could be started.
        Intent tShareIntent = new Intent(Intent.ACTION_SEND);
        tShareIntent.setPackage("com.whatsapp");
        tShareIntent.setType("text/plain");
        tShareIntent.putExtra("com.android.browser.application_id", this.getPackageName());
        tShareIntent.putExtra(Intent.EXTRA_TEXT, postMessage + "\n\n" + AbstractApplication.getAppNameAndVersion(this));

        try {
        	
			this.startActivity(tShareIntent);
			finish();
			
		}
    	catch (ActivityNotFoundException e) {
			de.evlator.engine.util.Log.e(this, e);
            Toast.makeText(this, "Nachricht konnte nicht an WhatsApp gesandt werden.", Toast.LENGTH_SHORT).show();
		}
	
	}
	
	/**
	 * Nachricht per E-Mail senden.
	 */
	private void sendEmail() {
		
		try {

			// Builds a mailto URI without a recipient; subject and body are URI-encoded so spaces,
			// "&" or newlines in the text do not break the query. The subject is the app name and
			// version, not the "title" extra.
			Intent email = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("mailto:?subject=" + Uri.encode(AbstractApplication.getAppNameAndVersion(this))
							+ "&body=" + Uri.encode(postMessage.toString())));
			email.putExtra("com.android.browser.application_id", this.getPackageName());

	        // The chooser lets the user pick among all mail apps that handle this mailto view
	        // intent.
	        startActivity(Intent.createChooser(email, "Senden"));
			finish();
			
		}
		catch (ActivityNotFoundException e) {
			de.evlator.engine.util.Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Button zum Teilen über Facebook.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSelectFacebook(View v) {

		// connectFacebook only wires this handler when "detailUrl" is non-empty, so the parsed URL
		// is never built from a missing extra through that button.
		ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
				.setContentUrl(Uri
						.parse(getIntent().getStringExtra("detailUrl")))
				.build();

		// The callback manager is created once and reused, so repeated clicks register on the same
		// instance that onActivityResult forwards to.
		if (aCallbackManager == null) {

			aCallbackManager = CallbackManager.Factory.create();

		}

		ShareDialog tShareDialog = new ShareDialog(this);
		
		// Each outcome logs out of Facebook and closes the popup, so no Facebook session is kept
		// after sharing.
		tShareDialog.registerCallback(aCallbackManager,
				new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {

						LoginManager.getInstance().logOut();
						
						finish();
						
					}

					@Override
					public void onCancel() {

						LoginManager.getInstance().logOut();
						
						finish();
						
					}

					@Override
					public void onError(FacebookException error) {

						LoginManager.getInstance().logOut();
						
						finish();

					}
				});
		
		// The share result comes back through onActivityResult, which must forward it to
		// aCallbackManager for these callbacks to fire.
		tShareDialog.show(shareLinkContent);
		
	}
	
	/**
	 * Forwards results to the Facebook callback manager once it exists; before any Facebook share
	 * it is null and only the superclass handles the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (aCallbackManager != null) {
			
			aCallbackManager.onActivityResult(requestCode, resultCode, data);
			
		}
	}
	
	/**
	 * Button zum Teilen über Twitter.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSelectTwitter(View v) {
	
		aIdHint = R.id.popupdialog_share_twitter;
		// Replaces the chooser with the edit layout; every view looked up by id from here on
		// belongs to popup_share_specific.
		setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		final ImageView tImage = (ImageView) findViewById(R.id.popupdialog_share_icon);
		
		if (tImage != null) {

			tImage.setImageResource(R.drawable.share_logo_twitter);
			
		}
		
		// Passes shortText first and text second, the reverse order of the WhatsApp, Google+,
		// e-mail and device paths.
		String tShareText = Helper.selectNotEmpty(getIntent().getStringExtra("shortText"), getIntent().getStringExtra("text"));
		
		// Cuts the prefilled text to 140 characters, e.g. a 200 character text keeps characters 0
		// to 139, matching the limit checked in sendTwitter.
		if (tShareText != null && tShareText.length() > 140) {
			
			tShareText = tShareText.substring(0, 140);
			
		}
		
		EditText tEditText = (EditText) findViewById(R.id.popupdialog_share_text);
		
		if (tEditText != null) {
			
			// The length filter also stops the user from typing past 140 characters.
			tEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(140)});
			tEditText.setText(tShareText);
			
		}
		
		updateLoginLogout();
		
		final View rememberLogin = findViewById(R.id.popupdialog_share_remember_login);
		
		// Prefills the remember box from the stored preference, defaulting to checked; finish
		// writes false when the box was unchecked at posting time.
		if (rememberLogin instanceof CompoundButton) {
			
			final SharedPreferences tSharedPreferences = getSharedPreferences("twitter", 0);
			
			((CompoundButton)rememberLogin).setChecked(tSharedPreferences.getBoolean("rememberLogin", true));
			
		}
		
		// Both submit and onSendPost ids are wired, since the layout may use either id for its
		// send button.
		View tView = findViewById(R.id.submit);
		
		if (tView != null) {
			
			tView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onSendPost(v);
				}
			});
			
		}
		
		tView = findViewById(R.id.logout);
		
		if (tView != null) {
			
			tView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onSendLogout(v);
				}
			});
			
		}
		
		// Same send handler under the alternative id.
		tView = findViewById(R.id.onSendPost);
		
		if (tView != null) {
			
			tView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onSendPost(v);
				}
			});
			
		}
		
	}

	/**
	 * Button zum Teilen über Gerät.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSelectDevice(View v) {

		try {

	        // Shares through the system chooser with the long text preferred and the app name and
	        // version appended.
	        Intent share = new Intent();
	        share.setAction(Intent.ACTION_SEND);
	        // Helper.selectNotEmpty gets text first and shortText second here, as in the WhatsApp,
	        // Google+ and e-mail paths.
	        share.putExtra(Intent.EXTRA_TEXT,
	       			( Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText")) )
	       			+ "\n\n" + AbstractApplication.getAppNameAndVersion(this));
	       			
	        share.setType("text/plain");
	        
	        startActivity(Intent.createChooser(share, "Teilen über:"));
			finish();
			
		}
		catch (ActivityNotFoundException e) {
			
			de.evlator.engine.util.Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
			
		}
		
	}

	/**
	 *	Button zum Teilen über WhatsApp.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSelectWhatsApp(View v) {
	
		// Must be set before the user presses submit so onSendPost routes to sendWhatsApp.
		aIdHint = R.id.popupdialog_share_whatsapp;
		
		Drawable tDrawable = null;
		
		// Takes the icon from the chooser button before the layout is replaced and clears it
		// there, so the drawable is held only by the new header icon.
		final View whatsApp = findViewById(R.id.popupdialog_share_whatsapp);
		
		// Symbol aus dem Auswahl-Button übernehmen
		if (whatsApp instanceof ImageView) {

			tDrawable = ((ImageView)whatsApp).getDrawable();
			((ImageView)whatsApp).setImageDrawable(null);
			
		}
		else if (whatsApp instanceof TextView) {

			TextView tTextView = (TextView)whatsApp;
			
			Drawable[] tDrawablesNew = tTextView.getCompoundDrawables();

			// Picks the first non-null compound drawable in left, top, right, bottom order and
			// removes just that one from the button.
			for (int i = 0; i < tDrawablesNew.length; i++) {
				
				if (tDrawablesNew[i] != null) {
					
					tDrawable = tDrawablesNew[i];
					tDrawablesNew[i] = null;
					tTextView.setCompoundDrawables(tDrawablesNew[0], tDrawablesNew[1], tDrawablesNew[2], tDrawablesNew[3]);

					break;
					
				}
				
			}
			
		}

		// From here on views come from popup_share_specific, which must contain the icon, text,
		// login label and layout_helper ids used below.
		setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final ImageView tImage = (ImageView) findViewById(R.id.popupdialog_share_icon);
		tImage.setImageDrawable(tDrawable);
		
		// The long text is preferred and no length limit applies, unlike the Twitter path.
		String tShareText = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
		
		final EditText tEditText = (EditText) findViewById(R.id.popupdialog_share_text);

		tEditText.setText(tShareText);
		
		// WhatsApp needs no login, so the login label is hidden.
		final View tLoginLogout = findViewById(R.id.popupdialog_share_login_logout);
		tLoginLogout.setVisibility(View.GONE);
		
		// Hides every child of layout_helper, which holds the login-related controls such as
		// logout and remember box in the Twitter form.
		ViewGroup tViewVisible = (ViewGroup) findViewById(R.id.layout_helper);
		
		final int tLen = tViewVisible.getChildCount();
		
		for (int i = 0; i < tLen; i++) {
		
			tViewVisible.getChildAt(i).setVisibility(View.GONE);
				
		}
		
		View tView = findViewById(R.id.submit);
		
		if (tView != null) {
			
			tView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onSendPost(v);
				}
			});
			
		}
		
		tView = findViewById(R.id.onSendPost);
		
		if (tView != null) {
			
			tView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onSendPost(v);
				}
			});
			
		}
		
	}

	/**
	 *	Button zum Teilen über Google Plus.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSelectGooglePlus(View v) {
		
		// Sets postMessage directly from the intent extras, skipping the edit form, then sends at
		// once.
		postMessage = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
        
		sendGooglePlus();
		
	}

	/**
	 * Button zum Senden per E-Mail.
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSelectEmail(View v) {

		try {

	        // The mailto subject is the "title" extra and the body is the long text plus app name
	        // and version, each URI-encoded.
	        Intent email = new Intent(Intent.ACTION_VIEW, 
	        		Uri.parse("mailto:?subject=" + Uri.encode(getIntent().getStringExtra("title"))
	        				+ "&body=" + Uri.encode(( Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText")) )
	        						+ "\n\n" + AbstractApplication.getAppNameAndVersion(this))));
	        // The same body is also passed as EXTRA_TEXT for mail apps that read the extra instead
	        // of the mailto query.
	        email.putExtra(Intent.EXTRA_TEXT,
	       			( Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText")) )
	       			+ "\n\n" + AbstractApplication.getAppNameAndVersion(this));

	        email.putExtra("com.android.browser.application_id", this.getPackageName());
	        
	        startActivity(email);
			finish();
			
		}
		catch (ActivityNotFoundException e) {
			de.evlator.engine.util.Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Anzeigen, wer angemeldet ist.
	 */
	public void updateLoginLogout() {

		// Only the Twitter form shows a login state; for other targets the call does nothing.
		if (aIdHint == R.id.popupdialog_share_twitter) {
		
			final SharedPreferences tSharedPreferences = getSharedPreferences("twitter", 0);
			
			final TextView tLoginLogout = (TextView) findViewById(R.id.popupdialog_share_login_logout);
			
			// A name is shown only when token, secret and screen name are all stored; a token
			// without a screen name still shows "Nicht angemeldet".
			if (tSharedPreferences.contains("token")
					&& tSharedPreferences.contains("tokenSecret")
					&& tSharedPreferences.contains("screenName")
					) {
				
				// The screen name is inserted into the HTML string and rendered bold under the
				// label.
				tLoginLogout.setText(Html.fromHtml("Angemeldet als<br/><b>" + tSharedPreferences.getString("screenName", "") + "</b>"));
				
			}
			else {
				
				tLoginLogout.setText("Nicht angemeldet");
				
			}
			
		}
		
	}

	/**
	 * Klick auf "Abmelden".
	 * 
	 * @param v View, der diesen Aufruf verursacht hat (ignoriert).
	 */
	public void onSendLogout(View v) {

		// Removes the three Twitter keys, so the next sendTwitter takes the OAuth dialog branch.
		if (aIdHint == R.id.popupdialog_share_twitter) {
	
			final SharedPreferences tSharedPreferences = getSharedPreferences("twitter", 0);
		
			tSharedPreferences.edit().remove("token").remove("tokenSecret").remove("screenName").apply();
			
		}
		
		// Refreshes the label so it switches to the logged-out text.
		updateLoginLogout();
		
	}


	/**
	 * Text als Toast im UI-Thread anzeigen.
	 * 
	 * @param text Anzuzeigender Text.
	 */
	private void showMessage(final String text) {

		// Posts the toast to the UI thread because twitter4j listener callbacks call this from
		// background threads.
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				Toast.makeText(ShareActivity.this, text, Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}
	
	/**
	 * Every path that closes the popup goes through this override, which clears the Twitter login
	 * if the remember box was unchecked when posting.
	 */
	@Override
	public void finish() {
		
		// aRemoveLogin is only set in the direct-posting branch of sendTwitter; the rememberLogin
		// flag stored as false makes the box start unchecked next time.
		if (aRemoveLogin && aIdHint == R.id.popupdialog_share_twitter) {
			
			final SharedPreferences tSharedPreferences = getSharedPreferences("twitter", 0);
			
			tSharedPreferences.edit().remove("token").remove("tokenSecret").remove("screenName").putBoolean("rememberLogin", false).apply();
			
		}
		
		super.finish();
		
	}
	
	

}

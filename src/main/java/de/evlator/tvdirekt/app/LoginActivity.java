/*
 * Phone login screen that wires the back, login, register and disclaimer views to their handlers
 * and prefills the stored credentials. A stored password is never put into the field; a
 * placeholder stands in until the user starts typing a new one. createIntent returns a login
 * intent that wraps the target only while there is no session, and returns the target itself
 * otherwise. startActivityForResult closes this screen when it leaves for anything other than the
 * login or register progress screens or the disclaimer-only info page, so the login screen stays
 * beneath those.
 */
package de.evlator.tvdirekt.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class LoginActivity extends AbstractPhoneKlackActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_login, -1, -1, -1, R.layout.mainframe_login);

		setNavigationItemSelected(getCurrentKlackView(), true, true);
		setPrimaryTitle("Login");

		View view = findViewById(R.id.navigation_button_back);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onBackPressed(v);
				}
			});
		}

		view = findViewById(R.id.myklackLoginSubmit);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onLoginSubmit(v);
				}
			});
		}

		view = findViewById(R.id.myklackRegisterSubmit);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onRegisterSubmit(v);
				}
			});
		}

		view = findViewById(R.id.text_disclaimer);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShowDisclaimer(v);
				}
			});
		}

		// fill must run after setupLayout, because it looks up views inside the login subframe.
		fill(findViewById(R.id.subframe_login));

		trackPageView("Login");
	}

	/**
	 * Prefills the username and, if a stored password exists, a placeholder. Focusing the field
	 * clears it and adds a watcher; the first edit removes both listeners and clears
	 * aHasOldPassword. Losing focus before any edit puts the placeholder back.
	 */
	private void fill(View view) {
		((TextView) view.findViewById(R.id.myklackLoginUsername)).setText(Helper.selectNotNull(new CharSequence[]{getSession().getUsername(), ""}));

		// The candidates array has an empty string second, and password.length() below is read on
		// the returned value.
		final CharSequence password = (CharSequence) Helper.selectNotNull(new CharSequence[]{getSession().getPassword(), ""});

		if (password.length() > 0) {
			final TextView passwordView = (TextView) view.findViewById(R.id.myklackLoginPassword);

			// placeholder text while the stored password is kept
			passwordView.setText("0123456789");
			passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				private TextWatcher textWatcher;

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						if (textWatcher != null) {
							((TextView) view).removeTextChangedListener(textWatcher);
						}

						if (aHasOldPassword) {
							((TextView) view).setText("0123456789");
						}
					} else {
						if (aHasOldPassword) {
							final TextView textView = ((TextView) view);

							// The field is cleared before the watcher is added, so this clearing
							// does not count as a user edit.
							textView.setText("");

							// The watcher is created once and reused across focus cycles; it is
							// removed each time focus is lost.
							if (textWatcher == null) {
								textWatcher = new TextWatcherAdapter() {
									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
										// The first real change detaches the watcher and the focus
										// listener, so the field then behaves like a plain
										// password input and the placeholder is not restored.
										textView.removeTextChangedListener(this);
										textView.setOnFocusChangeListener(null);
										aHasOldPassword = false;
									}
								};
							}

							textView.addTextChangedListener(textWatcher);
						}
					}
				}
			});

			aHasOldPassword = true;
		}
	}

	static Intent createIntent(Context context) {
		// With a session present this returns the null target.
		return createIntent(context, (Intent) null);
	}

	/**
	 * Without a session, returns a login intent that carries the target as loginTarget and copies
	 * its int klackview extra, defaulting to -1. With a session, it returns the target unchanged.
	 */
	static Intent createIntent(Context context, Intent target) {
		final AbstractSession session = AbstractSession.getInstance();

		if (session == null || !session.hasSession()) {
			final Intent retval = createIntent(context, LoginActivity.class);

			if (target != null) {
				retval.putExtra("loginTarget", target);

				if (target.hasExtra("klackview")) {
					retval.putExtra("klackview", target.getIntExtra("klackview", -1));
				}
			}

			return retval;
		}

		return target;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		final ComponentName comp = intent.getComponent();

		// An intent with no explicit component, such as an implicit one, never finishes this
		// screen.
		if (comp != null && !LoginProgressActivity.class.getName().equals(comp.getClassName()) && !RegisterProgressActivity.class.getName().equals(comp.getClassName()) && !InfoActivity.isDisclaimerOnly(intent)) {
			finish();
		}

		super.startActivityForResult(intent, requestCode, options);
	}

}

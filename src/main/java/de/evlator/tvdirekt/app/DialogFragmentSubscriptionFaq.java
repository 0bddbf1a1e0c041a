package de.evlator.tvdirekt.app;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.gong.base.R;
import de.evlator.gong.app.AbstractDialogFragment;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.widget.TextView;

import java.util.Iterator;

/**
 * Frameless, cancellable dialog showing the subscription FAQ layout. After the view is created it
 * hides the glass pane and attaches one link listener to every TextView inside the FAQ frame. That
 * listener sends web links to an external app and mailto links to Application.onMailToClicked, and
 * ignores phone links. Static helpers find or close the dialog through its TAG, which callers must
 * also use when showing it.
 */
public class DialogFragmentSubscriptionFaq extends AbstractDialogFragment {

	public static final String TAG = "DialogSubscriptionFaq";

	public static DialogFragmentSubscriptionFaq newInstance() {
		return new DialogFragmentSubscriptionFaq();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_Blank);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A tap outside the dialog or the back key closes it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(dalvodex.tvdirekt.R.layout.subframe_subscribe_faq, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		final View glassPane = v.findViewById(R.id.glassPane);
		if (glassPane != null) {
			glassPane.setVisibility(View.GONE);
		}
		final View dialog = v.findViewById(dalvodex.tvdirekt.R.id.frame_subscribe_faq);
		// Links are only wired when the FAQ frame is a ViewGroup, since findViewsByClass searches
		// its children.
		if (dialog instanceof ViewGroup) {
			final Iterator<TextView> iText = ViewUtil.findViewsByClass(dialog, TextView.class).iterator();
			while (iText.hasNext()) {
				iText.next().setOnURLClickListener(onUrlClickListener);
			}

		}
	}

	/**
	 * False for a null manager; otherwise true if any fragment is registered under TAG.
	 */
	public static boolean hasInstance(@Nullable final FragmentManager manager) {
		return (manager != null) && (manager.findFragmentByTag(TAG) != null);
	}

	/**
	 * dismissAllowingStateLoss lets this close the dialog even after the host has saved its state,
	 * where a plain dismiss would throw.
	 */
	public static void closeInstance(@Nullable final FragmentManager manager) {
		if (manager != null) {
			final Fragment tmp = manager.findFragmentByTag(TAG);
			if (tmp instanceof DialogFragmentSubscriptionFaq) {
				((DialogFragmentSubscriptionFaq) tmp).dismissAllowingStateLoss();
			}
		}
	}

	private final TextView.Companion.OnURLClickListener onUrlClickListener = new TextView.Companion.OnURLClickListener() {

		@Override
		public void onURLClick(final View pSrc, final String pUrl) {
			Helper.openLinkExternal(pUrl);
		}

		@Override
		public void onTelURLClick(final View pSrc, final String pUrl) {
			// currently not supported
		}

		@Override
		public void onMailURLClick(final View pSrc, final String pUrl) {
			// Goes through the shared mail handler, so the message gets the same subject and body
			// as other mail links in the app.
			Application.onMailToClicked(pUrl);
		}

	};

}

/*
 * Tablet screen that shows the privacy page in a WebView and offers a button that opens the
 * consent tool. The consent button group is hidden for users with a subscription. The page URL is
 * loaded again on every onStart, and each refresh records a page view.
 */
package de.evlator.tvdirekt.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.KlackViewEnum;

import dalvodex.tvdirekt.R;

public class PrivacyActivityTablet extends AbstractTabletKlackActivity
{

   /** {@inheritDoc} */
   @Override
   public KlackViewEnum getCurrentKlackView()
   {
      return KlackViewEnum.privacy;
   }

   /** {@inheritDoc} */
   @Override
   protected void setupLayout()
   {
      super.setupLayout();
      // Uses the WebView subframe layout, which must contain the webview ID that onStart looks up.
      setMainFrame(R.layout.subframe_webview);
   }

   /** {@inheritDoc} */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Privacy Settings
      final View aBtnPrivacy = findViewById(R.id.btn_privacy);
      if (aBtnPrivacy != null)
         aBtnPrivacy.setOnClickListener(v -> CMPWrapper.showConsentToolSdk(PrivacyActivityTablet.this));

      // Subscribers do not see the consent button group; everyone else does.
      final boolean aIsAdFreeUser = hasSubscription();
      final View aBtnCMPGroup = findViewById(R.id.group_btn_privacy);
      if (aBtnCMPGroup != null)
         aBtnCMPGroup.setVisibility(aIsAdFreeUser ? View.GONE : View.VISIBLE);

   }

   /** {@inheritDoc} */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Loading in onStart reloads the page each time the screen comes back. Nothing is loaded if
      // the URL is null or the view is not a WebView.
      final String aPrivacyUrl = AbstractAppConfig.getPrivacyUrl();
      final View aWebView = findViewById(de.gong.base.R.id.webview);
      if (aWebView instanceof WebView && aPrivacyUrl != null)
         ((WebView)aWebView).loadUrl(aPrivacyUrl);
   }

   /** {@inheritDoc} */
   @Override
   public void onRefresh()
   {
      super.onRefresh();

      // The page view is tracked on every refresh, not only once at creation.
      trackCurrentPageView("Informationen/Datenschutz");
   }
}

/*
 * Tablet screen that shows the imprint page in a web view. onStart loads the configured imprint
 * URL, or a blank page when none is configured, and hides the privacy button group if the layout
 * has one. Each refresh records a page view for the imprint.
 */
package de.evlator.tvdirekt.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.tvdirekt.model.AppConfig;

import dalvodex.tvdirekt.R;

public class ImprintActivityTablet extends AbstractTabletKlackActivity {

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.impressum;
  }

  @Override
  protected void setupLayout() {
    super.setupLayout();
    
    setMainFrame(R.layout.subframe_webview);


  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  protected void onStart() {
    super.onStart();

    View webview = findViewById(de.gong.base.R.id.webview);
    if (webview instanceof WebView) {
      String url = AppConfig.getImprintUrl();
      // An empty or null configured URL falls back to about:blank, so the web view still loads a
      // defined page.
      if (TextUtils.isEmpty(url)) url = "about:blank";

      ((WebView) webview).loadUrl(url);
    }
    
    View btn_privacy = findViewById(R.id.group_btn_privacy);
    if (null != btn_privacy) {
      btn_privacy.setVisibility(View.GONE);
    }

  }
  
  public void onRefresh() {
    super.onRefresh();
    trackCurrentPageView("Informationen/Impressum");
  }
  
}

/*
 * In-app web browser that loads the URL given in its intent into the first WebView in the window.
 * The static starters reuse an open browser by loading the new URL into its web view, and start a
 * new activity otherwise. A "controls" extra of false hides the history and external-open buttons.
 * Back presses step through the web view's history before leaving the screen.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.util.ViewUtil;

import dalvodex.tvdirekt.R;

public class InAppBrowserActivity extends AbstractTVDirektActivity {
  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    setContentView(R.layout.browser);
    // Resize events are switched off only when the web view is the app's own WebView subclass.
    if (getWebView() instanceof de.evlator.gong.ui.WebView)
      ((de.evlator.gong.ui.WebView) getWebView()).setPITOnResizeEventEnabled(false);
    
    if (!getIntent().getBooleanExtra("controls", true)) {
      findViewById(R.id.button_extern).setVisibility(View.GONE);
      findViewById(R.id.button_history).setVisibility(View.GONE);
    }
    
    de.evlator.gong.ui.WebView.loadUrl(getWebView(), getIntent().getStringExtra("url"));
  }

  private WebView getWebView() {
    Window window = getWindow();
    // The web view is found by class in the window's view tree, which gives null when there is no
    // window.
    return window != null ? ViewUtil.<WebView> findViewByClass(window.getDecorView(), WebView.class) : null;
  }

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return null;
  }

  @Override
  public void onShowKlackView(KlackViewEnum aKlackView) {

  }

  @Override
  public boolean isBrowserActivity() {
    return true;
  }

  @Override
  public void onRefresh() {
    super.onRefresh();
    
    String url = getIntent().getExtras().getString("url");
    
    // The tracked name is "Browser", with "/" and the URL appended when a URL is present.
    trackPageView("Browser" + (!TextUtils.isEmpty(url) ? ("/" + url) : ""));
  }

  @Override
  public void onBackPressed() {
    WebView webView = getWebView();
    
    // Back goes to the previous page while the web view has history, and closes the activity only
    // once that history is used up.
    if (webView != null && webView.canGoBack())  {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
  
  public void onBack(View aView) {
    WebView webView = getWebView();
    
    if (webView != null) {
      webView.goBack();
    }
  }
  
  public void onForward(View aView) {
    WebView webView = getWebView();
    
    if (webView != null) {
      webView.goForward();
    }
  }
  
  public void onClose(View aView) {
    finish();
   }

  public void onExternal(View aView) {
    WebView webView = getWebView();
    
    if (webView != null) {
      // The current page is handed to Android's ACTION_VIEW intent so another app can open it.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
    }
  }

  public static void startActivity(Context aContext, String aUrl) {
    // When called from inside the browser, the URL replaces the current page instead of opening a
    // second browser activity.
    if (aContext instanceof InAppBrowserActivity) {
      de.evlator.gong.ui.WebView.loadUrl(((InAppBrowserActivity) aContext).getWebView(), aUrl);
    } else {
      startActivity(aContext, aUrl, true);
    }
  }
  
  public static void startActivity(Context aContext, String aUrl, boolean aControlsVisible) {
    if (aContext instanceof InAppBrowserActivity) {
      de.evlator.gong.ui.WebView.loadUrl(((InAppBrowserActivity) aContext).getWebView(), aUrl);
    } else {
      Intent intent = new Intent(aContext, InAppBrowserActivity.class);
      intent.putExtra("url", aUrl);
      intent.putExtra("controls", aControlsVisible);
      aContext.startActivity(intent);
    }
  }
}

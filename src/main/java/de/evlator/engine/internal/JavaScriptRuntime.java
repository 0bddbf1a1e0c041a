/*
 * Runs JavaScript in a private WebView that is never placed in a layout. The constructor enables
 * scripts, exposes aInterface under aInterfaceName and loads a blank page; the pause and resume
 * calls forward lifecycle.
 */
package de.evlator.engine.internal;

import android.content.Context;
import android.webkit.WebView;

class JavaScriptRuntime
{
  private WebView aWebView;

  JavaScriptRuntime(Context aContext, String aInterfaceName, Object aInterface)
  {
    this.aWebView = new WebView(aContext);
    this.aWebView.getSettings().setJavaScriptEnabled(true);
    this.aWebView.addJavascriptInterface(aInterface, aInterfaceName);
    this.aWebView.loadUrl("about:blank");
  }

  void onPause()
  {
    this.aWebView.onPause();
  }
  
  void onResume()
  {
    this.aWebView.onResume();
  }
  
  void runScript(String aScriptCode)
  {
    // The null callback discards the script's result.
    this.aWebView.evaluateJavascript(aScriptCode, null);
  }
}

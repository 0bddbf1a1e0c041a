/*
 * A WebView that enables JavaScript, turns off wide viewport and initial focus, and takes a
 * background colour from a styled attribute when one is set. Static helpers find WebViews under
 * any view through ViewUtil: single-target actions (load, reload, stop) use the first one found,
 * and the others (clear, destroy, free memory) loop over all found.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;

import de.evlator.base.ui.util.ViewUtil;

import java.util.Arrays;
import java.util.Collection;

public class WebView extends android.webkit.WebView {
   /**
    * One attribute id, read by index in the constructor.
    */
   private static final int[] STYLEABLE_WebView = new int[]{16842801};
   private static final int STYLEABLE_WebView_android_colorBackground;

   public WebView(Context context) {
      this(context, (AttributeSet)null);
   }

   public WebView(Context context, AttributeSet attrs) {
      this(context, attrs, 16842885);
   }

   public WebView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // Attributes resolve against the theme with defStyle as the default style, so a theme can
      // supply the background too.
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, STYLEABLE_WebView, defStyle, 0);
      int N = a.getIndexCount();

      // Walks only the attributes actually present, so the background is set only when a value was
      // found.
      for(int j = 0; j < N; ++j) {
         int i = a.getIndex(j);
         if(i == STYLEABLE_WebView_android_colorBackground) {
            this.setBackgroundColor(a.getColor(i, -1));
         }
      }

      a.recycle();
      WebSettings settings = this.getSettings();
      if(settings != null) {
         settings.setJavaScriptEnabled(true);
         settings.setUseWideViewPort(false);
         settings.setNeedInitialFocus(false);
      }

   }

   public static Collection<android.webkit.WebView> getWebViews(android.view.View v) {
      return ViewUtil.findViewsByClass(v, android.webkit.WebView.class);
   }

   public static android.webkit.WebView getWebView(android.view.View v) {
      return (android.webkit.WebView)ViewUtil.findViewByClass(v, android.webkit.WebView.class);
   }

   public static void loadUrl(android.view.View v, String url) {
      android.webkit.WebView webView = getWebView(v);
      if(webView != null) {
         webView.loadUrl(url);
      }

   }

   public static void reload(android.view.View v) {
      android.webkit.WebView webView = getWebView(v);
      if(webView != null) {
         webView.reload();
      }

   }

   /**
    * Returns true only when a page was still loading (progress below 100) and stopping was
    * requested.
    */
   public static boolean stopLoading(android.view.View v) {
      android.webkit.WebView webView = getWebView(v);
      if(webView != null && webView.getProgress() != 100) {
         webView.stopLoading();
         return true;
      } else {
         return false;
      }
   }

   @Deprecated
   public static void clearView(android.view.View v) {
      for(android.webkit.WebView webView : getWebViews(v)) {
         webView.clearView();
      }

   }

   /**
    * A WebView still attached to a window is removed from its ViewGroup parent before being
    * destroyed; detached ones are destroyed directly.
    */
   public static void destroy(android.view.View v) {
      for(android.webkit.WebView webView : getWebViews(v)) {
         if(webView.getWindowToken() != null) {
            ViewParent view = webView.getParent();
            if(view instanceof ViewGroup) {
               ((ViewGroup)view).removeView(webView);
               webView.destroy();
            }
            continue;
         }

         webView.destroy();
      }
   }

   @Deprecated
   public static void freeMemory(android.view.View v) {
      for(android.webkit.WebView webView : getWebViews(v)) {
         webView.freeMemory();
      }

   }

   static {
      // Sorting is required before binarySearch; with a single element the resulting index is 0.
      Arrays.sort(STYLEABLE_WebView);
      STYLEABLE_WebView_android_colorBackground = Arrays.binarySearch(STYLEABLE_WebView, 16842801);
   }
}

/*
 * Turns callbacks from pages shown in WebViews into app actions on phones: opening detail or
 * repetition screens, switching views, sharing text, showing status messages, and sending the
 * view's size and scale back into the page's pitWeb script. One lazily created shared instance
 * serves all callers. Several handlers check AbstractApplication.isTabletApp and return false or
 * do nothing on tablets, which leaves the event to the caller. A detail request is first offered
 * to the hosting activity, and a new detail screen is started only if that activity declines.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.tvdirekt.ui.AbstractBroadcastView;
import de.evlator.tvdirekt.util.ShareHelper;
import de.evlator.engine.util.Log;

public class PhonePITCallback extends GenericWebViewClient.AbstractPITCallback
{
   /**
    * Holds the shared instance; getInstance creates it on first use.
    */
   private static PhonePITCallback mInstance;

   /**
    * Synchronized, so two threads calling this for the first time at once cannot each create an
    * instance.
    */
   synchronized public static GenericWebViewClient.AbstractPITCallback getInstance()
   {
      if (mInstance == null)
         mInstance = new PhonePITCallback();
      return mInstance;
   }

   @Override
   public boolean onShowDetails(Context context, WebView webView, long detailsId)
   {
      // Passing -1 fails the startTime > 0 check further down, so no start-time extra is put on
      // the intent.
      return onShowDetails(context, webView, detailsId, -1);
   }

   @Override
   public boolean onShowDetails(Context context, WebView webView, long detailsId, int startTime)
   {
      // The hosting activity may show the details in place; only if it returns false does the
      // method go on to open a separate screen.
      if (context instanceof AbstractPhoneKlackActivity)
      {
         AbstractPhoneKlackActivity phoneKlackActivity = (AbstractPhoneKlackActivity)context;
         if (phoneKlackActivity.onShowDetails(detailsId, startTime, webView != null ? webView.getOriginalUrl() : null))
            return true;
      }
      else if (context instanceof AbstractTabletKlackActivity)
      {
         AbstractTabletKlackActivity tabletKlackActivity = (AbstractTabletKlackActivity)context;
         if (tabletKlackActivity.onShowDetails(detailsId, startTime))
            return true;
      }
      // On tablets a declined request ends here with false, so no detail activity is started.
      if (AbstractApplication.isTabletApp(context))
         return false;

      // Looks up the activity class registered for the detail view; if none is configured, the
      // request is reported as not handled.
      final Class<? extends Activity> dac = ActivityDistributor.getDACByViewOrdinal(context, KlackViewEnum.detail.ordinal());
      if (dac == null)
         return false;

      final Intent intent = AbstractPhoneKlackActivity.createIntent(context, dac);
      // kopiere ggfs. die Caches aus der AbstractDetailActivity
      if (context instanceof AbstractDetailActivity)
      {
         // Cache extras are copied only when the current detail screen is asked again for the same
         // ID, so the next screen can reuse the result set already loaded.
         final Intent sourceIntent = ((AbstractDetailActivity)context).getIntent();
         // prüfe ob dieselben Details erneut aufgerufen werden (gleiche ID)...
         if (sourceIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_ID) && sourceIntent.getLongExtra(AbstractDetailActivity.EXTRA_DETAILS_ID, -1) == detailsId)
         {
            // wenn ein Cache (für das aktuell dargestellte Resultset) angeboten wurde, dann
            // verwenden wir diesen auf der Folgenseite...
            if (sourceIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_IDS))
               intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_IDS, sourceIntent.getLongArrayExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_IDS));
            if (sourceIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_STARTTIMES))
               intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_STARTTIMES, sourceIntent.getIntArrayExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_STARTTIMES));
            if (sourceIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_URL))
               intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_URL, sourceIntent.getStringExtra(AbstractDetailActivity.EXTRA_DETAILS_CACHE_URL));
            // übernimm die bisherige URL, sonst die URL der WebView...
            if (sourceIntent.hasExtra(AbstractDetailActivity.EXTRA_DETAILS_URL))
               intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, sourceIntent.getStringExtra(AbstractDetailActivity.EXTRA_DETAILS_URL));
            else if (webView != null)
               intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, webView.getOriginalUrl());
         }
         else
         {
            // For a different ID the page URL is passed along, except when the caller is a
            // ProgramDetailActivity.
            if (webView != null && !(context instanceof ProgramDetailActivity))
               intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, webView.getOriginalUrl());
         }
      }
      else if (webView != null)
         intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_URL, webView.getOriginalUrl());

      // The ID and start time are always set last, so they override any copied extras. A startTime
      // of 0 is treated like -1 and left out.
      intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_ID, detailsId);
      if (startTime > 0)
         intent.putExtra(AbstractDetailActivity.EXTRA_DETAILS_STARTTIME, startTime);

      context.startActivity(intent);
      return true;
   }

   @Override
   public boolean onShowRepetition(Context context, WebView webView, long detailsId)
   {
      // On tablets the repetition request is left to the caller.
      if (AbstractApplication.isTabletApp(context))
         return false;

      RepetitionActivity.startActivity(context, detailsId);
      return true;
   }

   @Override
   public void onStatusText(final Context context, WebView webView, final String text)
   {
      if (context instanceof AbstractEPGActivity)
      {
         // Called off the UI thread, the method reposts itself to the UI thread with a null
         // WebView (unused here) and returns. The message is then set only on that thread.
         if (context.getMainLooper().getThread() != Thread.currentThread())
         {
            ((AbstractEPGActivity)context).runOnUiThread(new Runnable() {

               @Override
               public void run()
               {
                  onStatusText(context, null, text);
               }
            });
            return;
         }
         // The status text is shown only on phones; tablets ignore it.
         if (!AbstractApplication.isTabletApp(context))
            ((AbstractEPGActivity)context).setShortMessage(text, Long.MAX_VALUE);
      }
   }

   @Override
   public String getAppVersion(Context context)
   {
      return AbstractApplication.getAppVersion(context);
   }

   @Override
   public boolean onShare(Context context, WebView webView, String type, String service, String text, String url, String post, String short_url, String image)
   {
      // Only the text is shared; type, service, the URLs, post and image are not used.
      ShareHelper.doShareText(context, text);
      return true;
   }

   @Override
   public void onPageLoaded(Context context, WebView webView)
   {

      // This and the next check return early when there is no WebView or when the app's own
      // WebView has PIT resize events turned off.
      if (webView == null)
         return;
      if (webView instanceof de.evlator.gong.ui.WebView && !((de.evlator.gong.ui.WebView)webView).isPITOnResizeEventEnabled())
         return;
      // Builds a javascript: URL that calls pitWeb.onSizeChanged(width, height, landscapeFlag,
      // scale). The typeof guard lets pages without pitWeb load the URL without an error. For
      // example, a 1080x1920 portrait view at scale 1.0 gives javascript:(function(){if(typeof
      // pitWeb!=='undefined'){pitWeb.onSizeChanged(1080,1920,0,1.0);}})();
      final StringBuilder s = new StringBuilder();
      s.append("javascript:(function(){");
      s.append("if(typeof pitWeb!=='undefined'){");
      s.append("pitWeb.onSizeChanged(").append(webView.getWidth()).append(",").append(webView.getHeight()).append(",").append(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0").append(",").append(webView.getScale())
         .append(");");
      s.append("}");
      s.append("})();");
      webView.loadUrl(s.toString());
   }

   @Override
   public void onScaleChanged(Context context, WebView webView, float oldScale, float newScale)
   {
      if (webView == null)
         return;
      if (webView instanceof de.evlator.gong.ui.WebView && !((de.evlator.gong.ui.WebView)webView).isPITOnResizeEventEnabled())
         return;
      final StringBuilder s = new StringBuilder();
      s.append("javascript:(function(){");
      s.append("if(typeof pitWeb!=='undefined'){");
      // Sends newScale rather than webView.getScale(), so the page receives the scale this
      // callback reports.
      s.append("pitWeb.onSizeChanged(").append(webView.getWidth()).append(",").append(webView.getHeight()).append(",").append(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0").append(",").append(newScale).append(");");
      s.append("}");
      s.append("})();");
      webView.loadUrl(s.toString());
   }

   @Override
   public void onSizeChanged(Context context, WebView webView, int w, int h, int oldw, int oldh)
   {
      if (webView == null)
         return;
      if (webView instanceof de.evlator.gong.ui.WebView && !((de.evlator.gong.ui.WebView)webView).isPITOnResizeEventEnabled())
         return;
      final StringBuilder s = new StringBuilder();
      s.append("javascript:(function(){");
      s.append("if(typeof pitWeb!=='undefined'){");
      // Uses the w and h passed to this callback instead of the view's getters. Orientation and
      // scale are still read from the configuration and the view.
      s.append("pitWeb.onSizeChanged(").append(w).append(",").append(h).append(",").append(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0").append(",").append(webView.getScale()).append(");");
      s.append("}");
      s.append("})();");
      webView.loadUrl(s.toString());
   }

   @Override
   public boolean onShowView(Context context, WebView webView, String view)
   {
      // A null view name or a context that is not an AbstractTVDirektActivity does nothing, yet
      // still returns true.
      if (view != null && context instanceof AbstractTVDirektActivity)
      {
         KlackViewEnum viewEnum;
         try
         {
            // An unknown name makes valueOf throw IllegalArgumentException; that is logged and
            // reported as handled, with no view change.
            viewEnum = Enum.valueOf(KlackViewEnum.class, view);
         }
         catch (IllegalArgumentException e)
         {
            Log.e(this, e);
            return true;
         }
         ((AbstractTVDirektActivity)context).onShowKlackView(viewEnum);
      }
      return true;
   }

   @Override
   public boolean onReceivedError(Context context, WebView webView, int errorCode, String description, String failingUrl)
   {
      // On phones, a failing WebView inside an AbstractBroadcastView is removed from its parent
      // and the error is reported as handled. In every other case false leaves the error to the
      // caller.
      if (!AbstractApplication.isTabletApp(context) && webView != null && webView.getParent() instanceof AbstractBroadcastView)
      {
         ((ViewGroup)webView.getParent()).removeView(webView);
         return true;
      }
      return false;
   }

   @Override
   public boolean onClose(Context context, WebView webView)
   {
      // Always returns false, so the close request stays with the caller.
      return false;
   }

}

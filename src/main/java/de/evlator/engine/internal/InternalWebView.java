/*
 * Hosts an Android WebView inside the engine's view tree, sized to fill this container, and routes
 * touches through the pointer scheme inherited from InternalView. dispatchTouchEvent sets
 * aActivePointerObject for the length of one dispatch and lets the child handle the event. The
 * inner WebView subclass reads that field and raises aActiveScrollChanged when it scrolls during
 * the dispatch, which makes the dispatch call takePointer. Otherwise, an unconsumed event calls
 * offerPointer. The WebViewClient subclass sends link clicks through the engine client's internal
 * and then external browser hooks, and nudges the scroll position once a page has loaded.
 */
package de.evlator.engine.internal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.util.Log;

public class InternalWebView extends InternalView
{
  private WebView aWebView;
  /**
   * Non-null only while dispatchTouchEvent runs. The inner WebView uses the null check to tell
   * scrolls caused by the current touch from any other scroll.
   */
  private PointerObject aActivePointerObject;
  /**
   * Cleared before each forwarded event and set by the inner WebView's onScrollChanged while
   * aActivePointerObject is non-null.
   */
  private boolean aActiveScrollChanged;

  InternalWebView(InternalView aParent)
  {
    // Passes on the parent's own aParent, so the new view belongs to the same AbstractEngineView
    // as the InternalView it was created from.
    this(aParent.aParent);
  }

  InternalWebView(AbstractEngineView aParent)
  {
    super(aParent);
    
    this.aWebView = new WebView(this);
    
    // Only the SCREENLAYOUT_SIZE_LARGE bucket gets a hardware layer; small, normal, xlarge and
    // undefined sizes all get software rendering.
    if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
    {
      this.aWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    else
    {
      this.aWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    this.aWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    this.aWebView.getSettings().setJavaScriptEnabled(true);
    this.aWebView.getSettings().setUseWideViewPort(false);
    this.aWebView.getSettings().setNeedInitialFocus(false);
    this.aWebView.setWebChromeClient(new WebChromeClient());
    this.aWebView.setWebViewClient(new DataHtmlWebViewClient(this));
    this.aWebView.setBackgroundColor(0xFFFFFFFF);
    this.aWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    
    // -1 is MATCH_PARENT for both width and height.
    this.addView(this.aWebView, -1, -1);
  }

  @Override
  protected void onMeasure(int aWidthSpec, int aHeightSpec)
  {
    super.onMeasure(aWidthSpec, aHeightSpec);

    // The child is measured with the same specs this container received, so its measured size
    // tracks the container.
    this.aWebView.measure(aWidthSpec, aHeightSpec);
  }
  
  @Override
  protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom)
  {
    super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);

    // Places the child at this view's own origin with its measured size.
    this.aWebView.layout(0, 0, this.aWebView.getMeasuredWidth(), this.aWebView.getMeasuredHeight());
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent aEvent)
  {
    this.aActivePointerObject = this.getPointerObject(aEvent);

    try
    {
      // When isOccupied(this) is true, the event never reaches the WebView, yet the method still
      // returns true.
      if (!this.aActivePointerObject.isOccupied(this))
      {
        this.aActiveScrollChanged = false;

        // Consumed and scrolled means takePointer. Not consumed means offerPointer, but only when
        // isUser(this) holds.
        if (super.dispatchTouchEvent(aEvent))
        {
          if (this.aActiveScrollChanged)
          {
            this.takePointer(aEvent);
          }
        }
        else if (this.aActivePointerObject.isUser(this))
        {
          this.offerPointer(aEvent);
        }
      }
    }
    finally
    {
      // Cleared in finally, so later scrolls such as the scrollBy calls in onPageFinished cannot
      // set aActiveScrollChanged, even if dispatch throws.
      this.aActivePointerObject = null;
    }

    // Always reports the event as handled, so this view stays the touch target for the rest of the
    // gesture.
    return true;
  }

  public void loadUrl(String aUrl)
  {
    this.aWebView.loadUrl(aUrl);
  }

  private static class WebView extends android.webkit.WebView
  {
    private InternalWebView aThat;

    public WebView(InternalWebView aThat)
    {
      super(aThat.getContext());

      this.aThat = aThat;
    }

    @Override
    protected void onScrollChanged(int aHorizontalScrollPosition, int aVerticalScrollPosition, int aHorizontalScrollPositionOld, int aVerticalScrollPositionOld)
    {
      super.onScrollChanged(aHorizontalScrollPosition, aVerticalScrollPosition, aHorizontalScrollPositionOld, aVerticalScrollPositionOld);

      // Only records a scroll; the pointer decision is left to dispatchTouchEvent once the child
      // has returned.
      if (this.aThat.aActivePointerObject != null)
      {
        this.aThat.aActiveScrollChanged = true;
      }
    }
  }

  private static class DataHtmlWebViewClient extends WebViewClient
  {
    private InternalWebView aThat;

    public DataHtmlWebViewClient(InternalWebView aThat)
    {
      this.aThat = aThat;
    }

    /**
     * A SKIP or ABORT from either hook returns true, which cancels the load. If both hooks let the
     * URL through, it is opened with an ACTION_VIEW intent. When no activity handles that intent,
     * the error is logged and control falls through to the default.
     */
    public boolean shouldOverrideUrlLoading(android.webkit.WebView aView, String aUrl)
    {
      IEngineClient aEngineClient = this.aThat.aParent.getEngineClient();

      if (aEngineClient != null)
      {
        IEngineClient.ReturnType aReturnType = aEngineClient.onInternalWebBrowser(this.aThat.aParent, this.aThat.aDataObject.getPage(), aUrl, true);

        if (IEngineClient.ReturnType.SKIP == aReturnType)
        {
          return true;
        }
        else if (IEngineClient.ReturnType.ABORT == aReturnType)
        {
          return true;
        }

        aReturnType = aEngineClient.onExternalWebBrowser(this.aThat.aParent, this.aThat.aDataObject.getPage(), aUrl, true);

        if (IEngineClient.ReturnType.SKIP == aReturnType)
        {
          return true;
        }
        else if (IEngineClient.ReturnType.ABORT == aReturnType)
        {
          return true;
        }

        if (this.aThat.getContext() != null && aUrl != null)
        {
          try
          {
            this.aThat.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));

            return true;
          }
          catch (ActivityNotFoundException aException)
          {
            Log.e(this, aException);
          }
        }
      }

      // Also reached when no engine client is set. The base WebViewClient returns false here, so
      // the WebView loads the URL itself.
      return super.shouldOverrideUrlLoading(aView, aUrl);
    }

    @Override
    public void onPageFinished(android.webkit.WebView aView, String aUrl)
    {
      super.onPageFinished(aView, aUrl);

      // Scrolls down by one pixel now and posts the reverse step to this view's queue, so the
      // content ends where it started after two scroll changes and redraws.
      this.aThat.aWebView.scrollBy(0, 1);
      this.aThat.aWebView.postInvalidate();

      this.aThat.post(new Runnable()
      {
        @Override
        public void run()
        {
          DataHtmlWebViewClient.this.aThat.aWebView.scrollBy(0, -1);
          DataHtmlWebViewClient.this.aThat.aWebView.postInvalidate();
        }
      });
    }
  }
}

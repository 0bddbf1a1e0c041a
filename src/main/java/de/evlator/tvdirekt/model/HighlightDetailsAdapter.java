/*
 * Shows each highlight detail page as a WebView. Its URL is built from the session's data-request
 * base, a detail-highlight path formatted with the item, and the session query string. A recycled
 * view is tagged with the item id it was loaded for. A view tagged for a different item is
 * destroyed and replaced by a fresh one, while a view tagged for the same item is reloaded only
 * when skip(position) is false.
 */
package de.evlator.tvdirekt.model;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.ui.WebView;
import de.evlator.tvdirekt.model.session.Session;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class HighlightDetailsAdapter extends AbstractDetailsAdapter
{

  private static Paint paint;


  static
  {
    (paint = new Paint()).setColor(0xFF5A697B);
  }


  /**
   * Tag stored on each inflated view, recording which item id its page was loaded for.
   */
  private static class WebViewInfo
  {

    long id;

  }


  public HighlightDetailsAdapter(long... ids)
  {
    super(ids);
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View rv;

    if ((rv = convertView) != null)
    {
      final WebViewInfo webViewInfo;

      // A view without a tag, or tagged for another id, is destroyed rather than reused, so a page
      // never keeps the content of a different item.
      if (((webViewInfo = (WebViewInfo)rv.getTag()) == null) || (webViewInfo.id != getItemId(position)))
      {
        WebView.destroy(rv);
        rv = null;
      }
    }

    if (rv == null)
    {
      final WebViewInfo webViewInfo;
      String url;
      String uri;

      rv = View.inflate(parent.getContext(), R.layout.webview_highlights, null);
      (webViewInfo = new WebViewInfo()).id = getItemId(position);
      rv.setTag(webViewInfo);

      // When the session has no data-request URL, the user-agent URL format filled with an empty
      // argument serves as the base.
      url = Helper.selectNotNull(Session.getInstance().getDataRequestUrl(), parent.getContext().getString(de.gong.base.R.string.user_agent_url_format, ""));
      uri = parent.getContext().getString(de.gong.base.R.string.user_agent_uri_detail_highlight_fmt, getItem(position));
      url = Helper.formatUrl(    url,
                                    uri,
                                    null,
                                    Session.getInstance().getDataRequestUrlQS());

      WebView.loadUrl(rv, patchUrl(parent.getContext(), url));
    }
    else
    if (!skip(position))
    {
      String url;
      String uri;

      url = Helper.selectNotNull(Session.getInstance().getDataRequestUrl(), parent.getContext().getString(de.gong.base.R.string.user_agent_url_format, ""));
      uri = parent.getContext().getString(de.gong.base.R.string.user_agent_uri_detail_highlight_fmt, getItem(position));
      url = Helper.formatUrl(    url,
                                 uri,
                                 null,
                                 Session.getInstance().getDataRequestUrlQS());

      WebView.loadUrl(rv, patchUrl(parent.getContext(), url));
    }

    return rv;
  }

}

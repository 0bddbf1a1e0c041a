/*
 * Builds an Apache DefaultHttpClient with nothing configured except the connect and socket
 * timeouts. Each call returns a new client.
 */
package de.evlator.base.util;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates the HTTP client that each download service shares across its tasks.
 */
public final class HttpClientHelper {
  private static final int TIMEOUT_MILLIS = 30000;

  private HttpClientHelper() {
  }

  /**
   * Connect and read time out after 30 seconds, so a stalled transfer ends in an
   * InterruptedIOException that a download can resume from.
   */
  public static DefaultHttpClient createClient(final Context context) {
    final HttpParams params = new BasicHttpParams();
    // The connection timeout bounds setting up the connection. The socket timeout bounds each wait
    // for data, not the whole transfer, so a slow download that keeps sending never times out.
    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
    HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
    return new DefaultHttpClient(params);
  }

}

/*
 * Callback that reports either completion or an error message.
 */
package de.evlator.base.util;

public interface GenericCallback {
  public void onFinish();
  public void onError(String message);
}

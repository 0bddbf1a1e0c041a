/*
 * Delivers dataset change and invalidation callbacks on the main thread. onChanged and
 * onInvalidated check whether the caller already runs on the handler's looper thread, and then
 * either call the matching routed hook at once or post a Runnable that calls it later. Subclasses
 * override onChangedRouted and onInvalidatedRouted instead of the base callbacks.
 */
package de.evlator.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DataSetObserver extends android.database.DataSetObserver {
  private Handler mHandler;

  public DataSetObserver() {
    // If there is no main looper, mHandler stays null and both callbacks run on whatever thread
    // calls them.
    final Looper looper = Looper.getMainLooper();
    if (looper != null)
      mHandler = new Handler(looper);
  }

  public DataSetObserver(final Context context) {
    mHandler = new Handler(context.getMainLooper());
  }

  /**
   * Empty hook, reached on the handler's thread when a handler exists; override it to react to
   * changes.
   */
  public void onChangedRouted() {
  }

  public void onInvalidatedRouted() {
  }

  @Override
  public void onInvalidated() {
    final Handler handler = mHandler;
    // A caller already on the looper thread gets the hook called synchronously; any other thread
    // only enqueues it, so the hook runs after this method has returned.
    if ((handler != null) && (handler.getLooper() != null) && (handler.getLooper().getThread() != Thread.currentThread()))
      handler.post(new OnInvalidated());
    else
      onInvalidatedRouted();
  }

  /*
   * (non-Javadoc)
   * @see android.database.DataSetObserver#onChanged()
   */
  @Override
  public void onChanged() {
    final Handler handler = mHandler;
    if ((handler != null) && (handler.getLooper() != null) && (handler.getLooper().getThread() != Thread.currentThread()))
      handler.post(new OnChanged());
    else
      onChangedRouted();
  }

  private class OnChanged implements Runnable {
    @Override
    public void run() {
      onChangedRouted();
    }
  }

  private class OnInvalidated implements Runnable {
    @Override
    public void run() {
      onInvalidatedRouted();
    }
  }

}

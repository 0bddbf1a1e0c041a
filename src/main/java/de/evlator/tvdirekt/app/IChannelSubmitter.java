/*
 * Declares a single callback, onChannelsSubmit, for classes that handle submitted channels.
 */
package de.evlator.tvdirekt.app;

public interface IChannelSubmitter {


  public void onChannelsSubmit();


}

/*
 * Default no-op callbacks for a broadcast task finishing, cancelling or failing.
 */
package de.evlator.gong.model.broadcast

public interface IBroadcastTaskListener {

    public fun onTaskFinished() {
    }

    public fun onTaskCancelled() {
    }

    public fun onTaskFailed(errorCode: Int) {
    }
}

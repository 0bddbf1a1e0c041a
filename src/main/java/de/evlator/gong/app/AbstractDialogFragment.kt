package de.evlator.gong.app

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment

abstract class AbstractDialogFragment : AppCompatDialogFragment() {

    private var aUptime = 0L

    var listener: IAbstractDialogListener? = null

    fun setDialogActionListener(aListener: IAbstractDialogListener?): AbstractDialogFragment {
        listener = aListener
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //store uptime to avoid dismissing the fragment too fast after created
        aUptime = SystemClock.uptimeMillis()
    }

    override fun onDestroy() {
        //reset stored uptime
        aUptime = 0L

        //continue with standard behavior
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        //continue with standard behavior
        super.onDismiss(dialog)

        //inform listener
        listener?.onDismiss(this)
    }

    protected fun runDelayed(runnable: Runnable) {
        //check timestamp
        if (aUptime != 0L) {
            //check delay
            val aCurrent = SystemClock.uptimeMillis()
            // The check aCurrent >= aUptime guards against a stored timestamp that lies in the
            // future. A call 1200 ms after view creation is posted with a 1800 ms delay, so it
            // runs 3000 ms after creation.
            if (aCurrent >= aUptime && aCurrent - aUptime < DISMISS_UPTIME_DELAY) {
                //execute delayed
                Handler(Looper.getMainLooper()).postDelayed(runnable, DISMISS_UPTIME_DELAY - (aCurrent - aUptime))

                //done
                return
            }
        }

        //execute directly
        runnable.run()
    }

    protected fun showToast(text: String?) {
        // Null, empty or whitespace-only text shows no toast. Without an attached activity,
        // nothing is shown.
        val aText = if (text.isNullOrBlank()) null else text

        if (aText != null) activity?.let { act -> act.runOnUiThread { Toast.makeText(act, aText, Toast.LENGTH_LONG).show() } }
    }

    fun doDismiss() {
        // The fragment must be added before it can be dismissed, and state loss is allowed so this
        // can be called after onSaveInstanceState.
        if (isAdded) dismissAllowingStateLoss()
    }

    /**
     * Callback interface for listeners to interact with dialog.
     */
    interface IAbstractDialogListener {

        fun onPositiveButtonClicked(dialog: DialogFragment) {
            //ignore in base class
        }

        fun onNeutralButtonClicked(dialog: DialogFragment) {
            //ignore in base class
        }

        fun onNegativeButtonClicked(dialog: DialogFragment) {
            //ignore in base class
        }

        fun onDismiss(dialog: DialogFragment) {
            //ignore in base class
        }

    }

    companion object {
        protected const val DISMISS_UPTIME_DELAY = 3000L
    }

}

/*
 * A plain error popup that shows a single message with an OK button. The factory stores the
 * message in the fragment's arguments, which is where onCreateDialog reads it back; the OK click
 * is passed to the listener held by the base dialog class.
 */
package de.evlator.tvdirekt.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

public class ErrorDialog extends AbstractDialogFragment {
  public static final String TAG = "ErrorDialog";
  private static final String ARG_MESSAGE = "message";
  
  
  /**
   * The message goes into the arguments bundle rather than a field, because Android keeps a
   * fragment's arguments when it recreates the fragment.
   */
  public static ErrorDialog newInstance(String aMessage) {
    ErrorDialog dialog = new ErrorDialog();
    Bundle args = new Bundle();
    args.putString(ARG_MESSAGE, aMessage);
    dialog.setArguments(args);
    
    return dialog;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle aSavedInstanceState) {
    FragmentActivity activity = getActivity();
    
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    return builder.setMessage(getArguments().getString(ARG_MESSAGE)).
      setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface aDialog, int aWhichText) {
          // With no listener set, OK only dismisses the dialog.
          if (aListener != null)
            aListener.onPositiveButtonClicked(ErrorDialog.this);
        }
      }).create();
  }
}

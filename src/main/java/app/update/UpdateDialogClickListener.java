/*
 * Handles a button click in one of two modes, fixed by which constructor built it. Mode 0 reads
 * whether a catalogue is cached. If one is, it dismisses the dialog and brings
 * up MainActivity; otherwise it only shows a toast. Mode 1 cancels the dialog and finishes the
 * activity.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bridenia.View.activities.MainActivity;

public final class UpdateDialogClickListener implements View.OnClickListener {
   public final Activity activity;
   public final AlertDialog dialog;
   public final int mode;

   /**
    * Passing the activity first selects mode 0. The two constructors differ only in parameter
    * order.
    */
   public UpdateDialogClickListener(Activity activity, AlertDialog dialog) {
      this.mode = 0;
      this.activity = activity;
      this.dialog = dialog;
   }

   public UpdateDialogClickListener(AlertDialog dialog, Activity activity) {
      this.mode = 1;
      this.dialog = dialog;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      Activity activity = this.activity;
      AlertDialog dialog = this.dialog;
      switch (this.mode) {
         case 0:
            // The dialog stays open when no catalogue is cached, and only a long toast is shown.
            if (MediaUtil.hasCachedBaseInfo()) {
               dialog.dismiss();
               // When the activity already is MainActivity, dismissing the dialog is enough.
               // Otherwise MainActivity is started with fixed flags and the current activity is
               // handed to MainThreadPoster.
               if (activity.getClass() != MainActivity.class) {
                  Intent intent = new Intent(activity, MainActivity.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  activity.startActivity(intent);
                  MainThreadPoster.postToActivity(activity);
               }
            } else {
               Toast.makeText(activity, "فهرست سخنرانی\u200cها بارگزاری نشده است. لطفاً به اینترنت متصل شوید.", Toast.LENGTH_LONG).show();
            }
            break;
         default:
            dialog.cancel();
            activity.finish();
      }
   }
}

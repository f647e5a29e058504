/*
 * Reacts to the end of MainActivity's tap-target sequence. Finishing saves an intro step;
 * cancelling only releases the intro lock. Either way every overlay is removed and the UI is
 * restored.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.bridenia.View.activities.MainActivity;

// Listener for the main screen's tap target sequence
public final class IntroSequenceListener implements TapTargetSequence.Listener {

    public final MainActivity activity;

    public IntroSequenceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSequenceFinish() {
        MainActivity activity = this.activity;
        // A signed-up user is saved at step 10, anyone else at step 1.
        int code = MediaUtil.isSignedUp(activity) ? 10 : 1;
        TapTargetHelper.saveIntroStep(activity, code);
        TapTargetHelper.dismissTapTargets(activity);
    }

    @Override
    public final void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
    }

    @Override
    public final void onSequenceCanceled(final TapTarget lastTarget) {
        // Cancelling clears "lockViewIntroStatus" but leaves "showViewIntroStatus" unchanged, so
        // the saved step stays wherever it was.
        SharedPreferences settings = this.activity.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("lockViewIntroStatus", false);
        editor.apply();
        TapTargetHelper.dismissTapTargets(this.activity);
    }
}

/*
 * When the user taps this help target, the listener records intro step 5 in preferences and closes
 * every open tap-target overlay on MainActivity.
 */
package app.update;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.bridenia.View.activities.MainActivity;

// Saves intro step 5 and closes the help overlay when the target is clicked
public final class IntroFiveTargetListener extends TapTargetView.Listener {

    public final MainActivity activity;

    public IntroFiveTargetListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onTargetClick(TapTargetView view) {
        // The superclass call runs first, before the step is saved and the overlays are dismissed.
        super.onTargetClick(view);
        MainActivity activity = this.activity;
        int code = 5;
        TapTargetHelper.saveIntroStep(activity, code);
        TapTargetHelper.dismissTapTargets(activity);
    }
}

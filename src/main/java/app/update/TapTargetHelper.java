/*
 * Builds, styles and tears down the tap-target help overlays on MainActivity, and saves how far
 * the user got through the intro. createTapTarget maps a target name to a TapTarget with escaped
 * bold title and description text, then applies the shared styling. The listeners call
 * saveIntroStep and then dismissTapTargets. Both preference keys live in the same private
 * preferences file that the toolbar reads.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.bridenia.R;
import com.bridenia.View.activities.MainActivity;

// Helper class to manage tap targets for main app navigation
public abstract class TapTargetHelper {

    /**
     * The radius passed to every target's targetRadius.
     */
    private static final int RADIUS = 50;

    public static void dismissTapTargets(MainActivity activity) {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        // Walks the decor view's children from last to first, so if dismissing a child removes it
        // during the loop, the children not yet visited keep their indices.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i) instanceof TapTargetView) {
                ((TapTargetView) parent.getChildAt(i)).dismiss(true);
            }
        }
        // Runs even when no overlay was found, so the UI is always restored after the call.
        activity.restoreUiAfterHelp();
    }

    public static void saveIntroStep(Activity activity, int code) {
        SharedPreferences settings = activity.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the intro step and clears the lock flag in one edit. apply() writes
        // asynchronously, so PurchaseChecker.check below may run before the data reaches disk.
        editor.putInt("showViewIntroStatus", code);
        editor.putBoolean("lockViewIntroStatus", false);
        editor.apply();
        PurchaseChecker.check(activity);
    }


    public static SpannableString boldText(String text) {
        SpannableString spannableString = new SpannableString(text);
        // The bold span covers the whole string, from 0 to its length, with no span flags.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
        return spannableString;
    }

    public static TapTarget createTapTarget(MainActivity activity, String targetName) {
        int zero = GraphicUtils.ZERO;
        TapTarget tapTarget = null;
        // If no WindowManager is returned, the metrics stay zero and the rectangle below becomes
        // (-170, 10, 0, 220).
        DisplayMetrics display = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(display);
        }
        // A fixed box against the right edge of the screen, used by the toolbar targets. On a
        // screen 1080 pixels wide it is (910, 10, 1080, 220).
        Rect targetRect = new Rect(display.widthPixels - 170, 10, display.widthPixels, 220);
        // A null name throws NullPointerException in this string switch. An unknown name matches
        // no case and returns null without styling, so callers must handle a null target.
        switch (targetName) {
            case "navigation_bookmarks":
                // The navigation targets attach to real views through findViewById. The toolbar
                // targets use the fixed rectangle instead.
                tapTarget = TapTarget.forView(
                        activity.findViewById(R.id.actionBookmarks),
                        boldText("\u0633\u062e\u0646\u0631\u0627\u0646\u06cc\u200c\u0647\u0627\u06cc \u0645\u0648\u0631\u062f \u062a\u0648\u062c\u0647 \u0634\u0645\u0627"),
                        boldText("\u062f\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0633\u062e\u0646\u0631\u0627\u0646\u06cc\u200c\u0647\u0627\u06cc \u067e\u062e\u0634 \u0634\u062f\u0647\u060c \u0645\u0648\u0631\u062f \u0639\u0644\u0627\u0642\u0647\u060c \u0644\u06cc\u0633\u062a\u200c\u0647\u0627\u06cc \u067e\u062e\u0634 \u0627\u06cc\u062c\u0627\u062f \u0634\u062f\u0647 \u0648 \u0622\u0644\u0628\u0648\u0645\u200c\u0647\u0627\u06cc \u062f\u0646\u0628\u0627\u0644 \u0634\u062f\u0647 \u062a\u0648\u0633\u0637 \u0634\u0645\u0627 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f."));

                styleTapTarget(activity, tapTarget);
                break;
            case "navigation_filter":
                tapTarget = TapTarget.forView(
                        activity.findViewById(R.id.actionFilter),
                        boldText("\u0641\u06cc\u0644\u062a\u0631 (\u062c\u0633\u062a\u062c\u0648\u06cc \u067e\u06cc\u0634\u0631\u0641\u062a\u0647) \u0633\u062e\u0646\u0631\u0627\u0646\u06cc"),
                        boldText("\u062f\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0633\u062e\u0646\u0631\u0627\u0646\u06cc \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0648\u062f \u0631\u0627 \u0631\u0627\u062d\u062a\u200c\u062a\u0631 \u0648 \u0628\u0631\u0627\u0633\u0627\u0633 \u0645\u0634\u062e\u0635\u0627\u062a \u0622\u0646 \u067e\u06cc\u062f\u0627 \u0648 \u06af\u0632\u06cc\u0646\u0634 \u06a9\u0646\u06cc\u062f."));

                styleTapTarget(activity, tapTarget);
                break;
            case "navigation_settings":
                tapTarget = TapTarget.forView(
                        activity.findViewById(R.id.actionSettings),
                        boldText("\u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u062f\u06cc\u06af\u0631 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631"),
                        boldText("\u062f\u0631 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0634\u0645\u0627\u060c " + (AppConfig.subscriptionEnabled ? "\u0637\u0631\u062d\u200c\u0647\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9\u06cc \u0648 \u0633\u0627\u0628\u0642\u0647 \u062e\u0631\u06cc\u062f\u0647\u0627\u06cc \u0634\u0645\u0627\u060c " : "") + "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631\u060c \u0635\u0646\u062f\u0648\u0642 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a\u06cc\u060c \u0627\u0645\u06a9\u0627\u0646 \u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645 \u0628\u0631\u0627\u06cc \u0645\u0627 \u0648 \u0627\u0645\u06a9\u0627\u0646 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062f\u0633\u062a\u06cc \u0648 \u0647\u0645\u0686\u0646\u06cc\u0646 \u0645\u0634\u0627\u0647\u062f\u0647 \u0622\u0645\u0648\u0632\u0634 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 \u0642\u0631\u0627\u0631 \u062f\u0627\u0631\u062f."));

                styleTapTarget(activity, tapTarget);
                break;
            case "toolbar_credit_layout":
                tapTarget = TapTarget.forBounds(
                        targetRect,
                        boldText("\u0645\u06cc\u0632\u0627\u0646 \u0627\u0639\u062a\u0628\u0627\u0631"),
                        boldText("\u0627\u06cc\u0646 \u06a9\u0644\u06cc\u062f \u0645\u06cc\u0632\u0627\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0641\u0639\u0644\u06cc \u0634\u0645\u0627 \u0631\u0627 \u0646\u0634\u0627\u0646 \u062f\u0627\u062f\u0647 \u0648 \u0628\u0627 \u0644\u0645\u0633 \u0622\u0646 \u0628\u0647 \u0635\u0641\u062d\u0647 \u062e\u0631\u06cc\u062f \u0637\u0631\u062d (\u0627\u0634\u062a\u0631\u0627\u06a9) \u0645\u0646\u062a\u0642\u0644 \u062e\u0648\u0627\u0647\u06cc\u062f \u0634\u062f."));

                styleTapTarget(activity, tapTarget);
                break;
            case "toolbar_login":
                tapTarget = TapTarget.forBounds(
                        targetRect,
                        boldText("\u0648\u0631\u0648\u062f \u0628\u0647 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631"),
                        boldText("\u0628\u0631\u0627\u06cc \u06af\u0648\u0634 \u06a9\u0631\u062f\u0646 \u0633\u062e\u0646\u0631\u0627\u0646\u06cc\u200c\u0647\u0627 \u0648 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0627\u0645\u06a9\u0627\u0646\u0627\u062a \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u06cc\u062f \u062b\u0628\u062a\u200c\u0646\u0627\u0645 \u0646\u0645\u0648\u062f\u0647 \u06cc\u0627 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u0634\u0648\u06cc\u062f."));

                styleTapTarget(activity, tapTarget);
                break;
            case "toolbar_downloads":
                tapTarget = TapTarget.forBounds(
                        targetRect,
                        boldText("\u067e\u0627\u06a9\u200c\u0633\u0627\u0632\u06cc \u062d\u0627\u0641\u0638\u0647"),
                        boldText("\u0627\u06cc\u0646 \u06a9\u0644\u06cc\u062f \u0628\u0631\u0627\u06cc \u0645\u062f\u06cc\u0631\u06cc\u062a \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u062f\u0631 \u062d\u0627\u0641\u0638\u0647 \u0627\u0635\u0644\u06cc \u06af\u0648\u0634\u06cc \u0627\u0633\u062a. \u0644\u06cc\u0633\u062a \u0641\u0627\u06cc\u0644\u200c\u0647\u0627 \u0628\u0647 \u062a\u0631\u062a\u06cc\u0628 \u062c\u062f\u06cc\u062f \u0628\u0647 \u0642\u062f\u06cc\u0645 \u0645\u0631\u062a\u0628 \u0634\u062f\u0647\u200c\u0627\u0646\u062f \u0648 \u0634\u0645\u0627 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0642\u062f\u06cc\u0645\u06cc \u06a9\u0647 \u06af\u0648\u0634 \u06a9\u0631\u062f\u0647\u200c\u0627\u06cc\u062f \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f."));

                styleTapTarget(activity, tapTarget);
                break;
        }
        return tapTarget;
    }

    public static void styleTapTarget(MainActivity activity, TapTarget tapTarget) {
        // Mutates the given target in place and returns nothing. cancelable(false) means a tap
        // outside the target does not dismiss it, so the overlay ends only through a listener. The
        // color arguments are resource ids.
        tapTarget
                .outerCircleColor(R.color.accentDark)
                .outerCircleAlpha(0.80F)
                .textTypeface(Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf"))
                .titleTextSize(20)
                .descriptionTextSize(16)
                .textColor(R.color.overlayText)
                .descriptionTextAlpha(0.8f)
                .drawShadow(true)
                .cancelable(false)
                .tintTarget(true)
                .transparentTarget(true)
                .targetRadius(RADIUS);
    }

}

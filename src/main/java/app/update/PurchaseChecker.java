/*
 * The credit check run after an intro step is saved: a stored plan whose expiry has passed
 * leaves no plan credit behind, so the toolbar and the plan screen show none.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class PurchaseChecker {

    public static void check(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        if (prefs.getInt("PlanLimit", 0) != 0 && prefs.getLong("PlanExpiration", 0) <= System.currentTimeMillis()) {
            prefs.edit().putInt("PlanLimit", 0).apply();
        }
    }
}

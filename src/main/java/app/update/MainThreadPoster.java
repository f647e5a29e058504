/*
 * Finishes an activity later, not during the call, by posting activity::finish to its decor view.
 * It uses a shared main-thread Handler when no decor view exists and skips activities that are
 * null, finishing or destroyed.
 */
package app.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class MainThreadPoster {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static void postToActivity(Activity activity) {
        if (!isActivityAlive(activity)) return;
        Runnable action = activity::finish;
        if (activity.getWindow() != null && activity.getWindow().getDecorView() != null)
            activity.getWindow().getDecorView().post(action);
        else mainHandler.post(action);
    }
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}

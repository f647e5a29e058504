/*
 * Runnable that holds no object; its kind field picks one static call when it runs. 0 calls
 * AdvancedSearchFragment.fetchData, 1 calls AndroidThreadChecker.a and 2 calls SentryNdk.a.
 */
package com.bridenia.View.fragments;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import io.sentry.android.core.internal.util.AndroidThreadChecker;
import io.sentry.android.ndk.SentryNdk;

public final /* synthetic */ class BackgroundTask implements Runnable {
    public final /* synthetic */ int kind;

    public /* synthetic */ BackgroundTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 2, negative values included, falls to the default branch.
        switch (this.kind) {
            case 0:
                AdvancedSearchFragment.fetchData();
                return;
            case 1:
                AndroidThreadChecker.a();
                return;
            case 2:
                SentryNdk.a();
                return;
            default:
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
        }
    }
}

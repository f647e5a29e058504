/*
 * Runnable that holds no object; its kind field picks one static call when it runs. 0 calls
 * AdvancedSearchFragment.fetchData, 1 records the main thread's id for Sentry's AndroidThreadChecker
 * and 2 loads Sentry's native libraries; other kinds do nothing.
 */
package com.bridenia.View.fragments;

import io.sentry.android.core.internal.util.AndroidThreadChecker;
import io.sentry.ndk.SentryNdk;

public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int i) {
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
                AndroidThreadChecker.mainThreadSystemId = android.os.Process.myTid();
                return;
            case 2:
                try {
                    SentryNdk.loadNativeLibraries();
                } catch (Throwable ignored) {
                }
                return;
            default:
                return;
        }
    }
}

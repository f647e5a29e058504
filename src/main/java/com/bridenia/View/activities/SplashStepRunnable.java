/*
 * Wraps SplashActivity with a mode, so that any of its four startup steps can be queued as a
 * Runnable.
 */
package com.bridenia.View.activities;

/**
 * 按 {@link #mode} 分派到 {@link SplashActivity} 的 Runnable 回调。
 */
public final class SplashStepRunnable implements Runnable {

    public final int mode;
    public final SplashActivity activity;

    public SplashStepRunnable(SplashActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 hides the action bar, mode 1 syncs the user data, mode 2 runs the loading that
        // onCreate posts, and 3 or any other value moves on to the next screen.
        switch (mode) {
            case 0:
                activity.hideActionBar();
                break;
            case 1:
                activity.initAppState();
                break;
            case 2:
                activity.startSplashLoading();
                break;
            default:
                activity.navigateToMainIfNeeded();
                break;
        }
    }
}

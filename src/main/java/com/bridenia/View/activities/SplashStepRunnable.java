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
        // Modes 0 and 1 run the first two tasks, mode 2 runs the onCreate task, and 3 or any other
        // value starts the loading animation.
        switch (mode) {
            case 0:
                SplashActivity.runFirstTask(activity);
                break;
            case 1:
                SplashActivity.runSecondTask(activity);
                break;
            case 2:
                SplashActivity.runOnCreateTask(activity);
                break;
            default:
                SplashActivity.runStartLoadingAnimation(activity);
                break;
        }
    }
}

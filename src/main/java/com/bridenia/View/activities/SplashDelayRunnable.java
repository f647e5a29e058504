/*
 * Lets SplashActivity queue a Runnable that carries a boolean captured at construction. The
 * boolean is used either as the start flag or as the result of a server reachability check.
 */
package com.bridenia.View.activities;

/**
 * 按 {@link #mode} 分派到 {@link SplashActivity} 的带布尔参数的 Runnable 回调。
 */
public final class SplashDelayRunnable implements Runnable {

    public final int mode;
    public final SplashActivity activity;
    public final boolean flag;

    public SplashDelayRunnable(SplashActivity activity, boolean flag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Mode 0 handles the start flag. Other modes report the reachability result.
        switch (mode) {
            case 0:
                SplashActivity.handleStartFlag(activity, flag);
                break;
            default:
                SplashActivity.onServerReachableChecked(activity, flag);
                break;
        }
    }
}

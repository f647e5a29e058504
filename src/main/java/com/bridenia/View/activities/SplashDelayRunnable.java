/*
 * Lets SplashActivity queue a Runnable that carries a boolean captured at construction. The
 * boolean is either the cached-base-info flag of the server probe or a base-info load result.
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
        // Mode 0 probes the server with the cached-base-info flag. Other modes report a load
        // result.
        switch (mode) {
            case 0:
                activity.checkServerReachable(flag);
                break;
            default:
                activity.onLoad(flag);
                break;
        }
    }
}

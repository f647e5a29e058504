/*
 * Wraps a BaseActivity and a mode so that one Runnable class can post either of two root inset
 * spacing updates. The mode is fixed at construction and is only read in run.
 */
package com.bridenia.View.activities;

/**
 * 按 {@link #mode} 分派到 {@link BaseActivity} 的根布局 inset 间距回调。
 */
public final class BaseActivityRunnable implements Runnable {

    public final int mode;
    public final BaseActivity activity;

    public BaseActivityRunnable(BaseActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 selects the first spacing routine. Any other value, including negative ones,
        // falls to the second.
        switch (mode) {
            case 0:
                activity.updateRootPaddingFromScreenRoot();
                break;
            default:
                activity.refreshRootPadding();
                break;
        }
    }
}

/*
 * Wraps MainActivity and a mode into a Runnable, so that one class can stand for four deferred
 * tasks of the activity.
 */
package com.bridenia.View.activities;

/**
 * 按 {@link #mode} 分派到 {@link MainActivity} 的 Runnable 回调。
 */
public final class MainRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and 2 select the first three tasks. Mode 3 and any other value run
        // runFourthTask.
        switch (mode) {
            case 0:
                MainActivity.runFirstTask(activity);
                break;
            case 1:
                MainActivity.runSecondTask(activity);
                break;
            case 2:
                MainActivity.runThirdTask(activity);
                break;
            default:
                MainActivity.runFourthTask(activity);
                break;
        }
    }
}

/*
 * Lets LoginActivity queue any of five of its own tasks as a Runnable, by pairing the activity
 * with a mode chosen at construction.
 */
package com.bridenia.View.activities;

/**
 * 按 {@link #mode} 分派到 {@link LoginActivity} 的 Runnable 回调。
 */
public final class LoginRunnable implements Runnable {

    public final int mode;
    public final LoginActivity activity;

    public LoginRunnable(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 select the first four tasks in order. Mode 4 and any other value fall to
        // runFifthTask.
        switch (mode) {
            case 0:
                LoginActivity.runFirstTask(activity);
                break;
            case 1:
                LoginActivity.runSecondTask(activity);
                break;
            case 2:
                LoginActivity.runThirdTask(activity);
                break;
            case 3:
                LoginActivity.runFourthTask(activity);
                break;
            default:
                LoginActivity.runFifthTask(activity);
                break;
        }
    }
}

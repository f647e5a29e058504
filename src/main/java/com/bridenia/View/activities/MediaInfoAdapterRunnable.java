/*
 * Carries a target object and two ints into a Runnable, so that either a ClearCacheActivity values
 * update or a MediaInfoListAdapter download-progress update can run later with those numbers.
 */
package com.bridenia.View.activities;

import com.bridenia.View.adapter.MediaInfoListAdapter;

/**
 * 按 {@link #mode} 分派到 {@link ClearCacheActivity} 或 {@link MediaInfoListAdapter} 的带两个整数参数的回调。
 */
public final class MediaInfoAdapterRunnable implements Runnable {

    public final int mode;
    /**
     * Typed as Object so that one field serves both targets. run casts it by mode, so mode 0 needs
     * a ClearCacheActivity and every other mode needs a MediaInfoListAdapter, or a
     * ClassCastException follows.
     */
    public final Object activity;
    public final int arg1;
    public final int arg2;

    public MediaInfoAdapterRunnable(Object activity, int arg1, int arg2, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((ClearCacheActivity) activity).removeFileAndShowResult(arg1, arg2);
                break;
            default:
                ((MediaInfoListAdapter) activity).progressDownload(arg1, arg2);
                break;
        }
    }
}

/*
 * A single Runnable whose selector decides both the task it runs and the type that target is cast
 * to. 0 retries the download of a PlayerCacheDataSource and 1 rebinds a PlayerMetadataBinder. Any
 * other value retries the download of a PlayerActivity, and a mismatch throws ClassCastException.
 */
package com.bridenia.View.player;

public final class PlayerTargetRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public PlayerTargetRunnable(Object target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                ((PlayerCacheDataSource) target).attemptDownloadRetry(false);
                break;
            case 1:
                ((PlayerMetadataBinder) target).rebindIfAliveNow();
                break;
            default:
                ((PlayerActivity) target).cache.attemptDownloadRetry(false);
                break;
        }
    }
}

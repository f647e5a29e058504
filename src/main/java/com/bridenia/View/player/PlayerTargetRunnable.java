/*
 * A single Runnable whose selector decides both the task it runs and the type that target is cast
 * to. 0 needs a PlayerCacheDataSource and 1 needs a PlayerMetadataBinder. Any other value needs a
 * PlayerActivity, and a mismatch throws ClassCastException.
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
                PlayerCacheDataSource.runCacheTask((PlayerCacheDataSource) target);
                break;
            case 1:
                PlayerMetadataBinder.runMetadataTask((PlayerMetadataBinder) target);
                break;
            default:
                PlayerActivity.runPendingUpdate((PlayerActivity) target);
                break;
        }
    }
}

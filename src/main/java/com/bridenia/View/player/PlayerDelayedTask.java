/*
 * Runs one of two deferred actions on a PlayerBase, chosen by selector. 0 runs
 * PlayerActivity.runDeferredTask, and any other value runs PlayerBase.runPendingAction.
 */
package com.bridenia.View.player;

public final class PlayerDelayedTask implements Runnable {
    public final int selector;
    public final PlayerBase base;

    public PlayerDelayedTask(PlayerBase base, int selector) {
        this.selector = selector;
        this.base = base;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                PlayerActivity.runDeferredTask(base);
                break;
            default:
                PlayerBase.runPendingAction(base);
                break;
        }
    }
}

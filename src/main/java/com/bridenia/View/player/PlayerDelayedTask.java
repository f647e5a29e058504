/*
 * Runs one of two deferred actions on a PlayerBase, chosen by selector. 0 stops the player, and
 * any other value hides the action bar.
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
                base.stop();
                break;
            default:
                PlayerBase.hideSupportActionBar(base);
                break;
        }
    }
}

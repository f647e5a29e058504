/*
 * Sends a click to one of four PlayerBase handlers, chosen by the selector set at construction. 0
 * is previous, 1 is next, 2 is rewind and 3 is forward.
 */
package com.bridenia.View.player;

public final class PlayerBaseClickListener implements android.view.View.OnClickListener {
    public final int selector;
    public final PlayerBase base;

    public PlayerBaseClickListener(PlayerBase base, int selector) {
        this.selector = selector;
        this.base = base;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (selector) {
            case 0:
                PlayerBase.onPrevClick(base, v);
                break;
            case 1:
                PlayerBase.onNextClick(base, v);
                break;
            case 2:
                PlayerBase.onFastRewindClick(base, v);
                break;
            default:
                // Any selector other than 0 to 2 ends up here.
                PlayerBase.onFastForwardClick(base, v);
                break;
        }
    }
}

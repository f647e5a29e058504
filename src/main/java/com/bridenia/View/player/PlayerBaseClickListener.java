/*
 * Sends a click to one of four PlayerBase handlers, chosen by the selector set at construction. 0
 * is the button, 1 is the control and 2 is the overlay.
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
                PlayerBase.onPlayerButtonClick(base, v);
                break;
            case 1:
                PlayerBase.onPlayerControlClick(base, v);
                break;
            case 2:
                PlayerBase.onPlayerOverlayClick(base, v);
                break;
            default:
                // Any selector other than 0 to 2 ends up here.
                PlayerBase.onPlayerViewClick(base, v);
                break;
        }
    }
}

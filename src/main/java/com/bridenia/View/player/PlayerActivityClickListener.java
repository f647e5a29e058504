/*
 * Sends a view click to one of three PlayerActivity handlers, chosen by the selector fixed at
 * construction: 0 for the action button, 1 for control buttons, and any other value for the
 * overlay. One listener class can therefore serve several views.
 */
package com.bridenia.View.player;

public final class PlayerActivityClickListener implements android.view.View.OnClickListener {
    public final int selector;
    public final com.bridenia.View.player.PlayerActivity activity;

    public PlayerActivityClickListener(com.bridenia.View.player.PlayerActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (selector) {
            case 0:
                com.bridenia.View.player.PlayerActivity.onActionButtonClick(activity, v);
                break;
            case 1:
                com.bridenia.View.player.PlayerActivity.onControlButtonClick(activity, v);
                break;
            default:
                PlayerActivity.onOverlayClick(activity, v);
                break;
        }
    }
}

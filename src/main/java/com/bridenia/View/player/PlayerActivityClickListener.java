/*
 * Sends a view click to one of three PlayerActivity actions, chosen by the selector fixed at
 * construction: 0 toggles play, 1 retries the download, and any other value goes back. One
 * listener class can therefore serve several views.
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
                activity.play();
                break;
            case 1:
                activity.cache.attemptDownloadRetry(true);
                break;
            default:
                activity.onBackPressed();
                break;
        }
    }
}

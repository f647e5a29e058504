/*
 * A FollowToggle bound to one Media that picks one of three static PlayerScreenBinder toggles by
 * selector: 0 for follow state, 1 for following, and any other value for the follow flag. It
 * returns whatever Boolean that toggle gives back.
 */
package com.bridenia.View.player;

public final class MediaFollowToggle implements com.bridenia.View.player.PlayerScreenBinder.FollowToggle {
    public final int selector;
    public final com.bridenia.DataModel.ObjectModel.Media media;

    public MediaFollowToggle(int selector, com.bridenia.DataModel.ObjectModel.Media media) {
        this.selector = selector;
        this.media = media;
    }

    @Override
    public final java.lang.Boolean toggle() {
        switch (selector) {
            case 0:
                return com.bridenia.View.player.PlayerScreenBinder.toggleFollowState(media);
            case 1:
                return com.bridenia.View.player.PlayerScreenBinder.toggleFollowing(media);
            default:
                return com.bridenia.View.player.PlayerScreenBinder.toggleFollowFlag(media);
        }
    }
}

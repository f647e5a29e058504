/*
 * A FollowToggle bound to one Media that picks one of three static PlayerScreenBinder toggles by
 * selector: 0 for the category, 1 for the speaker, and any other value for the occasion. It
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
                return com.bridenia.View.player.PlayerScreenBinder.followCategory(media);
            case 1:
                return com.bridenia.View.player.PlayerScreenBinder.followSpeaker(media);
            default:
                return com.bridenia.View.player.PlayerScreenBinder.followOccasion(media);
        }
    }
}

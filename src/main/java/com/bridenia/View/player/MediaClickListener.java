/*
 * Handles image clicks in two modes, set by the constructor used. The binder constructor sets
 * selector 0, and clicks open that binder's cover dialog. The media constructor sets selector
 * 1, and clicks toggle the like of the Media. target holds either object and is cast
 * according to selector.
 */
package com.bridenia.View.player;

public final class MediaClickListener implements android.view.View.OnClickListener {
    public final int selector;
    public final android.widget.ImageView imageView;
    public final Object target;

    /**
     * Selector 1 means target must be a Media.
     */
    public MediaClickListener(android.widget.ImageView imageView, com.bridenia.DataModel.ObjectModel.Media media) {
        this.selector = 1;
        this.imageView = imageView;
        this.target = media;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (selector) {
            case 0:
                ((PlayerScreenBinder) target).showCoverDialog(imageView, v);
                break;
            default:
                PlayerScreenBinder.updateLikeIcon(imageView, (com.bridenia.DataModel.ObjectModel.Media) target, v);
                break;
        }
    }

    /**
     * Selector 0 means target must be a PlayerScreenBinder.
     */
    public MediaClickListener(PlayerScreenBinder binder, android.widget.ImageView imageView) {
        this.selector = 0;
        this.target = binder;
        this.imageView = imageView;
    }
}

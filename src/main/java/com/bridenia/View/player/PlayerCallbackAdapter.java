/*
 * Adapts one target object to two callback interfaces. Item clicks pass it on as a
 * PlayerScreenBinder, and metadata load results pass it on as a PlayerMetadataBinder. A target
 * only works with the callback whose type matches it, and any other call fails its cast.
 */
package com.bridenia.View.player;

public final class PlayerCallbackAdapter implements com.bridenia.Api.ApiService.OnInfoProcessed, com.bridenia.View.misc.OnItemClickListener.OnItemClickCallback {
    public final Object target;

    public PlayerCallbackAdapter(Object target) {
        this.target = target;
    }

    @Override
    public void onItemClicked(android.view.View view, int position, int code) {
        ((com.bridenia.View.player.PlayerScreenBinder) target).gotoAlbumPlayer(view, position, code);}
    @Override
    public void onLoad(boolean succeeded) {
        ((com.bridenia.View.player.PlayerMetadataBinder) target).applyResetAndRebind(succeeded);}
}

/*
 * Sends a click to one of five PlayerScreenBinder handlers, chosen by the selector set at
 * construction: 0 is the button, 1 is the control, 2 is the overlay and 3 is the action. Any other
 * value goes to the view handler.
 */
package com.bridenia.View.player;

public final class PlayerScreenClickListener implements android.view.View.OnClickListener {
    public final int selector;
    public final PlayerScreenBinder binder;

    public PlayerScreenClickListener(PlayerScreenBinder binder, int selector) {
        this.selector = selector;
        this.binder = binder;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (selector) {
            case 0:
                PlayerScreenBinder.onScreenButtonClick(binder, v);
                break;
            case 1:
                PlayerScreenBinder.onScreenControlClick(binder, v);
                break;
            case 2:
                PlayerScreenBinder.onScreenOverlayClick(binder, v);
                break;
            case 3:
                PlayerScreenBinder.onScreenActionClick(binder, v);
                break;
            // Values above 3 and negative values end up here.
            default:
                PlayerScreenBinder.onScreenViewClick(binder, v);
                break;
        }
    }
}

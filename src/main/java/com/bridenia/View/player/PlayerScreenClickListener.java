/*
 * Sends a click to one of five PlayerScreenBinder handlers, chosen by the selector set at
 * construction: 0 adjusts audio, 1 opens settings, 2 closes the FABs and 3 toggles them. Any other
 * value toggles the sheet.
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
                binder.openAdjustAudio(v);
                break;
            case 1:
                binder.openSettings(v);
                break;
            case 2:
                binder.closeFabAction(v);
                break;
            case 3:
                binder.toggleFabAction(v);
                break;
            // Values above 3 and negative values end up here.
            default:
                binder.toggleSheet(v);
                break;
        }
    }
}

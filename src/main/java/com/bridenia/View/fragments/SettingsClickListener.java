/*
 * One click-listener class serves all entries of SettingsFragment. Each instance is built with a
 * kind, and a click calls the matching handler of the fragment with the clicked view.
 */
package com.bridenia.View.fragments;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsClickListener(SettingsFragment settingsFragment, int i) {
        this.kind = i;
        this.fragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        // 0 opens login or profile, 1 the sales plan, 2 settings, 3 the inbox, 4 send comment, 5
        // Telegram, 6 WhatsApp and 7 the app intro. 8 and any value not listed, negative ones
        // included, fall through to about us, so an entry given a wrong kind opens that page
        // rather than failing.
        switch (this.kind) {
            case 0:
                this.fragment.handleLoginOrProfileClick(view);
                return;
            case 1:
                this.fragment.handleSalesPlanClick(view);
                return;
            case 2:
                this.fragment.handleSettingsClick(view);
                return;
            case 3:
                this.fragment.handleInboxClick(view);
                return;
            case 4:
                this.fragment.handleSendCommentClick(view);
                return;
            case 5:
                this.fragment.handleTelegramClick(view);
                return;
            case 6:
                this.fragment.handleWhatsAppClick(view);
                return;
            case 7:
                this.fragment.handleAppIntroClick(view);
                return;
            default:
                this.fragment.handleAboutUsClick(view);
                return;
        }
    }
}

/*
 * One click-listener class serves all entries of SettingsFragment. Each instance is built with a
 * kind, and a click calls the matching static opener with the fragment and the clicked view.
 */
package com.bridenia.View.fragments;

import android.view.View;

public final /* synthetic */ class SettingsClickListener implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ SettingsFragment fragment;

    public /* synthetic */ SettingsClickListener(SettingsFragment settingsFragment, int i) {
        this.kind = i;
        this.fragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls openLoginOrProfile, 1 openSalesPlan, 2 openSettings, 3 openInbox, 4
        // openSendComment, 5 openTelegram, 6 openWhatsApp and 7 openAppIntro. 8 and any value not
        // listed, negative ones included, fall through to openAboutUs, so an entry given a wrong
        // kind opens that page rather than failing.
        switch (this.kind) {
            case 0:
                SettingsFragment.openLoginOrProfile(this.fragment, view);
                return;
            case 1:
                SettingsFragment.openSalesPlan(this.fragment, view);
                return;
            case 2:
                SettingsFragment.openSettings(this.fragment, view);
                return;
            case 3:
                SettingsFragment.openInbox(this.fragment, view);
                return;
            case 4:
                SettingsFragment.openSendComment(this.fragment, view);
                return;
            case 5:
                SettingsFragment.openTelegram(this.fragment, view);
                return;
            case 6:
                SettingsFragment.openWhatsApp(this.fragment, view);
                return;
            case 7:
                SettingsFragment.openAppIntro(this.fragment, view);
                return;
            default:
                SettingsFragment.openAboutUs(this.fragment, view);
                return;
        }
    }
}

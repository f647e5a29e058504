/*
 * Forwards a click, together with the text fixed at construction, to AboutUsActivity. Kind 0 goes
 * to onOpenTelegramClick and any other kind to onOpenLinkClick, so each instance serves exactly
 * one link.
 */
package com.bridenia.View.activities;

import android.view.View;

public final class AboutUsLinkClickListener implements View.OnClickListener {
    public final AboutUsActivity activity;
    public final int kind;
    public final String text;

    public AboutUsLinkClickListener(AboutUsActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.onOpenTelegramClick(text, view);
                return;
            default:
                activity.onOpenLinkClick(text, view);
                return;
        }
    }
}

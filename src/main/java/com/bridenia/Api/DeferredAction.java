/*
 * Runnable that carries a target object and a boolean and, when run, passes both to one of three
 * static callbacks chosen by kind; the target must be of the class that kind expects, or the cast
 * fails.
 */
package com.bridenia.Api;

import com.bridenia.View.activities.ClearCacheActivity;
import com.bridenia.View.activities.SettingsActivity;

public final class DeferredAction implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int kind;

    public DeferredAction(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = enabled;
    }

    @Override
    public final void run() {
        // Kind 0 goes to BaseInfoParser, 1 to ClearCacheActivity, and any other value to
        // SettingsActivity.
        switch (this.kind) {
            case 0:
                BaseInfoParser.deliverLoadResult((BaseInfoParser) this.target, this.flag);
                break;
            case 1:
                ((ClearCacheActivity) this.target).showDeleteResult(this.flag);
                break;
            default:
                ((SettingsActivity) this.target).notifyPathChanged(this.flag);
                break;
        }
    }
}

/*
 * Runnable that calls one of two static AdvancedSearchFragment methods for the fragment it holds;
 * kind picks which one.
 */
package com.bridenia.View.fragments;

public final class AdvancedSearchTask implements Runnable {
    public final int kind;
    public final AdvancedSearchFragment fragment;

    public AdvancedSearchTask(AdvancedSearchFragment advancedSearchFragment, int i) {
        this.kind = i;
        this.fragment = advancedSearchFragment;
    }

    @Override
    public final void run() {
        // kind 0 runs onFilterShown; every other value, not only 1, runs refreshTabs.
        switch (this.kind) {
            case 0:
                AdvancedSearchFragment.onFilterShown(this.fragment);
                return;
            default:
                AdvancedSearchFragment.refreshTabs(this.fragment);
                return;
        }
    }
}

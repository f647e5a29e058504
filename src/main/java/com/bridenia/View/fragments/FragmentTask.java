/*
 * Runnable that carries a fragment and a payload, with kind deciding how both are cast and which
 * static method runs. 0 applies a HomeFragment.HomeLoadResult to a HomeFragment, 1 hands a
 * Runnable to AdvancedSearchFragment.runOnUiThread2, and any other value passes a View to
 * onSetupFilterClick.
 */
package com.bridenia.View.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentTask implements Runnable {
    public final int kind;
    public final Fragment fragment;
    public final Object data;

    public FragmentTask(Fragment fragment, Object data, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public final void run() {
        // The casts are checked only here at run time, so a fragment or payload that does not
        // match its kind throws ClassCastException when run is called.
        switch (this.kind) {
            case 0:
                ((HomeFragment) this.fragment).onHomeDataLoaded((HomeFragment.HomeLoadResult) this.data);
                return;
            case 1:
                AdvancedSearchFragment.runOnUiThread2((AdvancedSearchFragment) this.fragment, (Runnable) this.data);
                return;
            default:
                AdvancedSearchFragment.onSetupFilterClick((AdvancedSearchFragment) this.fragment, (View) this.data);
                return;
        }
    }
}

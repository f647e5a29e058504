/*
 * One click-listener class serves three buttons of AdvancedSearchFragment. The kind fixed at
 * construction decides which static handler a click reaches, and the clicked view is passed along
 * with the fragment.
 */
package com.bridenia.View.fragments;

import android.view.View;

public final class AdvancedSearchClickListener implements View.OnClickListener {
    public final int kind;
    public final AdvancedSearchFragment fragment;

    public AdvancedSearchClickListener(AdvancedSearchFragment advancedSearchFragment, int i) {
        this.kind = i;
        this.fragment = advancedSearchFragment;
    }

    @Override
    public final void onClick(View view) {
        // 0 goes to onToggleSheetClick and 1 to onApplyFilterClick; every other value goes to
        // onClearFilterClick, so an unexpected kind acts like the clear button.
        switch (this.kind) {
            case 0:
                AdvancedSearchFragment.onToggleSheetClick(this.fragment, view);
                return;
            case 1:
                AdvancedSearchFragment.onApplyFilterClick(this.fragment, view);
                return;
            default:
                AdvancedSearchFragment.onClearFilterClick(this.fragment, view);
                return;
        }
    }
}

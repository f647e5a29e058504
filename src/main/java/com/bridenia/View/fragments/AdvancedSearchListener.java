/*
 * Forwards two callbacks to static methods of AdvancedSearchFragment, passing the held fragment
 * first. a(tab, i) goes to configureTabTitle, and l(view, e0_2) goes to onApplyWindowInsets, whose
 * return value it passes back unchanged.
 */
package com.bridenia.View.fragments;

import P.E0_2;
import P.x_2;

import android.view.View;

public final /* synthetic */ class AdvancedSearchListener implements W1.n_2, x_2 {
    public final  AdvancedSearchFragment fragment;

    public /* synthetic */ AdvancedSearchListener(AdvancedSearchFragment advancedSearchFragment) {
        this.fragment = advancedSearchFragment;
    }

    @Override
    public final void a(W1.h tab, int i) {
        AdvancedSearchFragment.configureTabTitle(this.fragment, tab, i);
    }

    @Override
    public final E0_2 l(View view, E0_2 e0_2) {
        return AdvancedSearchFragment.onApplyWindowInsets(this.fragment, view, e0_2);
    }
}

/*
 * Forwards two callbacks to static methods of AdvancedSearchFragment, passing the held fragment
 * first. onConfigureTab(tab, i) goes to configureTabTitle, and onApplyWindowInsets(view, insets)
 * goes to the fragment's onApplyWindowInsets, whose
 * return value it passes back unchanged.
 */
package com.bridenia.View.fragments;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class AdvancedSearchListener implements TabLayoutMediator.TabConfigurationStrategy, OnApplyWindowInsetsListener {
    public final  AdvancedSearchFragment fragment;

    public AdvancedSearchListener(AdvancedSearchFragment advancedSearchFragment) {
        this.fragment = advancedSearchFragment;
    }

    @Override
    public final void onConfigureTab(@NonNull TabLayout.Tab tab, int i) {
        AdvancedSearchFragment.configureTabTitle(this.fragment, tab, i);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
        return AdvancedSearchFragment.onApplyWindowInsets(this.fragment, view, insets);
    }
}

/*
 * Shows one tab of filter labels as a staggered grid of selectable buttons and reports selection
 * changes to the enclosing AdvancedSearchFragment. On view creation and every resume it pulls this
 * tab's labels and persisted selection from that fragment and pushes them into FilterItemAdapter.
 * A selection set before the adapter exists waits in pendingSelection and is applied when the
 * adapter is built. Clicks arrive through handleLabelClick, tell the search fragment this tab's
 * index and current selection, then reach the optional external callback. The column count is
 * recomputed from the widest label whenever labels change.
 */
package com.bridenia.View.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.update.GraphicUtils;

import com.google.android.material.button.MaterialButton;
import com.bridenia.R;
import com.bridenia.View.adapter.FilterItemAdapter;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.ArrayList;

public class FilterTabFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Replaced rather than changed in place; updateLabels swaps the reference.
     */
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * Survives adapter creation and is reapplied after every label update, so selection is not
     * lost when labels change.
     */
    private ArrayList<String> pendingSelection = new ArrayList<>();
    private int tabIndex;
    FilterItemAdapter filterItemAdapter;

    private static final String ARG_TAB_INDEX = "tabIndex";

    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    /**
     * Each label's width is measured with the template button's text paint, plus its left and
     * right padding and 40dp, and the widest sets the column width, which never falls below 96dp.
     * Example: if dpToPx(96) is 288 and the widest button measures 400 px on a 1080 px screen,
     * floor(1080 / 400) gives 2 columns. The result is kept between 1 and 4.
     */
    private int calculateColumnCount(View layoutView, ArrayList<String> itemLabels) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // The layout passed in must contain a btn_label_item view to measure with.
        MaterialButton btnTemplate = layoutView.findViewById(R.id.btn_label_item);

        Paint textPaint = btnTemplate.getPaint();
        float minItemWidth = GraphicUtils.dpToPx(96);

        if (itemLabels != null) {
            for (String label : itemLabels) {
                if (label == null || label.isEmpty())
                    continue;
                float buttonWidth =
                        textPaint.measureText(label)
                                + btnTemplate.getPaddingLeft()
                                + btnTemplate.getPaddingRight()
                                + GraphicUtils.dpToPx(40);
                if (buttonWidth > minItemWidth) {
                    minItemWidth = buttonWidth;
                }
            }
        }
        // Math.max keeps one column even when a single label is wider than the screen.
        int span = Math.max(1, (int) Math.floor(screenWidth / minItemWidth));
        span = Math.min(span, 4);
        return span;
    }

    public static void handleLabelClick(FilterTabFragment fragment, View view, int track, int poz) {
        fragment.onLabelClick(view, track, poz);
    }

    /**
     * track is unused; the callback receives the selected count in place of an item id, with poz
     * as the third argument.
     */
    private void onLabelClick(View view, int track, int poz) {
        AdvancedSearchFragment fragment = findAdvancedSearchFragment();
        if (fragment != null) {
            fragment.onFilterTabSelectionChanged(
                    tabIndex,
                    filterItemAdapter.getSelectedLabels());
        }

        OnItemClickListener.OnItemClickCallback callback = onItemClickCallback;
        if (callback != null) {
            callback.onItemClicked(view, filterItemAdapter.getSelectedCount(), poz);
        }
    }

    /**
     * Depth-first search that returns the first match in fragment order, descending only into
     * fragments that are added; returns null for a null manager or no match.
     */
    private AdvancedSearchFragment findAdvancedSearchFragment(FragmentManager fm) {
        if (fm == null) return null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof AdvancedSearchFragment) return (AdvancedSearchFragment) f;
            if (f != null && f.isAdded()) {
                AdvancedSearchFragment nested = findAdvancedSearchFragment(f.getChildFragmentManager());
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * The parent fragment is checked first; otherwise the whole fragment tree of the activity is
     * searched. Returns null when the fragment is not attached to an activity.
     */
    private AdvancedSearchFragment findAdvancedSearchFragment() {
        if (getParentFragment() instanceof AdvancedSearchFragment) {
            return (AdvancedSearchFragment) getParentFragment();
        }
        if (getActivity() == null) return null;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        return findAdvancedSearchFragment(fm);
    }

    /**
     * Runs before refreshLabels in onCreateView, so the first grid is sized from whatever labels
     * the field holds, possibly none. An adapter that already exists is reused with the current
     * labels.
     */
    private void loadLayout(View view) {
        recyclerView = view.findViewById(R.id.filter_tab_recycler_view);

        int spanCount = calculateColumnCount(view, labels);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);

        if (filterItemAdapter == null) {
            filterItemAdapter = new FilterItemAdapter(getContext(), labels, this::onLabelClick);
            filterItemAdapter.setSelectedLabels(pendingSelection);
        } else {
            filterItemAdapter.updateLabels(labels);
            filterItemAdapter.setSelectedLabels(pendingSelection);
        }
        recyclerView.setAdapter(filterItemAdapter);
        filterItemAdapter.notifyDataSetChanged();
    }

    /**
     * The tab index goes into the arguments bundle so a recreated fragment reads it back in
     * onCreate.
     */
    public static FilterTabFragment newInstance(int _tabIndex) {
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_INDEX, _tabIndex);
        FilterTabFragment fragment = new FilterTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to 0 when the argument is absent.
            tabIndex = getArguments().getInt(ARG_TAB_INDEX, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_tab_fragment, container, false);
        loadLayout(view);
        refreshLabels();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls labels and selection again on every resume, so changes made in the search fragment
        // while this tab was away show up.
        refreshLabels();
    }

    /**
     * Does nothing when no AdvancedSearchFragment is found. Labels are updated before the
     * persisted selection is restored, so the selection lands on the new label set.
     */
    public void refreshLabels() {
        AdvancedSearchFragment fragment = findAdvancedSearchFragment();
        if (fragment != null) {
            ArrayList<String> freshLabels = fragment.getFilterLabelsForTab(tabIndex);
            updateLabels(freshLabels);
            ArrayList<String> persistedSel = fragment.getPersistedSelectedLabels(tabIndex);
            restoreSelection(persistedSel);
        }
    }

    public void restoreSelection(ArrayList<String> selectedLabels) {
        // Copies the caller's list so later changes to it do not alter the pending selection; null
        // becomes empty.
        pendingSelection = selectedLabels != null ? new ArrayList<>(selectedLabels) : new ArrayList<>();
        if (filterItemAdapter != null) filterItemAdapter.setSelectedLabels(pendingSelection);
    }

    public void setOnClickCallback(OnItemClickListener.OnItemClickCallback callback) {
        onItemClickCallback = callback;
    }

    public void updateLabels(ArrayList<String> newLabels) {
        // Null becomes an empty list; a non-null list is kept by reference, not copied.
        labels = newLabels != null ? newLabels : new ArrayList<>();
        if (filterItemAdapter != null) {
            filterItemAdapter.updateLabels(labels);
            filterItemAdapter.setSelectedLabels(pendingSelection); // preserve selection
            filterItemAdapter.notifyDataSetChanged();
        }
        // Resizing needs the view's template button. Before onCreateView only the field changes,
        // and loadLayout sizes the grid later.
        if (recyclerView != null && getView() != null) {
            int newSpanCount = calculateColumnCount(getView(), labels);
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) lm).setSpanCount(newSpanCount);
            }
            // Forces a layout pass so the new span count is applied.
            recyclerView.requestLayout();
        }
    }
}

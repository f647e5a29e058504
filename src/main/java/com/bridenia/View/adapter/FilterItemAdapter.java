/*
 * Shows a list of text labels as toggle buttons and keeps the labels picked, in the order they
 * were picked, reporting each change to an OnItemClickCallback. A tap adds or removes the label
 * and restyles its button at once. setSelectedLabels and updateLabels keep the selection limited
 * to labels in the current list. Clearing can report to the callback with a null view, which lets
 * a listener tell it apart from a single toggle.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.MyViewHolder> {

    private List<String> labels;
    private Context context;
    /**
     * Label texts, not positions, so a selection can be kept when the label list is replaced.
     */
    private ArrayList<String> selectedLabels;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        MaterialButton button;

        public MyViewHolder(View view) {
            super(view);
            button = (MaterialButton) view.findViewById(R.id.label);
        }
    }


    public FilterItemAdapter(Context context, List<String> labels, OnItemClickListener.OnItemClickCallback callback) {
        this.context = context;
        this.labels = labels;
        this.onItemClickCallback = callback;
        selectedLabels = new ArrayList<>();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Selected buttons get bold text, the check icon and the brighter tint; others get normal
     * text, the dash icon and the darker tint.
     */
    private void setButtonStyle(MaterialButton btn, boolean isSelected) {
        if (isSelected) {
            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);

            btn.setIcon(context.getResources().getDrawable(R.drawable.check_icon));

            // update color of button
            btn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#00E5FF")));
        }
        else {
            btn.setTypeface(Typeface.create(btn.getTypeface(), Typeface.NORMAL));

            btn.setIcon(context.getResources().getDrawable(R.drawable.dash_icon));

            // update color of button
            btn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#006064")));
        }
    }

    /**
     * Clears and always reports the change through the callback.
     */
    public void clearSelection() {
        clearSelection(true);
    }

    @Override
    public int getItemCount() {
        return labels == null ? 0 : labels.size();
    }

    public int getSelectedCount() {
        return selectedLabels.size();
    }

    /**
     * Returns the adapter's own list, so a caller's changes to it change the selection.
     */
    public ArrayList<String> getSelectedLabels() {
        return selectedLabels;
    }

    /**
     * Keeps only labels that are in the current list, without duplicates; e.g. ["a", "x", "a"]
     * with labels ["a", "b"] leaves ["a"].
     */
    public void setSelectedLabels(List<String> labels) {
        selectedLabels = new ArrayList<>();
        if (labels != null) {
            for (String l: labels) {
                if (l != null && this.labels != null && this.labels.contains(l) && !selectedLabels.contains(l)) {
                    selectedLabels.add(l);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateLabels(List<String> labels) {
        // A null list becomes empty, so getItemCount and the filtering below never see null.
        this.labels = labels != null ? labels : new ArrayList<>();

        if (!selectedLabels.isEmpty() && this.labels != null) {
            // update selections
            ArrayList<String> newSelections = new ArrayList<>();
            // Drops selections whose label is no longer in the new list, keeping the order of the
            // rest.
            for (String l : selectedLabels) {
                if (this.labels.contains(l)) {
                    newSelections.add(l);
                }
            }

            selectedLabels = newSelections;
        }
    }

    public void clearSelection(boolean runCallBack) {
        selectedLabels.clear();
        notifyDataSetChanged();

        if (runCallBack) {
            if (onItemClickCallback != null) {
                // The callback gets a null view with 0 and 1, unlike a button tap, which passes
                // the button, its position and 0.
                onItemClickCallback.onItemClicked( null, 0, 1);
            }
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        String lbl_txt = labels.get(position);
        holder.button.setText(lbl_txt);

        // set for each button
        setButtonStyle(holder.button, selectedLabels.contains(lbl_txt));

        // set click
        holder.button.setOnClickListener(c -> {
            // bind or unbind label
            if (!selectedLabels.contains(lbl_txt)) {
                selectedLabels.add(lbl_txt);
            } else {
                selectedLabels.remove(lbl_txt);
            }

            // set style
            setButtonStyle(holder.button, selectedLabels.contains(lbl_txt));

            if (onItemClickCallback != null) {
                onItemClickCallback.onItemClicked(holder.button, position, 0);
            }
        });

        // to prevent recycling of each button we should set this property
        holder.setIsRecyclable(false);

    }
}

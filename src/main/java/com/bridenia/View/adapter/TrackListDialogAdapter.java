/*
 * Lists track titles in a dialog, puts a check mark on titles found in the selected list, and
 * reports taps to the callback as select or deselect requests together with the row position. Both
 * lists belong to the caller: the adapter only reads selectedTracks, and addItem appends to
 * userTrackList directly. After either list changes, the caller has to notify the adapter so that
 * rows are rebound and their check marks and click values refresh.
 */
package com.bridenia.View.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.List;

public class TrackListDialogAdapter extends RecyclerView.Adapter<TrackListDialogAdapter.TrackListDialogViewHolder> {

    private List<String> userTrackList;
    private List<String> selectedTracks;
    private Context context;
    private Typeface faceFont;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    public TrackListDialogAdapter(Context context, List<String> userTrackList, List<String> selectedTracks, Typeface faceFont, OnItemClickListener.OnItemClickCallback onItemClickCallback) {

        this.context = context;
        this.faceFont = faceFont;
        this.userTrackList = userTrackList;
        this.selectedTracks = selectedTracks;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public TrackListDialogViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        @SuppressLint("InflateParams") final View itemView = LayoutInflater.from(context)
                .inflate(R.layout.track_list_dialog_item, parent, false);

        return new TrackListDialogViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrackListDialogViewHolder holder, int position) {

        String title = userTrackList.get(position);
        // Matching uses String equality, so two rows with the same title are either both checked
        // or both unchecked.
        boolean selected = selectedTracks.contains(title);

        holder.title.setText(title);
        // The click listener below reads this visibility, so its value is fixed at bind time. A
        // row must be rebound after its selection changes, or the next tap sends the same value
        // again.
        holder.checked.setVisibility(selected ? View.VISIBLE : View.GONE);

        // A null font leaves the layout's typeface in place.
        if (faceFont != null)
            holder.title.setTypeface(faceFont);

        // The first argument tells whether the click selects (1) or deselects (0) the track
        holder.container.setOnClickListener(
                new OnItemClickListener(holder.checked.getVisibility() != View.VISIBLE ? 1 : 0, position, onItemClickCallback)
        );
    }

    @Override
    public int getItemCount() {

        return userTrackList.size();
    }

    public void addItem(String trackTitle) {

        // Appends to the caller's list without notifying the adapter. getItemCount sees the new
        // title at once, but the caller must signal the insertion before the new row is drawn.
        userTrackList.add(trackTitle);
    }

    public class TrackListDialogViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private View container;
        private ImageView checked;

        public TrackListDialogViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_list_dialog_item_title);
            container = itemView.findViewById(R.id.track_list_dialog_item_container);
            checked = itemView.findViewById(R.id.track_list_dialog_item_checked);
        }
    }
}

/*
 * Displays a list of update-log strings in a RecyclerView. Entries that start with "title:" appear
 * as a heading with the prefix removed. Every other entry appears as a description row with a
 * check image. The optional typeface is applied to both text views on every bind.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.R;

import java.util.List;

public class UpdateLogDialogAdapter extends RecyclerView.Adapter<UpdateLogDialogAdapter.UpdateLogDialogViewHolder> {
    /**
     * The caller's list is stored as is, not copied, so later changes to it show up only after the
     * adapter is notified.
     */
    private List<String> updateLogList;
    private Context context;
    private Typeface faceFont;

    public class UpdateLogDialogViewHolder extends RecyclerView.ViewHolder {
        private TextView title, desc;
        private ImageView checkImg;

        public UpdateLogDialogViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            desc = itemView.findViewById(R.id.desc);
            checkImg = itemView.findViewById(R.id.checkImg);
        }
    }

    public UpdateLogDialogAdapter(Context context, List<String> list, Typeface faceFont) {
        this.context = context;
        this.faceFont = faceFont;
        this.updateLogList = list;
    }


    @Override
    public UpdateLogDialogAdapter.UpdateLogDialogViewHolder onCreateViewHolder(ViewGroup parent, int position) {

        View v = LayoutInflater.from(context).inflate(R.layout.item_dialog_update_log,parent,false);

        UpdateLogDialogViewHolder vh = new UpdateLogDialogViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(UpdateLogDialogAdapter.UpdateLogDialogViewHolder holder, int position) {

        String text = updateLogList.get(position);
        // The prefix is six characters long, so substring(6) removes exactly that prefix; for
        // example "title:New player" becomes "New player".
        if (text.startsWith("title:")){
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(text.substring(6));
            holder.checkImg.setVisibility(View.GONE);
            holder.desc.setVisibility(View.GONE);
        } else {
            // This branch never hides title; it relies on getItemViewType keeping each holder
            // bound to a single position.
            holder.desc.setText(updateLogList.get(position));
            holder.desc.setVisibility(View.VISIBLE);
            holder.checkImg.setVisibility(View.VISIBLE);
        }



        // When faceFont is null, both views keep the typeface from the layout.
        if (faceFont != null){
            holder.title.setTypeface(faceFont);
            holder.desc.setTypeface(faceFont);
        }
    }

    @Override
    public int getItemCount() {
        return updateLogList.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID equals the position, so an item's ID changes whenever rows before it are inserted
        // or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is never reused for a different
        // position and the visibility set during a bind stays correct.
        return position;
    }
}

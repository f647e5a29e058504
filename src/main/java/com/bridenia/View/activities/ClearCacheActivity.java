/*
 * Lists cached media files in a RecyclerView through FileCacheAdapter, and lets the user play one,
 * delete one, or select several and delete them in bulk. The header label has two states. While a
 * selection is active it shows a "selected/total" count. Otherwise it shows the file count and the
 * total cache size. Deleting a single file runs on a worker thread and posts its result back to
 * the UI thread, while bulk deletion runs on the UI thread from the confirmation dialog.
 * hideSelection also clears the adapter's selection, so every path that ends selection mode goes
 * through it.
 */
package com.bridenia.View.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import app.update.AppUtil;
import app.update.DigitNormalizer;
import app.update.MediaUtil;

import com.bridenia.R;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.View.adapter.FileCacheAdapter;
import com.bridenia.View.misc.OnItemClickListener;

public class ClearCacheActivity extends BaseActivity {
    private ImageView delAllImg, selAllImg, selCancelImg;
    private TextView headerLbl, selAllLbl, selCancelLbl, delAllLbl;
    private RecyclerView recyclerView;
    private FileCacheAdapter mAdapter;

    private OnItemClickListener.OnItemClickCallback onItemClickCallback = this::onItemClickHandler;

    // Runs on a worker thread; the result is shown on the UI thread.
    void removeFileAndShowResult(int cachePathId, int MessageFileId) {
        // RemoveFile's result decides whether the list is redrawn. Views may only be touched on
        // the UI thread, so the notify and the toast are handed to runOnUiThread rather than run
        // here.
        boolean res = mAdapter.RemoveFile(cachePathId, MessageFileId);
        runOnUiThread(() -> showDeleteResult(res));
    }

    public void showDeleteResult(boolean res) {
        // On success the list is redrawn and selection mode ends, which recomputes the header's
        // count and size. On failure nothing changes and only a longer toast is shown.
        if (res) {
            mAdapter.notifyDataSetChanged();
            hideSelection();
            Toast.makeText(ClearCacheActivity.this, "فایل با موفقیت حذف شد", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ClearCacheActivity.this, "حذف ممکن نشد. پخش را متوقف کنید و دوباره تلاش کنید", Toast.LENGTH_LONG).show();
        }
    }

    public void onItemClickHandler(View v, int cachePathId, int MessageFileId) {
        // Clicks are routed by the suffix of the tapped view's resource name, so one callback
        // serves both the row's delete icon and the whole card. Any other view is ignored.
        String viewName = AppUtil.getViewResourceName(v);
        if (viewName.endsWith("del_img")) {
            // Each tap on a delete icon starts its own named thread, so two quick taps start two
            // separate deletions.
            Runnable runnable = () -> removeFileAndShowResult(cachePathId, MessageFileId);
            Thread th = new Thread(runnable, "clear-cache-delete");
            th.start();
        } else if (viewName.endsWith("card_file_info_item")) {
            // While any item is selected, tapping a card only refreshes the selection header and
            // never opens the player.
            if (mAdapter.getSelectionCount() > 0) {
                showSelection();
                return;
            }
            hideSelection();
            // A cachePathId of zero or less opens nothing.
            if (cachePathId > 0) {
                MediaUtil.gotoPlayerActivity(ClearCacheActivity.this, cachePathId, -1);
            }
        }
    }

    void onSelectAllImageClick(View v) {
        selectAll();
    }

    void onSelectAllLabelClick(View v) {
        selectAll();
    }

    void onCancelImageClick(View v) {
        hideSelection();
    }

    void onCancelLabelClick(View v) {
        hideSelection();
    }

    void onDeleteLabelClick(View v) {
        deleteAll();
    }

    void onDeleteImageClick(View v) {
        deleteAll();
    }

    /**
     * Marks every item and then shows the count header, for example "12/12" for twelve files.
     */
    private void selectAll() {
        mAdapter.selectAll();
        showSelection();
    }

    private void showSelection() {
        selAllLbl.setVisibility(View.VISIBLE);
        selCancelLbl.setVisibility(View.VISIBLE);
        selAllImg.setVisibility(View.VISIBLE);
        selCancelImg.setVisibility(View.VISIBLE);
        // With 3 of 10 files selected, "3/10" is built and then passed through DigitNormalizer
        // before being shown.
        String msg = DigitNormalizer.normalize(mAdapter.getSelectionCount() + "/" + mAdapter.getItemCount());
        headerLbl.setText(  msg  );
    }

    private void hideSelection() {
        // Clearing the adapter's selection here is what actually leaves selection mode. The header
        // then switches to the normalized item count plus the formatted total cache size.
        mAdapter.clearSelection();
        selAllLbl.setVisibility(View.GONE);
        selCancelLbl.setVisibility(View.GONE);
        selAllImg.setVisibility(View.GONE);
        selCancelImg.setVisibility(View.GONE);
        String msg = DigitNormalizer.normalize(String.valueOf(mAdapter.getItemCount()))
                + "  فایل با فضای اشغال شده " +
                MediaUtil.formatFileSize(mAdapter.getTotalCacheSize());
        headerLbl.setText(msg);
    }

    public void deleteAll() {

        // With an empty list no dialog is shown at all.
        if (mAdapter.getItemCount() == 0)
            return;
        // Both no selection and a full selection count as "delete all". For example, 5 of 5
        // selected takes the RemoveAll path, while 2 of 5 takes RemoveSelected.
        boolean deleteAllClick = mAdapter.getSelectionCount() == 0 || mAdapter.getSelectionCount() == mAdapter.getItemCount();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setTitle(deleteAllClick ? "حذف همه فایل\u200cها" : "حذف موارد انتخابی");
        builder.setMessage(deleteAllClick ?
                "آیا مایل هستید تمام فایلهای ذخیره شده در حافظه حذف شوند؟"
                : DigitNormalizer.normalize("آیا مایل هستید که " + mAdapter.getSelectionCount() + " فایل انتخاب شده حذف شوند؟"));
        // Nothing is removed until the positive button is pressed, and the removal then runs on
        // the UI thread.
        builder.setPositiveButton("بله", (dialog, which) -> {
            if (deleteAllClick) {
                mAdapter.RemoveAll();
                // Besides the adapter's own removal, the row views are cleared from the
                // RecyclerView directly.
                recyclerView.removeAllViews();
            } else {
                mAdapter.RemoveSelected();
            }
            mAdapter.notifyDataSetChanged();
            // Resets the header so it shows the new count and size after the removal.
            hideSelection();
        });
        builder.setNegativeButton("خیر", null);
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("پاکسازی حافظه");
        }
        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.clear_cache_layout);
        ActionLogRO.AddOpenPageLog(6, "پاکسازی حافظه");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is created before the header views are looked up, and hideSelection at the
        // end needs both.
        mAdapter = new FileCacheAdapter(this
                , onItemClickCallback);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        headerLbl = (TextView) findViewById(R.id.header_lbl);
        selAllLbl = (TextView) findViewById(R.id.sel_all_lbl);
        selCancelLbl = (TextView) findViewById(R.id.sel_cancel_lbl);
        selAllImg = (ImageView) findViewById(R.id.sel_all_img);
        selCancelImg = (ImageView) findViewById(R.id.sel_cancel_img);
        delAllLbl = (TextView) findViewById(R.id.del_all_lbl);
        delAllImg = (ImageView) findViewById(R.id.del_all_img);

        selAllImg.setOnClickListener(this::onSelectAllImageClick);
        selAllLbl.setOnClickListener(this::onSelectAllLabelClick);
        selCancelImg.setOnClickListener(this::onCancelImageClick);
        selCancelLbl.setOnClickListener(this::onCancelLabelClick);
        delAllLbl.setOnClickListener(this::onDeleteLabelClick);
        delAllImg.setOnClickListener(this::onDeleteImageClick);
        TextView marquee = (TextView) findViewById(R.id.del_info_lbl);
        marquee.setHorizontallyScrolling(true);
        // A TextView animates a marquee only while it is selected, so selecting it here lets the
        // info label scroll.
        marquee.setSelected(true);
        // Starts the screen with the selection controls hidden and the size summary in the header.
        hideSelection();
    }
}

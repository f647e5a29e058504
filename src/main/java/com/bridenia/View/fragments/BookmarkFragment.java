/*
 * Shows album, folder and media sections in a vertical list backed by BookmarkAdapter and routes
 * taps to album-list, folder, album, folder or player screens. BookmarkFragmentListener instances
 * serve as click, swipe-refresh and fetch callbacks and re-enter through the static handle
 * methods, which forward to private handlers. A swipe starts a base-info fetch and reloads the
 * adapter. The adapter is also reloaded whenever the fragment becomes visible again. The context
 * field is set in onCreateView and must exist before loadLayout runs.
 */
package com.bridenia.View.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.update.AppUtil;
import app.update.MediaUtil;
import app.update.PaddingInsetsListener;
import androidx.core.view.ViewCompat;

import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.View.activities.AlbumListActivity;
import com.bridenia.View.adapter.BookmarkAdapter;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.List;

public class BookmarkFragment extends Fragment {
    private BookmarkAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context context;
    
    /**
     * Created when the fragment is constructed, before any view exists; it only holds this
     * fragment.
     */
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback = new BookmarkFragmentListener(this);
    
    public static void handleDataRefreshed(BookmarkFragment fragment, boolean success) {
        fragment.onDataRefreshed(success);
    }
    public static void handleRefreshRequest(BookmarkFragment fragment) {
        fragment.onRefreshRequest();
    }
    
    /**
     * The spinner is stopped straight away rather than when the fetch finishes.
     */
    private void onRefreshRequest(){
        refreshData();
        mSwipeRefreshLayout.setRefreshing(false);
    }
    
    public static void handleItemClick(BookmarkFragment fragment, View view, int track, int position) {
        fragment.onItemClick(view, track, position);
    }
    /**
     * Routing depends on the suffix of the clicked view's resource name (the ids the adapters
     * attach their listeners to), so renaming those layout ids changes behaviour. On album "show
     * more", track 0 opens an album list and track 1 a folder list for that position. On media
     * "show more" or card taps, position 0 opens the album screen and 1 the folder screen, with
     * track passed as the id. Media cards pass both values to the player.
     */
    private void onItemClick(View view, int track, int position) {
        String res = AppUtil.getViewResourceName(view);
        if (res.endsWith("album_layout_show_more")) {
            if (track == 0) {
                Intent intent = new Intent(getActivity(), AlbumListActivity.class);
                intent.putExtra("title", mAdapter.getAlbumLabel(position));
                intent.putExtra("albums", mAdapter.getAlbumIds(position));
                startActivity(intent);
            } else if (track == 1) {
                Object obj = mAdapter.getAlbumObject(position);
                // Only a non-empty list whose first element is a Folder opens the folder list;
                // later elements are not checked before the cast.
                if (obj instanceof List<?> list) {
                    if (list.size() > 0 && list.get(0) instanceof Folder) {
                        MediaUtil.openFolderList(getActivity(), (List<Folder>) list, mAdapter.getAlbumLabel(position));
                    }
                }
            }
        } else if (res.endsWith("media_layout_show_more") || res.endsWith("/container") || res.endsWith("/albumContainer")) {
            if (position == 0) {
                MediaUtil.gotoAlbumActivity(getActivity(), track);
            } else if(position == 1) {
                MediaUtil.gotoFolderActivity(getActivity(), track, false);
            }
        } else if (res.endsWith("/mediaContainer")) {
            MediaUtil.gotoPlayerActivity(getActivity(), track, position);
        }
    }
    /**
     * The flag is ignored; the adapter is reloaded whatever the outcome.
     */
    private void onDataRefreshed(boolean update) {
        mAdapter.loadBaseObjects();
        mAdapter.notifyDataSetChanged();
    }
    private void loadLayout(View view) {
        RecyclerView mRecyclerView = view.findViewById(R.id.recycler_frag);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context.getApplicationContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        if(mRecyclerView.getLayoutManager() != null) {
            mRecyclerView.getLayoutManager().setItemPrefetchEnabled(false);
        }

        mAdapter= new BookmarkAdapter(context, onItemClickCallback);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.loadBaseObjects();
        mAdapter.notifyDataSetChanged();

        mSwipeRefreshLayout = view.findViewById(R.id.recycler_frag_swipe_layout);
        SwipeRefreshLayout mSwipeRefreshLayout = this.mSwipeRefreshLayout;
        // The listener captures the left, top and right padding as they are before any insets are
        // applied.
        ViewCompat.setOnApplyWindowInsetsListener(mSwipeRefreshLayout, new PaddingInsetsListener(mSwipeRefreshLayout.getPaddingLeft(), mSwipeRefreshLayout.getPaddingTop(), mSwipeRefreshLayout.getPaddingRight()));
        ViewCompat.requestApplyInsets(mSwipeRefreshLayout);

        this.mSwipeRefreshLayout.setOnRefreshListener(new BookmarkFragmentListener(this));
    }
    public static BookmarkFragment newInstance(){
        return new BookmarkFragment();
    }
    
    private void refreshData() {
        // The adapter is reloaded right after the fetch is started, so the list does not wait for
        // the fetch to report back.
        MediaUtil.fetchBaseInfo(getActivity(), new BaseInfoParser(new BookmarkFragmentListener(this), context));
        mAdapter.loadBaseObjects();
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        this.context = view.getContext();
        this.loadLayout(view);
        // Records a page-open action through ActionLogRO every time the view is created.
        ActionLogRO.AddOpenPageLog(3, "\u0639\u0644\u0627\u0642\u0645\u0646\u062f\u06cc");
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show and hide transactions do not re-run onCreateView, so the list is reloaded here when
        // the fragment becomes visible; the null check covers a change before the view was built.
        if (!hidden) {
            if (this.mAdapter != null) {
                this.mAdapter.loadBaseObjects();
                this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

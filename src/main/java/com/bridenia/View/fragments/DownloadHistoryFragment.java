/*
 * Lists the user's download history from the server in a RecyclerView beneath three bold column
 * labels. loadLayout turns the refresh spinner on and calls refresh, which asks ApiService for the
 * stored user's history. The response returns through DownloadHistoryFragmentListener to
 * handleHistoryResponse, which builds DownloadItem rows and a new adapter and then stops the
 * spinner. Swipe-to-refresh runs the same path.
 */
package com.bridenia.View.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.DownloadItem;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;
import com.bridenia.View.adapter.DownloadHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHistoryFragment extends Fragment {

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView recyclerView;

    public static DownloadHistoryFragment newInstance() {
        return new DownloadHistoryFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frament_download_history, container, false);
        loadLayout(view);
        return view;
    }
    public void loadLayout(View view) {
        recyclerView = view.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final TextView labelDate = view.findViewById(R.id.dh_label_date);
        final TextView labelTitle = view.findViewById(R.id.dh_label_title);
        final TextView labelCat = view.findViewById(R.id.dh_label_cat);
        // Keeps each label's current typeface family and only adds bold.
        labelDate.setTypeface(labelDate.getTypeface(), Typeface.BOLD);
        labelTitle.setTypeface(labelTitle.getTypeface(), Typeface.BOLD);
        labelCat.setTypeface(labelCat.getTypeface(), Typeface.BOLD);
        mSwipeRefreshLayout = view.findViewById(R.id.summary_view_swipe_layout);
        // Turned on before the first request; processHistory turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new DownloadHistoryFragmentListener(this));
        refresh();
    }
    /**
     * When getUserClient returns null no request is made and the spinner is stopped.
     */
    public void refresh() {
        UserClient user = UserClient.getUserClient(getContext());
        if (user != null) {
            final ApiService service = new ApiService(getContext());
            service.getUserDownloadHistory(new DownloadHistoryFragmentListener(this), user.getPhoneNumber(), 0L);
        } else if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    private void processHistory(boolean success, JSONObject resp) {
        if (success) {
            try {
                // Rows come from the "ua" array. An empty array leaves any previous adapter in
                // place, and a parse error is logged without replacing it.
                JSONArray dataList = resp.getJSONArray("ua");
                if (dataList.length() > 0) {
                    // Filled in response order, so on-screen row i is element i of the array.
                    DownloadItem[] items = new DownloadItem[dataList.length()];
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject db = dataList.getJSONObject(i);
                        DownloadItem item = new DownloadItem(db);
                        items[i] = item;
                    }
                    // Each successful non-empty response replaces the previous adapter with a new
                    // one.
                    RecyclerView.Adapter mAdapter = new DownloadHistoryAdapter(getContext(), items);
                    recyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }catch (Exception e) {
                Log.e("ActionLog", "loadUserActionsFromServer: ", e);
            }
        }
        // Runs for failure, empty data and exceptions alike, so the spinner stops once a response
        // has been handled.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A false status skips parsing and only stops the spinner.
     */
    public static void handleHistoryResponse(DownloadHistoryFragment fragment, boolean status, JSONObject subDatabnm) {
        fragment.processHistory(status, subDatabnm);
    }
}

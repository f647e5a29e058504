/*
 * Shows the sold-plan history of the user returned by UserClient.getUserClient in a list.
 * onCreateView inflates the layout, and loadLayout sets up the RecyclerView, bold header labels
 * and swipe-to-refresh, then fires the first request through refresh. refresh asks ApiService for
 * the user's sold plans with a SoldPlansHistoryListener as callback; that listener routes the JSON
 * reply through onRefreshResponse to handleRefreshResponse, which builds a new adapter. The same
 * listener type is registered for swipe-to-refresh, so a pull repeats the request. The spinner is
 * turned on before the first request and turned off at the end of handleRefreshResponse.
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
import com.bridenia.DataModel.ObjectModel.SoldPlanItem;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;
import com.bridenia.View.adapter.SoldPlansHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoldPlansHistoryFragment extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public SoldPlansHistoryFragment() {
        // Required empty public constructor
    }

    public static SoldPlansHistoryFragment newInstance() {
        return new SoldPlansHistoryFragment();
    }

    public void loadLayout(View view) {

        recyclerView = view.findViewById(R.id.rv_spc_list);

        RecyclerView.LayoutManager linearLayout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        TextView tvDate = view.findViewById(R.id.tv_spc_date);
        TextView tvCount = view.findViewById(R.id.tv_spc_count);
        TextView tvCredit = view.findViewById(R.id.tv_spc_credit);

        tvDate.setTypeface(tvDate.getTypeface(), Typeface.BOLD);
        tvCount.setTypeface(tvCount.getTypeface(), Typeface.BOLD);
        tvCredit.setTypeface(tvCredit.getTypeface(), Typeface.BOLD);

        mSwipeRefreshLayout = view.findViewById(R.id.srl_ProfileActionLog);
        // Starts the spinner because refresh below sends a request straight away;
        // handleRefreshResponse turns it off once a reply is handled.
        mSwipeRefreshLayout.setRefreshing(true);
        // A pull calls the listener's onRefresh(), which calls refresh again.
        mSwipeRefreshLayout.setOnRefreshListener(new SoldPlansHistoryListener(this));

        refresh();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sold_plans_history, container, false);
        loadLayout(view);
        return view;

    }

    public void refresh() {
        UserClient user = UserClient.getUserClient(getContext());
        if (user != null) {
            ApiService apiService = new ApiService(getContext());
            // Hands over a new listener that receives the reply in onReceived and passes it to
            // onRefreshResponse.
            apiService.getUserSoldPlan(new SoldPlansHistoryListener(this), user.getPhoneNumber(), 0L);
        } else if (mSwipeRefreshLayout != null) {
            // No user is signed in, so no reply will come to stop the spinner.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Static entry point that lets SoldPlansHistoryListener reach the private handler for a given
     * fragment.
     */
    public static void onRefreshResponse(SoldPlansHistoryFragment fragment, boolean success, JSONObject response) {
        fragment.handleRefreshResponse(success, response);
    }

    private void handleRefreshResponse(boolean success, JSONObject response) {
        // On failure the list is left untouched and only the spinner is stopped below.
        if (success) {
            try {
                JSONArray spArray = response.getJSONArray("sp");
                // An empty "sp" array keeps the previous adapter, if there is one, instead of
                // clearing the list.
                if (spArray.length() > 0) {
                    // Each element of "sp" becomes the SoldPlanItem at the same index, so three
                    // JSON objects give a three-item array.
                    SoldPlanItem[] spcItems = new SoldPlanItem[spArray.length()];
                    SoldPlanItem spcItem;
                    for (int i = 0; i < spArray.length(); i++) {
                        JSONObject spc = spArray.getJSONObject(i);
                        spcItem = new SoldPlanItem(spc);
                        spcItems[i] = spcItem;
                    }
                    // Each successful non-empty load replaces the old adapter with a new one.
                    SoldPlansHistoryAdapter spcAdapter = new SoldPlansHistoryAdapter(getContext(), spcItems);
                    recyclerView.setAdapter(spcAdapter);
                    spcAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                // A missing "sp" key, a non-object element or a failing SoldPlanItem constructor
                // ends here; the error is logged and the list stays as it was.
                Log.e("ActionLog", "loadUserActionsFromServer: ", ex);
            }
        }
        // Reached on success, on failure and after a parse error alike, so the spinner stops once
        // any reply is handled.
        mSwipeRefreshLayout.setRefreshing(false);
    }
}

/*
 * Shows the messages stored in Realm, newest first, in a swipe-to-refresh list. Tapping a message
 * that passes Message.checkMessage opens a MessageFragment in the mainFragment container.
 * refreshData is the single reload path, called from loadLayout, from a swipe, after a message is
 * opened, and on every onResume. Each MessageRO is turned into a Message before the Realm instance
 * is closed, so the adapter holds those Message objects.
 */
package com.bridenia.View.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.update.AppUtil;

import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.View.adapter.MessageAdapter;
import com.bridenia.View.fragments.MessageFragment;
import com.bridenia.View.misc.OnItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class InboxMessageActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "FragContainer";
    private static final String TAG = "InboxMessageActivity";
    private MessageAdapter mAdapter;
    private RecyclerView recyclerView;
    private TextView emptyInbox;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private OnItemClickListener.OnItemClickCallback onItemClickCallback = this::onMessageItemClick;

    void onRefreshLayout() {
        // The reload is synchronous, so the refresh spinner is stopped as soon as it returns.
        refreshData();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    void onMessageItemClick(View v, int position, int adapterIndex) {
        String viewName = AppUtil.getViewResourceName(v);
        if (viewName.endsWith("message_item_container")) {
            // An index outside the current list is ignored, which guards against a row that is out
            // of date after a reload.
            if (adapterIndex < 0 || adapterIndex >= mAdapter.getItemCount())
                return;
            Message mInbox = mAdapter.messages.get(adapterIndex);
            // Messages that fail checkMessage open nothing and do not trigger a reload.
            if (Message.checkMessage(mInbox)) {
                MessageFragment mMessageFragment = MessageFragment.newInstance(mInbox);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.replace(R.id.mainFragment, mMessageFragment, FRAGMENT_TAG);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // The list is reloaded right after the fragment transaction is set up.
                refreshData();
            }
        }
    }

    private void loadLayout() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_inbox);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(InboxMessageActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if( lm!=null)
            lm.setItemPrefetchEnabled(false);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this::onRefreshLayout);

        emptyInbox = (TextView) findViewById(R.id.empty_inbox);
        // The first load happens here, once the list and placeholder views exist.
        refreshData();
    }

    private void refreshData() {
        // Returns quietly until loadLayout has found both views.
        if (emptyInbox==null || recyclerView==null)
            return;
        // try-with-resources closes the Realm at the end of the block, after every result has been
        // converted to a Message.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<MessageRO> results = realm.where(MessageRO.class)
                    .sort("date", Sort.DESCENDING)
                    .findAll();
            ArrayList<Message> messages = new ArrayList<Message>();
            for (MessageRO m : results) {
                messages.add(m.getMessageObject());
            }
            // The empty placeholder is hidden when there are messages and shown when the list is
            // empty.
            emptyInbox.setVisibility(messages.size() > 0 ? View.GONE : View.VISIBLE);
            // The first call creates the adapter, and later calls swap in the new list.
            if (mAdapter == null)
                mAdapter = new MessageAdapter(InboxMessageActivity.this, messages, onItemClickCallback);
            else {
                mAdapter.messages = messages;
                mAdapter.notifyItemRangeChanged(0, messages.size());
            }
            if (recyclerView != null) {
                // The adapter is set again on every refresh and then fully redrawn.
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // Any failure is logged and reported, and the list keeps its previous contents.
            Log.e(TAG, "refreshData: ", ex);
            AppUtil.reportException(ex);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // The unread count is read once when the screen is created, so the title does not
            // change when the screen resumes.
            int cnt = Message.getUnreadMessageCount();
            actionBar.setTitle("صندوق پیام" + ((cnt == 0) ? "" : " (" + cnt + " پیام خوانده نشده)"));
        }
        setContentView(R.layout.inbox_message_layout);
        loadLayout();
        ActionLogRO.AddOpenPageLog(7, "صندوق پیام");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slide-right exit animation is applied only when the activity is finishing, not on
        // every pause.
        if (isFinishing()) {
            this.overridePendingTransition(R.anim.anim_bottom_sheet_slide_right, R.anim.anim_bottom_sheet_slide_right_out);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so changes made elsewhere appear.
        refreshData();
    }

}

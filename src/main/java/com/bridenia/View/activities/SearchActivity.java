/*
 * Shows a search result album as a vertical list and records the searched query, and provides the
 * static pieces behind the search suggestion list. AddSearchItemToHistoryLog keeps a capped JSON
 * list of recent queries in shared preferences, oldest first. getSearchItems merges the best
 * prefix matches from MainActivity.searchEngine's index with that history, newest first. getCursor
 * turns the merged list into one cursor row per item, and SearchAdapter binds those rows by
 * position, so the cursor and the list passed to the adapter must come from the same list.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.DigitNormalizer;
import app.update.MediaSearchIndex;
import app.update.SearchHit;
import app.update.SortType;

import com.google.gson.Gson;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.TargetType;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.View.adapter.MediaInfoListAdapter;
import com.bridenia.View.misc.TrackClickListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;

public class SearchActivity extends BaseActivity {
    private static final String TAG = "SearchActivity";
    /**
     * Caps both the stored history length and how many history entries getSearchItems appends.
     */
    public static final int MaxSearchHistoryQueueSize = 5;
    /**
     * Number of prefix-matched index keys asked for from takeTopEntries in getSearchItems.
     */
    public static final int MaxSearchResultOfHeadMatch = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A non-empty title is treated as the query: it is logged and moved to the end (newest
            // slot) of the history.
            String query = getIntent().getStringExtra("title");
            if (query != null && query.length() > 0) {
                actionBar.setTitle("نتایج جستجو برای '" + query + "'");
                ActionLogRO.AddLogToDB(new ActionLog(TargetType.Search, ActionType.UserData, query, -1));
                AddSearchItemToHistoryLog(this, query, true);
            } else
                actionBar.setTitle("نتایج جستجو");
        }

        // The layout must be set before findViewById below; an early return after this leaves an
        // empty screen rather than a crash.
        setContentView(R.layout.activity_filtered_media);

        // Without an album extra no adapter is attached.
        Album resultMedia = (Album) getIntent().getSerializableExtra("album");
        if (resultMedia == null)
            return;

        com.bridenia.View.adapter.MediaInfoListAdapter adapter = new MediaInfoListAdapter(this, resultMedia, new TrackClickListener(this), SortType.None);
        RecyclerView recyclerView = findViewById(R.id.rvSearchResult);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Animate activity transition to close this activity
        if (isFinishing()) {
            overridePendingTransition(R.anim.medium_delay_animation, R.anim.exit_to_right);
        }
    }

    /**
     * History is stored oldest first. With moveToBottom true an existing query is moved to the end
     * and a new one appended, then the oldest is dropped past five; e.g. [a,b,c,d,e] plus "c"
     * gives [a,b,d,e,c], plus "f" gives [b,c,d,e,f]. With moveToBottom false a query is inserted
     * at the front only if it is absent and the list is not full; otherwise nothing is written.
     */
    public static void AddSearchItemToHistoryLog(Context context, String searchQuery, boolean moveToBottom) {
        if (context == null || searchQuery == null || searchQuery.length() == 0)
            return;
        int preKey = AppConfig.value;
        SharedPreferences sp = context.getSharedPreferences(SEARCH_HISTORY_QUERY_PREF, Context.MODE_PRIVATE);
        ArrayList<String> searchHistory = new ArrayList<>();
        int index = -1;
        try {
            // If parsing fails partway, the entries read so far are kept and the write at the end
            // replaces the stored value with them.
            JSONArray ar = new JSONArray(sp.getString("searchHistory", "[]"));
            for (int i = 0; i < ar.length(); i++) {
                searchHistory.add(ar.getString(i));
                // On duplicate stored entries index ends at the last match, so only that copy is
                // moved.
                if (searchQuery.equals(ar.getString(i)))
                    index = i;
            }
        } catch (Exception ex) {
            Log.e(TAG, "AddSearchItemToHistoryLog: ", ex);
            AppUtil.reportException(ex);
        }
        // Entered when the query exists, or when a front insert is refused because the list is
        // full; only moveToBottom true reaches the move.
        if (index >= 0 || (!moveToBottom && searchHistory.size() >= MaxSearchHistoryQueueSize)) {
            if (moveToBottom) {
                searchHistory.remove(index);
                searchHistory.add(searchQuery);
            } else
                return;
        } else {
            if (moveToBottom)
                searchHistory.add(searchQuery);
            else
                searchHistory.add(0, searchQuery);
        }
        // At most one entry is added per call, so removing one oldest entry restores the cap when
        // the stored list was within it.
        if (searchHistory.size() > MaxSearchHistoryQueueSize)
            searchHistory.remove(0);

        SharedPreferences.Editor editor = sp.edit();
        // Gson writes the String array as a JSON array, the same form JSONArray reads back above.
        editor.putString("searchHistory", new Gson().toJson(searchHistory.toArray()));
        editor.apply();
    }

    /**
     * CursorAdapter needs an _ID column; row i gets id i. MatrixCursor.addRow copies the values,
     * so one temp array is refilled for every row. A null list gives an empty cursor.
     */
    public static MatrixCursor getCursor(List<String> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        String[] columns = {BaseColumns._ID,
                "search_item"};
        Object[] temp = new Object[]{0, "default"};

        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < items.size(); i++) {
            temp[0] = i;
            temp[1] = items.get(i);
            cursor.addRow(temp);
        }
        return cursor;
    }

    private static final String SEARCH_HISTORY_QUERY_PREF = "com.bridenia_preferences";

    /**
     * Returns the suggestion list and, as the entry's value, how many of its leading items are
     * index matches rather than history.
     */
    public static Map.Entry<List<String>, Integer> getSearchItems(Context context, String query) {
        MediaSearchIndex searchEngine = MainActivity.searchEngine;
        HashMap<String, Double> mapResult = new HashMap<>();

        // Keys starting with the normalized query, scored by the sum of their hits
        if (query != null && query.length() > 0) {
            try {
                String normalized = DigitNormalizer.normalize(query.toLowerCase());
                HashMap<String, List<SearchHit>> index = searchEngine.index;
                for (String key : index.keySet()) {
                    // The normalized query is a plain-text prefix; any exception here is caught
                    // below, keeping the keys scored before it.
                    if (key.startsWith(normalized)) {
                        // A key's score is the sum of its hits, e.g. hits of 0.5 and 1.5 score
                        // 2.0; a key mapped to null scores 0.
                        double score = 0.0;
                        if (index.get(key) != null) {
                            List<SearchHit> hits = index.get(key);
                            Objects.requireNonNull(hits);
                            for (SearchHit hit : hits)
                                score += hit.score;
                        }
                        mapResult.put(key, score);
                    }
                }
            } catch (Exception ex) {
                Log.e("UtilSearch", "getKeyStartWith: ", ex);
                AppUtil.reportException(ex);
            }
        }

        // ---------- Top results ----------
        Map<String, Double> topResult = AppUtil.takeTopEntries(mapResult, SearchActivity.MaxSearchResultOfHeadMatch);
        // The count taken here, after trimming to the top entries, decides which rows show the
        // result icon.
        List<String> resultSet = new ArrayList<>(topResult.keySet());
        int topResultCount = resultSet.size();

        try {
            int preKey = AppConfig.value;
            SharedPreferences sp = context.getSharedPreferences(SEARCH_HISTORY_QUERY_PREF, Context.MODE_PRIVATE);
            JSONArray ar = new JSONArray(sp.getString("searchHistory", "[]"));

            // Reads history from its end so newest queries come first, skipping ones already
            // listed; e.g. results [cat] and history [dog,cat,cow] give [cat,cow,dog] with count
            // 1.
            for (int i = 0; i < Math.min(SearchActivity.MaxSearchHistoryQueueSize, ar.length()); i++) {
                String item = ar.getString(ar.length() - 1 - i);
                if (!resultSet.contains(item))
                    resultSet.add(item);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getCursor: ", ex);
            AppUtil.reportException(ex);
        }
        return new AbstractMap.SimpleEntry<>(resultSet, topResultCount);
    }

    /**
     * Takes its text from searchItems by cursor position, not from the cursor's columns, so the
     * list must match the cursor row for row.
     */
    public static class SearchAdapter extends CursorAdapter {
        private final List<String> searchItems;
        private final SearchView searchView;
        private final int searchResultCount;
        private ImageView img;
        private TextView text;

        public SearchAdapter(Context context, Cursor cursor, SearchView searchView,
                             List<String> searchItems, int searchResultCount) {
            super(context, cursor, false);
            this.searchItems = searchItems;
            this.searchResultCount = searchResultCount;
            this.searchView = searchView;
        }

        /**
         * Submitting with true triggers the SearchView's submit handling with the clicked text.
         */
        private void onItemClicked(View view, View source) {
            TextView txt = view.findViewById(R.id.tvItemSearch);
            searchView.setQuery(txt.getText(), true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            this.text = view.findViewById(R.id.tvItemSearch);
            this.img = view.findViewById(R.id.ivIcon);
            text.setText(searchItems.get(cursor.getPosition()));
            // Rows before searchResultCount get the result icon, later rows the clock; with a
            // count of 2, rows 0 and 1 are results.
            img.setImageResource(cursor.getPosition() < searchResultCount ? R.drawable.ic_search_result : R.drawable.ic_clock);
            // Set on every bind because a recycled view would otherwise keep a listener that still
            // points at it from an earlier row.
            view.setOnClickListener(v -> onItemClicked(view, v));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Falls back to LayoutInflater.from if the system service returns null.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.item_search_list, parent, false);
            this.text = view.findViewById(R.id.tvItemSearch);
            this.img = view.findViewById(R.id.ivIcon);
            return view;
        }
    }
}

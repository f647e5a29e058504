/*
 * The main screen: a bottom navigation over the home, bookmarks, filter and settings tabs, kept
 * as four fragments that are shown and hidden, a search box with suggestions above the home tab,
 * and the tap-target tour of the navigation and toolbar. Its API replies come through
 * MainInfoCallback and its deferred tasks through MainRunnable.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.GraphicUtils;
import app.update.IntroFiveTargetListener;
import app.update.IntroSequenceListener;
import app.update.IntroTenTargetListener;
import app.update.MediaSearchIndex;
import app.update.MediaUtil;
import app.update.TapTargetHelper;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.R;
import com.bridenia.View.fragments.AdvancedSearchFragment;
import com.bridenia.View.fragments.BookmarkFragment;
import com.bridenia.View.fragments.HomeFragment;
import com.bridenia.View.fragments.SettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Album id of the search results handed to SearchActivity.
     */
    private static final int SEARCH_RESULT_ALBUM_ID = 10000002;

    private static MainActivity instance;
    /**
     * Filled by BaseInfoParser after base info is stored; read by the search suggestions.
     */
    public static MediaSearchIndex searchEngine;

    /**
     * Implemented by a tab that handles the back key itself: true means it did not consume it.
     */
    public interface IOnBackPressed {
        boolean onBackPressed();
    }

    public Fragment activeFrag;
    private final Fragment[] fragments = new Fragment[4];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BottomNavigationView navigation;
    private SearchView searchView;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                openSearchResult(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                showSuggestions(newText);
                return true;
            }
        });

        // Fragments restored by the system after a process death are dropped, so the tabs are
        // always the four made here.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            transaction.remove(f);
        }
        transaction.commitNow();
        int shownTab = savedInstanceState != null ? savedInstanceState.getInt("shownTab", 0) : 0;
        createFragments(shownTab);
        searchView.setVisibility(shownTab == 0 ? View.VISIBLE : View.GONE);

        navigation = findViewById(R.id.bottom_navigation);
        navigation.setOnItemSelectedListener(new MainInfoCallback(this, 2));

        // A fresh screen has no tour showing, so a lock left by an interrupted tour is released.
        getPreferences().edit().putBoolean("lockViewIntroStatus", false).apply();
        handler.post(new MainRunnable(this, 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        GraphicUtils.setupToolbar(this, null);
        if (MediaUtil.isSignedUp(this) && AppUtil.isNetworkConnected(this)) {
            new ApiService(this).getUserCredit(new MainInfoCallback(this, 0));
        }
        // The tour waits until the tabs and the toolbar are laid out.
        handler.postDelayed(new MainRunnable(this, 0), 1000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == activeFrag) outState.putInt("shownTab", i);
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Adds new instances of the four tabs and shows the one at position shown.
     */
    private void createFragments(int shown) {
        fragments[0] = HomeFragment.newInstance();
        fragments[1] = BookmarkFragment.newInstance();
        fragments[2] = AdvancedSearchFragment.newInstance();
        fragments[3] = SettingsFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            transaction.add(R.id.main_container, fragments[i], "tab" + i);
            if (i != shown) {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commitNowAllowingStateLoss();
        activeFrag = fragments[shown];
    }

    private int indexOfItem(int itemId) {
        if (itemId == R.id.actionBookmarks) return 1;
        if (itemId == R.id.actionFilter) return 2;
        if (itemId == R.id.actionSettings) return 3;
        return 0;
    }

    /**
     * Shows the tab of the selected item; always selects it.
     */
    public static boolean handleNavigationItem(MainActivity activity, MenuItem item) {
        Fragment target = activity.fragments[activity.indexOfItem(item.getItemId())];
        if (target != activity.activeFrag) {
            activity.getSupportFragmentManager().beginTransaction()
                    .hide(activity.activeFrag)
                    .show(target)
                    .commitAllowingStateLoss();
            activity.activeFrag = target;
        }
        activity.searchView.setVisibility(target == activity.fragments[0] ? View.VISIBLE : View.GONE);
        // The toolbar's sort button depends on the active tab, so the toolbar is rebuilt.
        activity.handler.post(new MainRunnable(activity, 3));
        return true;
    }

    /**
     * Replaces the tabs with fresh instances that read the stored data again, keeping the tab
     * that is showing.
     */
    public void RefreshFragments(boolean reload) {
        if (reload) {
            int shown = 0;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                if (fragments[i] == activeFrag) shown = i;
                if (fragments[i] != null) transaction.remove(fragments[i]);
            }
            transaction.commitNowAllowingStateLoss();
            createFragments(shown);
        }
        GraphicUtils.setupToolbar(this, null);
    }

    /**
     * Called when the tour's overlays are gone: the toolbar is rebuilt for the current user.
     */
    public void restoreUiAfterHelp() {
        GraphicUtils.setupToolbar(this, null);
    }

    @Override
    public void onBackPressed() {
        if (activeFrag instanceof IOnBackPressed && !((IOnBackPressed) activeFrag).onBackPressed()) {
            return;
        }
        if (activeFrag != fragments[0]) {
            navigation.setSelectedItemId(R.id.actionHome);
            return;
        }
        super.onBackPressed();
    }

    private void showSuggestions(String query) {
        Map.Entry<List<String>, Integer> items = SearchActivity.getSearchItems(this, query);
        searchView.setSuggestionsAdapter(new SearchActivity.SearchAdapter(this,
                SearchActivity.getCursor(items.getKey()), searchView, items.getKey(), items.getValue()));
    }

    /**
     * Opens SearchActivity with the query as its title and the media that the index finds for it.
     */
    private void openSearchResult(String query) {
        Album result = new Album(SEARCH_RESULT_ALBUM_ID, query, null);
        if (searchEngine != null) {
            for (Object media : searchEngine.search(query)) {
                result.addMedia((Media) media);
            }
        }
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("title", query);
        intent.putExtra("album", result);
        startActivity(intent);
        handler.post(new MainRunnable(this, 2));
    }

    /**
     * The tap-target tour. Step 0 runs the whole sequence, which ends at step 1 for a guest or at
     * 10 for a signed-up user; a guest who signs up later sees the credit target (step 5) and then
     * the downloads target (step 10).
     */
    public static void runFirstTask(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences prefs = activity.getPreferences();
        if (prefs.getBoolean("lockViewIntroStatus", false)) return;
        int step = prefs.getInt("showViewIntroStatus", 0);
        boolean signedUp = MediaUtil.isSignedUp(activity);
        try {
            if (step == 0) {
                List<TapTarget> targets = new ArrayList<>();
                targets.add(TapTargetHelper.createTapTarget(activity, "navigation_bookmarks"));
                targets.add(TapTargetHelper.createTapTarget(activity, "navigation_filter"));
                targets.add(TapTargetHelper.createTapTarget(activity, "navigation_settings"));
                if (!signedUp) {
                    targets.add(TapTargetHelper.createTapTarget(activity, "toolbar_login"));
                } else {
                    if (AppConfig.subscriptionEnabled) {
                        targets.add(TapTargetHelper.createTapTarget(activity, "toolbar_credit_layout"));
                    }
                    targets.add(TapTargetHelper.createTapTarget(activity, "toolbar_downloads"));
                }
                prefs.edit().putBoolean("lockViewIntroStatus", true).apply();
                new TapTargetSequence(activity).targets(targets)
                        .listener(new IntroSequenceListener(activity)).start();
            } else if (signedUp && step == 1 && AppConfig.subscriptionEnabled) {
                prefs.edit().putBoolean("lockViewIntroStatus", true).apply();
                TapTargetView.showFor(activity, TapTargetHelper.createTapTarget(activity, "toolbar_credit_layout"),
                        new IntroFiveTargetListener(activity));
            } else if (signedUp && (step == 1 || step == 5)) {
                prefs.edit().putBoolean("lockViewIntroStatus", true).apply();
                TapTargetView.showFor(activity, TapTargetHelper.createTapTarget(activity, "toolbar_downloads"),
                        new IntroTenTargetListener(activity));
            }
        } catch (Exception ex) {
            Log.e(TAG, "runFirstTask: ", ex);
            AppUtil.reportException(ex);
            prefs.edit().putBoolean("lockViewIntroStatus", false).apply();
        }
    }

    /**
     * Sends this device's push token for the stored user.
     */
    public static void runSecondTask(MainActivity activity) {
        MyFirebaseMessagingService.SendFcmToken(activity, null, new MainInfoCallback(activity, 1));
    }

    public static void runThirdTask(MainActivity activity) {
        AppUtil.hideKeyboard(activity);
        activity.searchView.clearFocus();
    }

    public static void runFourthTask(MainActivity activity) {
        GraphicUtils.setupToolbar(activity, null);
    }

    /**
     * The credit reply: stored for the toolbar and the plan checks, then the toolbar is rebuilt.
     */
    public static void onFirstInfoReceived(MainActivity activity, boolean success, JSONObject result) {
        if (success && result != null && UserClient.saveUserCredits(activity, result)) {
            GraphicUtils.setupToolbar(activity, null);
        }
    }

    /**
     * The push-token reply.
     */
    public static void onSecondInfoReceived(MainActivity activity, boolean success, JSONObject result) {
        if (!success) {
            Log.w(TAG, "sendFcmToken failed: " + result);
        }
    }
}

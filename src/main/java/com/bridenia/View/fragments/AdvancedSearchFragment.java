/*
 * Builds a multi-facet media filter screen: a bottom sheet holds seven filter tabs in a
 * ViewPager2, and a RecyclerView above it shows the media that match. fetchData reads Realm once
 * on a shared single-thread executor and builds static maps from each filter label to media ids.
 * These maps are shared by all instances and reused while the media and speaker counts stay the
 * same. Each tab's selection is kept in selectedFiltersByTab, keyed by tab index, and mirrored
 * into the tab badges and the button-row color. Applying the filter intersects the selected ids
 * across tabs, fills albumResult, sorts it and rebuilds the list adapter.
 */
package com.bridenia.View.fragments;

import app.carousel.DispatchingRunnable;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.update.AppUtil;
import app.update.DateUtils;
import app.update.GraphicUtils;
import app.update.SortType;
import app.update.Sortable;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.CategoryRO;
import com.bridenia.DataModel.RealmDTO.ContentTypeRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.OccasionRO;
import com.bridenia.DataModel.RealmDTO.SpeakerRO;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.adapter.MediaInfoListAdapter;
import com.bridenia.View.misc.TrackClickListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tab index is the link between titles, selectedFiltersByTab and the static maps: 0 speakers, 1
 * occasions, 2 tags, 3 categories, 4 content types, 5 years, 6 albums, as used in
 * filterAlbumResult and getFilterLabelsForTab.
 */
public class AdvancedSearchFragment extends Fragment implements MainActivity.IOnBackPressed, Sortable {
    private static final String TAG = "AdvancedSearchFragment";
    /**
     * Static, so the last sort chosen carries over to later instances of this fragment and is
     * reused each time the filter is reapplied.
     */
    private static SortType sortType = SortType.Title;

    /**
     * Each filter map goes from a display label to the ids of the media under it. The maps are
     * replaced as a whole by fetchData and never changed in place afterwards.
     */
    static HashMap<String, List<Integer>> tags;
    static HashMap<String, List<Integer>> categories;
    static HashMap<String, List<Integer>> occasions;
    static HashMap<String, List<Integer>> contentTypes;
    static HashMap<String, List<Integer>> speakers;
    static HashMap<String, List<Integer>> years;
    static HashMap<String, List<Integer>> albums;
    /**
     * Media id to Media object for every media row. Its key set is the starting candidate list in
     * filterAlbumResult.
     */
    static HashMap<Integer, Media> media;
    private Album albumResult;
    private RecyclerView recyclerView;
    private BottomSheetBehavior sheetBehavior;
    private ConstraintLayout bottom_sheet;
    LinearLayout btnLayout;
    /**
     * Mirrors the sheet state as last reported to the sheet callback. toggleSheetState,
     * onBackPressed and the tab listener decide from it whether to expand or collapse.
     */
    boolean mIsCollapsed = false;
    /**
     * Tab captions. The array length sets the number of tabs, the pages, the adapter's
     * tabFragments slots and the selection lists.
     */
    private final String[] titles = new String[]{"سخنران", "مناسبت", "برچسب", "موضوع", "نوع محتوا", "سال", "آلبوم"};
    private ViewPager2 viewPager;
    private ViewPagerFragmentAdapter viewPagerAdapter;
    private TabLayout tabs;
    /**
     * Height in pixels that updateRecyclerViewBottomMargin reserves below the list when the sheet
     * is expanded; the peak height field below is used in any other state.
     */
    private int baseSheetHeightPx;
    private int basePeekHeightPx;
    /**
     * Extra bottom space added to the list margin. Both inset handlers set it to 0.
     */
    private int filterBottomInsetPx;
    /**
     * Guards setupFilterViewPager so the pager, adapter and tab listeners are built once per view.
     * onDestroyView resets it so a new view gets fresh ones.
     */
    private boolean filterTabsInitialized = false;
    /**
     * One list of selected labels per tab, filled in the constructor so every index from 0 to
     * titles.length - 1 exists from the start. Readers get copies through getSelectedLabels.
     */
    private final ArrayList<ArrayList<String>> selectedFiltersByTab = new ArrayList<>();
    /**
     * Serialises fetchData and invalidateFilterCache, so clearing the cache cannot interleave with
     * publishing a new set of maps.
     */
    private static final Object FETCH_LOCK = new Object();
    /**
     * Volatile because the executor thread sets it while the UI thread reads it in
     * isFilterCacheValid.
     */
    private static volatile boolean filterDataLoaded = false;
    /**
     * Media and speaker counts taken during the last fetch. The value -1 marks "no fetch yet" or
     * "invalidated", so isFilterCacheValid fails straight away.
     */
    private static long cachedMediaCount = -1;
    private static long cachedSpeakerCount = -1;

    /**
     * A single worker thread, so background fetches run one after another and never overlap, even
     * when several are queued.
     */
    private static final ExecutorService FETCH_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Seeds one empty selection list per title, so set/get by tab index never goes out of range.
     */
    public AdvancedSearchFragment() {
        for (int i = 0; i < titles.length; i++) {
            selectedFiltersByTab.add(new ArrayList<>());
        }
    }

    /**
     * Appends id only if not already present. The linear contains check keeps each id at most once
     * per label, even when a media row is reached twice.
     */
    private static void addMediaId(List<Integer> list, int id) {
        if (!list.contains(id)) {
            list.add(id);
        }
    }

    /**
     * Gives the sheet its base sizes and clears its bottom padding before any insets arrive. It
     * then registers the listener that routes later inset changes to applyBottomSheetInsets.
     */
    private void applyFilterBottomSheetInsets(@NonNull View parent) {
        // 350 dp for the expanded sheet and 50 dp for the peek, converted once here.
        // updateRecyclerViewBottomMargin then picks between them by sheet state.
        baseSheetHeightPx = GraphicUtils.dpToPx(350);
        basePeekHeightPx = GraphicUtils.dpToPx(50);
        filterBottomInsetPx = 0;

        if (sheetBehavior != null) {
            sheetBehavior.setPeekHeight(basePeekHeightPx);
        }

        if (bottom_sheet != null) {
            bottom_sheet.setPadding(bottom_sheet.getPaddingLeft(), bottom_sheet.getPaddingTop(), bottom_sheet.getPaddingRight(), 0);
        }
        if (sheetBehavior != null) {
            // Sets the list margin right away from the current sheet state, so it is correct
            // before the first inset pass.
            updateRecyclerViewBottomMargin(sheetBehavior.getState());
        }

        ViewCompat.setOnApplyWindowInsetsListener(parent, new AdvancedSearchListener(this));
        // Asks for an inset pass now, so the listener just installed runs at least once for this
        // view.
        ViewCompat.requestApplyInsets(parent);
    }

    /**
     * Fills out with each category's label and its media ids, in category order. Media with no
     * category go to the fallback bucket created first, so that key always exists, even if no
     * category rows exist.
     */
    private static void buildCategoryFilter(Realm realm, HashMap<String, List<Integer>> out) {
        out.put("نامشخص", new ArrayList<>());
        for (CategoryRO category : realm.where(CategoryRO.class).sort("order").findAll()) {
            // Two categories that give the same composite label share one bucket. addMediaId keeps
            // their ids free of duplicates.
            String label = getCategoryLabel(category);
            out.putIfAbsent(label, new ArrayList<>());
            for (MediaRO media : realm.where(MediaRO.class).equalTo("categoryRO.id", category.getId()).findAll()) {
                addMediaId(out.get(label), media.getId());
            }
        }
        // The isNull query catches media with no category link. These would otherwise appear under
        // no label and could never be picked by this tab.
        for (MediaRO media : realm.where(MediaRO.class).isNull("categoryRO").findAll()) {
            addMediaId(out.get("نامشخص"), media.getId());
        }
    }

    /**
     * Same shape as buildCategoryFilter, keyed by content type name. Types with a null or empty
     * name are skipped, so their media appear under no label in this tab.
     */
    private static void buildContentTypeFilter(Realm realm, HashMap<String, List<Integer>> out) {
        out.put("نامشخص", new ArrayList<>());
        for (ContentTypeRO contentType : realm.where(ContentTypeRO.class).findAll()) {
            String label = contentType.getContentTypeName();
            if (label == null || label.isEmpty()) {
                continue;
            }
            out.putIfAbsent(label, new ArrayList<>());
            for (MediaRO media : realm.where(MediaRO.class).equalTo("contentTypeRO.id", contentType.getId()).findAll()) {
                addMediaId(out.get(label), media.getId());
            }
        }
        for (MediaRO media : realm.where(MediaRO.class).isNull("contentTypeRO").findAll()) {
            addMediaId(out.get("نامشخص"), media.getId());
        }
    }

    /**
     * Same shape as the other builders, keyed by occasion title in the occasions' order field.
     * Untitled occasions are skipped, and media with no occasion go to the fallback bucket.
     */
    private static void buildOccasionFilter(Realm realm, HashMap<String, List<Integer>> out) {
        out.put("نامشخص", new ArrayList<>());
        for (OccasionRO occasion : realm.where(OccasionRO.class).sort("order").findAll()) {
            String label = occasion.getTitle();
            if (label == null || label.isEmpty()) {
                continue;
            }
            out.putIfAbsent(label, new ArrayList<>());
            for (MediaRO media : realm.where(MediaRO.class).equalTo("occasionRO.id", occasion.getId()).findAll()) {
                addMediaId(out.get(label), media.getId());
            }
        }
        for (MediaRO media : realm.where(MediaRO.class).isNull("occasionRO").findAll()) {
            addMediaId(out.get("نامشخص"), media.getId());
        }
    }

    /**
     * Same shape as the other builders, keyed by speaker name in order. Nameless speakers are
     * skipped, and media with no speaker link go to the fallback bucket.
     */
    private static void buildSpeakerFilter(Realm realm, HashMap<String, List<Integer>> out) {
        out.put("نامشخص", new ArrayList<>());
        for (SpeakerRO speaker : realm.where(SpeakerRO.class).sort("order").findAll()) {
            String label = speaker.getSpeakerName();
            if (label == null || label.isEmpty()) {
                continue;
            }
            out.putIfAbsent(label, new ArrayList<>());
            for (MediaRO media : realm.where(MediaRO.class).equalTo("speakerRO.id", speaker.getId()).findAll()) {
                addMediaId(out.get(label), media.getId());
            }
        }
        for (MediaRO media : realm.where(MediaRO.class).isNull("speakerRO").findAll()) {
            addMediaId(out.get("نامشخص"), media.getId());
        }
    }

    /**
     * Empties every tab's stored selection and every live tab list's own selection. Badges and the
     * button-row color are then redrawn to match the empty state.
     */
    private void clearAllFilterSelections() {
        for (int i = 0; i < selectedFiltersByTab.size(); i++) {
            selectedFiltersByTab.get(i).clear();
        }
        // tabFragments holds only pages made through createFragment, so tabs not yet created have
        // no adapter selection to clear.
        if (viewPagerAdapter != null && viewPagerAdapter.tabFragments != null) {
            for (FilterTabFragment fragment : viewPagerAdapter.tabFragments) {
                if (fragment != null && fragment.filterItemAdapter != null) {
                    fragment.filterItemAdapter.clearSelection(false);
                }
            }
        }
        restoreAllTabBadges();
        updateFilterButtonsHighlight();
    }

    /**
     * Runs onLoaded once filter data is ready. If the cached maps are still current, the task runs
     * at once on the calling thread. Otherwise it is sent to the fetch executor, so the Realm
     * reads happen off the caller's thread.
     */
    private void ensureFilterDataLoaded(Runnable onLoaded) {
        FragmentTask task = new FragmentTask(this, onLoaded, 1);
        if (isFilterCacheValid()) {
            task.run();
            return;
        }
        FETCH_EXECUTOR.execute(new DispatchingRunnable(task, 16));
    }

    public static void configureTabTitle(AdvancedSearchFragment fragment, TabLayout.Tab tab, int position) {
        fragment.applyTabTitle(tab, position);
    }

    /**
     * Rebuilds all filter maps in one pass under FETCH_LOCK. Everything is built into local maps
     * and assigned to the static fields only at the end, so a failed read leaves the earlier maps
     * and flag untouched.
     */
    public static void fetchData() {
        synchronized (FETCH_LOCK) {
            HashMap<String, List<Integer>> _speakers = new HashMap<>();
            HashMap<String, List<Integer>> _categories = new HashMap<>();
            HashMap<String, List<Integer>> _occasions = new HashMap<>();
            HashMap<String, List<Integer>> _contentTypes = new HashMap<>();
            HashMap<String, List<Integer>> _years = new HashMap<>();
            HashMap<String, List<Integer>> _tags = new HashMap<>();
            HashMap<String, List<Integer>> _albums = new HashMap<>();
            HashMap<Integer, Media> _media = new HashMap<>();

            try (Realm realm = Realm.getDefaultInstance()) {
                // These two counts are what isFilterCacheValid later compares against to decide
                // whether a refetch is needed.
                cachedMediaCount = realm.where(MediaRO.class).count();
                cachedSpeakerCount = realm.where(SpeakerRO.class).count();

                // Albums are read sorted by title. Two albums with the same title merge into one
                // label, with their ids de-duplicated.
                RealmResults<AlbumRO> albumsRO = realm.where(AlbumRO.class).sort("title", Sort.ASCENDING).findAll();
                for (AlbumRO albumRO : albumsRO) {
                    Album alb = albumRO.getAlbumObject();
                    String label = alb.getTitle();
                    if (!_albums.containsKey(label)) {
                        _albums.put(label, new ArrayList<>());
                    }
                    for (Media media : alb.getMediaList()) {
                        addMediaId(_albums.get(label), media.getId());
                    }
                }

                // Each builder fills its own local map. Their order does not matter, since they
                // share only the open Realm.
                buildSpeakerFilter(realm, _speakers);
                buildCategoryFilter(realm, _categories);
                buildOccasionFilter(realm, _occasions);
                buildContentTypeFilter(realm, _contentTypes);

                // One pass over all media, sorted by title, fills the id-to-Media map plus the
                // year and tag buckets. Title order here sets the insertion order of ids within
                // each year and tag list.
                RealmResults<MediaRO> realmResults = realm.where(MediaRO.class).sort("title", Sort.ASCENDING).findAll();
                for (MediaRO mRO : realmResults) {
                    int mediaId = mRO.getId();
                    Media m = mRO.getMediaObject();
                    _media.put(mediaId, m);

                    // The year label is the text before the first "/" of the Jalali date string. A
                    // missing date or a failed conversion leaves it empty, and the media then goes
                    // to the fallback year bucket.
                    String year = "";
                    Date d = mRO.getDate();
                    if (d != null) {
                        try {
                            year = DateUtils.toJalaliDate(d).split("/")[0];
                        } catch (Exception e) {
                            Log.e(TAG, "fetchData -> convert date to Jalali: ", e);
                            AppUtil.reportException(e);
                        }
                    }
                    if (year == null || year.isEmpty()) {
                        year = "نامشخص";
                    }
                    if (!_years.containsKey(year)) {
                        _years.put(year, new ArrayList<>());
                    }
                    // Years and tags use plain add, not addMediaId. A media is reached once in
                    // this loop, so its id goes once into its year bucket.
                    _years.get(year).add(mediaId);

                    // Media with a null or empty tag list go into a single no-tag bucket, so they
                    // stay selectable from the tag tab.
                    if (mRO.getTags() == null || mRO.getTags().isEmpty()) {
                        if (!_tags.containsKey("بدون تگ")) {
                            _tags.put("بدون تگ", new ArrayList<>());
                        }
                        _tags.get("بدون تگ").add(mediaId);
                    } else {
                        // A media with several tags is listed under each tag. A tag repeated
                        // within one media's list adds its id once per repeat.
                        for (String t : mRO.getTags()) {
                            if (!_tags.containsKey(t)) {
                                _tags.put(t, new ArrayList<>());
                            }
                            _tags.get(t).add(mediaId);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "fetchData: ", e);
                AppUtil.reportException(e);
                // Returning here skips the assignments below, so readers keep the previous maps
                // and filterDataLoaded keeps its old value.
                return;
            }
            speakers = _speakers;
            categories = _categories;
            occasions = _occasions;
            contentTypes = _contentTypes;
            years = _years;
            tags = _tags;
            albums = _albums;
            media = _media;
            // Set last, after all maps are assigned, so a reader that sees true also sees the
            // complete new maps.
            filterDataLoaded = true;
        }
    }

    /**
     * Fire-and-forget refetch on the shared executor. Because the executor is single-threaded, it
     * queues behind any fetch already running.
     */
    public static void fetchDataAsync() {
        FETCH_EXECUTOR.execute(new BackgroundTask(0));
    }

    /**
     * Builds albumResult from the current selections, then sorts and shows it. Within a tab, the
     * selected labels are combined as a union. Across tabs, each step keeps only ids still in the
     * running list, so tabs combine as an intersection. Any exception is logged and reported, and
     * the list keeps its previous adapter.
     */
    private void filterAlbumResult() {
        try {
            albumResult = new Album(10000001, "نتایج فیلتر سخنرانی", null);
            // Before the pager exists there are no tabs, so every media id is shown unfiltered in
            // the else branch.
            if (viewPagerAdapter != null && viewPagerAdapter.tabFragments != null) {
                ArrayList<Integer> filteredMediaIds = new ArrayList<>(media.keySet());
                // The order of the tabs does not change which ids survive. It only changes the
                // order of the resulting list, which starts from the first tab that has a
                // selection.
                filteredMediaIds = filterMedia(speakers, filteredMediaIds, getSelectedLabels(0));
                filteredMediaIds = filterMedia(occasions, filteredMediaIds, getSelectedLabels(1));
                filteredMediaIds = filterMedia(tags, filteredMediaIds, getSelectedLabels(2));
                filteredMediaIds = filterMedia(categories, filteredMediaIds, getSelectedLabels(3));
                filteredMediaIds = filterMedia(contentTypes, filteredMediaIds, getSelectedLabels(4));
                filteredMediaIds = filterMedia(years, filteredMediaIds, getSelectedLabels(5));
                filteredMediaIds = filterMedia(albums, filteredMediaIds, getSelectedLabels(6));
                // The containsKey check drops ids that appear in a filter map but not in media, so
                // only known Media objects are added.
                for (Integer id : filteredMediaIds) {
                    if (media.containsKey(id)) {
                        albumResult.addMedia(media.get(id));
                    }
                }
            } else {
                for (Map.Entry<Integer, Media> m : media.entrySet()) {
                    albumResult.addMedia(m.getValue());
                }
            }
            sortObject(sortType);
        } catch (Exception e) {
            Log.e(TAG, "albumResult: ", e);
            AppUtil.reportException(e);
        }
    }

    /**
     * Returns currentList unchanged when nothing is selected for this tab. Otherwise it returns
     * the ids of every selected label that are also in currentList. Example: selected speaker
     * labels A with ids [1,2] and B with ids [3], with currentList [2,3,4], give [2,3].
     */
    private ArrayList<Integer> filterMedia(HashMap<String, List<Integer>> filterMap, ArrayList<Integer> currentList, ArrayList<String> selected) {
        if (selected == null || selected.isEmpty()) {
            return currentList;
        }
        ArrayList<Integer> result = new ArrayList<>();
        for (String s : selected) {
            if (filterMap.get(s) != null) {
                List<Integer> list = filterMap.get(s);
                Objects.requireNonNull(list);
                for (Integer i : list) {
                    // Only ids that the earlier tabs kept can stay, so an empty currentList gives
                    // an empty result; an id under two selected labels is kept once.
                    if (currentList != null && !currentList.contains(i)) {
                        continue;
                    }
                    addMediaId(result, i);
                }
            }
        }
        return result;
    }

    public static void refreshTabs(AdvancedSearchFragment fragment) {
        fragment.refreshFilterTabs();
    }

    /**
     * Joins the main label and the subject with " - ", and leaves the subject out when it equals
     * the main label. Example: main "X" and subject "Y" give "X - Y", and main "X" with subject
     * "X" gives "X". When both are empty, or the category is null, the fallback key is returned.
     */
    private static String getCategoryLabel(CategoryRO category) {
        if (category == null) {
            return "نامشخص";
        }
        String label = "";
        if (category.getMainCatLabel() != null && !category.getMainCatLabel().isEmpty()) {
            label = category.getMainCatLabel();
        }
        if (category.getSubject() != null && !category.getSubject().isEmpty() && !category.getSubject().equals(label)) {
            label = label + " - " + category.getSubject();
        }
        return label.isEmpty() ? "نامشخص" : label;
    }

    /**
     * Returns a copy, so callers can change the list without altering stored selections. An
     * out-of-range index gives an empty list.
     */
    private ArrayList<String> getSelectedLabels(int position) {
        if (position >= 0 && position < selectedFiltersByTab.size()) {
            return new ArrayList<>(selectedFiltersByTab.get(position));
        }
        return new ArrayList<>();
    }

    /**
     * Natural String ordering, used for every tab's label list. Year labels are therefore sorted
     * as text, not as numbers.
     */
    private ArrayList<String> getSortedArrayList(Set<String> keys) {
        ArrayList<String> arrayList = new ArrayList<>(keys);
        Collections.sort(arrayList);
        return arrayList;
    }

    public static void onClearFilterClick(AdvancedSearchFragment fragment, View view) {
        fragment.clearFilterAndCollapse(view);
    }

    public static void onApplyFilterClick(AdvancedSearchFragment fragment, View view) {
        fragment.applyFilterAndCollapse(view);
    }

    /**
     * Forces the next isFilterCacheValid to fail, so the next ensureFilterDataLoaded refetches.
     * The existing maps stay readable until then.
     */
    public static void invalidateFilterCache() {
        synchronized (FETCH_LOCK) {
            filterDataLoaded = false;
            cachedMediaCount = -1;
            cachedSpeakerCount = -1;
        }
    }

    /**
     * Treats the cache as current only when a fetch has finished and the live media and speaker
     * counts equal those recorded by that fetch. A Realm error counts as invalid, which leads to a
     * refetch.
     */
    private static boolean isFilterCacheValid() {
        if (!filterDataLoaded || cachedMediaCount < 0) {
            return false;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            long currentMediaCount = realm.where(MediaRO.class).count();
            long currentSpeakerCount = realm.where(SpeakerRO.class).count();
            // Only these two counts are compared. An edit that leaves both counts the same is not
            // detected here; invalidateFilterCache forces a refetch in that case.
            return currentMediaCount == cachedMediaCount && currentSpeakerCount == cachedSpeakerCount;
        } catch (Exception e) {
            Log.e(TAG, "isFilterCacheValid: ", e);
            AppUtil.reportException(e);
            return false;
        }
    }

    /**
     * Static forwarders like this one and those below let other classes, which are given the
     * fragment, reach its private instance methods.
     */
    public static void runOnUiThread2(AdvancedSearchFragment fragment, Runnable action) {
        fragment.deliverOnUiThread(action);
    }

    public static void onSetupFilterClick(AdvancedSearchFragment fragment, View view) {
        fragment.reloadFilterViewPager(view);
    }

    public static void onFilterShown(AdvancedSearchFragment fragment) {
        fragment.refreshOnShown();
    }

    /**
     * Resets the inset to 0, reapplies the peek height and list margin, and clears bottom padding
     * only if some is set. The insets are returned unchanged, so they are not consumed here.
     */
    private WindowInsetsCompat applyBottomSheetInsets(@NonNull View parent, @NonNull WindowInsetsCompat windowInsets) {
        filterBottomInsetPx = 0;

        if (sheetBehavior != null) {
            sheetBehavior.setPeekHeight(basePeekHeightPx);
            updateRecyclerViewBottomMargin(sheetBehavior.getState());
        }

        if (bottom_sheet != null && bottom_sheet.getPaddingBottom() != 0) {
            bottom_sheet.setPadding(bottom_sheet.getPaddingLeft(), bottom_sheet.getPaddingTop(), bottom_sheet.getPaddingRight(), 0);
        }
        return windowInsets;
    }

    /**
     * Drops the action when the fragment is detached or has no activity. This keeps results that
     * arrive from the fetch thread after the screen is gone from touching views.
     */
    private void deliverOnUiThread(Runnable action) {
        if (!isAdded() || getActivity() == null || action == null) {
            return;
        }
        getActivity().runOnUiThread(action);
    }

    /**
     * Relies on mIsCollapsed, which is only updated in the sheet callback, so during a drag it
     * still holds the last settled state.
     */
    private void toggleSheetState(View view) {
        sheetBehavior.setState(mIsCollapsed ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Recomputes the result from the stored selections, then collapses the sheet to show the list.
     */
    private void applyFilterAndCollapse(View view) {
        filterAlbumResult();
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Clearing must come before filterAlbumResult, so the recomputed list uses the now-empty
     * selections and shows all media.
     */
    private void clearFilterAndCollapse(View view) {
        clearAllFilterSelections();
        filterAlbumResult();
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Builds the pager if needed, then the result, then pushes labels into any existing tab pages.
     * A task is posted to the pager so it runs after the pager's next layout pass.
     */
    private void reloadFilterViewPager(View view) {
        setupFilterViewPager(view);
        filterAlbumResult();
        refreshFilterTabs();
        if (viewPager != null) {
            viewPager.post(new AdvancedSearchTask(this,1));
        }
    }

    /**
     * Used when the screen becomes visible again. It builds the pager only if the view exists but
     * the pager was never set up.
     */
    private void refreshOnShown() {
        if (viewPager == null && getView() != null) {
            setupFilterViewPager(getView());
        }
        filterAlbumResult();
        refreshFilterTabs();
    }

    private void applyTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(titles[position]);
    }

    /**
     * Binds the list, the toggle button, the sheet and the two action buttons. It then sets up
     * sizes and insets, and starts the data load last, so the callback finds every view already
     * bound.
     */
    private void loadLayout(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        FloatingActionButton expandBtn = view.findViewById(R.id.expandBtn);
        expandBtn.setOnClickListener(new AdvancedSearchClickListener(this,0));
        btnLayout= view.findViewById(R.id.linearLayout);

        bottom_sheet = view.findViewById(R.id.bottom_sheet);
        // The behavior comes from the sheet view's layout params, so bottom_sheet must be a child
        // that uses BottomSheetBehavior.
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet);
        BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The list margin follows every state change, so the list is never hidden behind
                // the expanded sheet.
                updateRecyclerViewBottomMargin(newState);

               switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // Only settled states change mIsCollapsed. Dragging only swaps the icon.
                        mIsCollapsed = false;
                        expandBtn.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_keyboard_double_arrow_up_24));
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        mIsCollapsed = true;
                        expandBtn.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_keyboard_double_arrow_down_24));
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        expandBtn.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_keyboard_double_arrow_up_24));
                        break;
                    default:
                        break;
                }
            }
        };
        // The callback is added to the behavior's callback list, so it is called on every later
        // state change of this sheet.
        sheetBehavior.addBottomSheetCallback(sheetCallback);

        MaterialButton clearBtn = view.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new AdvancedSearchClickListener(this,2));
        MaterialButton resultBtn = view.findViewById(R.id.resultBtn);
        resultBtn.setOnClickListener(new AdvancedSearchClickListener(this,1));

        applyFilterBottomSheetInsets(view);
        // Filter data must be loaded before the pager and result can show labels. The passed task
        // gets the view so that work can continue once loading ends.
        ensureFilterDataLoaded(new FragmentTask(this,view,2));
    }

    public static WindowInsetsCompat onApplyWindowInsets(AdvancedSearchFragment fragment, View parent, WindowInsetsCompat windowInsets) {
        return fragment.applyBottomSheetInsets(parent, windowInsets);
    }

    /**
     * Fetches on the calling thread, then runs the task. If the fetch fails, the task still runs
     * with whatever maps were there before.
     */
    public static void fetchAndRun(FragmentTask onDataLoaded) {
        fetchData();
        onDataLoaded.run();
    }

    public static AdvancedSearchFragment newInstance() {
        return new AdvancedSearchFragment();
    }

    public static void onToggleSheetClick(AdvancedSearchFragment fragment, View v) {
        fragment.toggleSheetState(v);
    }

    public static BottomSheetBehavior getSheetBehavior(AdvancedSearchFragment fragment) {
        return fragment.sheetBehavior;
    }

    public static String[] getTitles(AdvancedSearchFragment fragment) {
        return fragment.titles;
    }

    /**
     * Makes one FilterTabFragment per title. It records each in tabFragments so the outer fragment
     * can push labels and selections into it later, and routes taps back into
     * onFilterTabSelectionChanged.
     */
    public class ViewPagerFragmentAdapter extends FragmentStateAdapter {
        /**
         * One slot per title. A slot stays null until the pager creates that page.
         */
        public final FilterTabFragment[] tabFragments = new FilterTabFragment[getTitles(AdvancedSearchFragment.this).length];

        public ViewPagerFragmentAdapter(@NonNull Fragment fragment) {
            super(fragment.getChildFragmentManager(), fragment.getViewLifecycleOwner().getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // New pages start with the current labels and saved selection, so a page created later
            // matches the others.
            FilterTabFragment fragment = FilterTabFragment.newInstance(position);
            tabFragments[position] = fragment;
            fragment.updateLabels(getFilterLabelsForTab(position));
            fragment.restoreSelection(getPersistedSelectedLabels(position));
            // Looks up the fragment by position at tap time rather than capturing it, then copies
            // the adapter's full selection for that tab into the outer state.
            fragment.setOnClickCallback((view, type, pos) -> {
                FilterTabFragment tabFragment = tabFragments[position];
                if (tabFragment != null && tabFragment.filterItemAdapter != null) {
                    onFilterTabSelectionChanged(position, tabFragment.filterItemAdapter.getSelectedLabels());
                }
            });
            return fragment;
        }

        @Override
        public int getItemCount() {
            return getTitles(AdvancedSearchFragment.this).length;
        }
    }

    public static void onTabPageSelected(AdvancedSearchFragment fragment, int position) {
        fragment.refreshFilterTabAt(position);
    }

    /**
     * Pushes fresh labels and the saved selection into the page at position. Both the adapter's
     * recorded fragment and any FilterTabFragment with the same tab index in the activity's
     * fragment manager are updated.
     */
    private void refreshFilterTabAt(int position) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        ArrayList<String> labels = getFilterLabelsForTab(position);
        if (viewPagerAdapter != null && viewPagerAdapter.tabFragments != null && position >= 0 && position < viewPagerAdapter.tabFragments.length) {
            FilterTabFragment fragment = viewPagerAdapter.tabFragments[position];
            if (fragment != null && fragment.isAdded()) {
                fragment.updateLabels(labels);
                fragment.restoreSelection(getPersistedSelectedLabels(position));
            }
        }
        // Only the top-level fragments of the activity manager are scanned here. Nested pages are
        // handled by refreshFilterTabFragments.
        for (Fragment f : getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof FilterTabFragment && f.isAdded()) {
                FilterTabFragment tab = (FilterTabFragment) f;
                if (tab.getTabIndex() == position) {
                    tab.updateLabels(labels);
                    tab.restoreSelection(getPersistedSelectedLabels(position));
                }
            }
        }
    }

    /**
     * Walks fm and every added child manager recursively. Every added FilterTabFragment, at any
     * nesting depth, gets its labels and selection for its own tab index.
     */
    private void refreshFilterTabFragments(FragmentManager fm) {
        if (fm == null) {
            return;
        }
        for (Fragment f : fm.getFragments()) {
            if (f instanceof FilterTabFragment && f.isAdded()) {
                FilterTabFragment tab = (FilterTabFragment) f;
                tab.updateLabels(getFilterLabelsForTab(tab.getTabIndex()));
                tab.restoreSelection(getPersistedSelectedLabels(tab.getTabIndex()));
            }
            if (f.isAdded()) { refreshFilterTabFragments(f.getChildFragmentManager()); }
        }
    }

    /**
     * Refreshes every tab in two ways: by walking the fragment managers and through the adapter's
     * recorded pages. Pages reached only one of these ways are still updated.
     */
    private void refreshFilterTabs() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        refreshFilterTabFragments(getActivity().getSupportFragmentManager());
        if (viewPagerAdapter == null || viewPagerAdapter.tabFragments == null) {
            return;
        }
        for (int i = 0; i < viewPagerAdapter.tabFragments.length; i++) {
            FilterTabFragment fragment = viewPagerAdapter.tabFragments[i];
            if (fragment != null && fragment.isAdded()) {
                fragment.updateLabels(getFilterLabelsForTab(i));
                fragment.restoreSelection(getPersistedSelectedLabels(i));
            }
        }
    }

    /**
     * Redraws all badges from the stored selections, then the button-row color.
     */
    private void restoreAllTabBadges() {
        for (int i = 0; i < titles.length; i++) {
            syncTabBadge(i);
        }
        updateFilterButtonsHighlight();
    }

    public static void syncBadgeForPage(AdvancedSearchFragment fragment, int position) {
        fragment.syncTabBadge(position);
    }

    /**
     * Runs once per view, guarded by filterTabsInitialized. The flag is set only after the pager,
     * adapter, page callback and tab linking are all in place.
     */
    private void setupFilterViewPager(View view) {
        if (filterTabsInitialized || !isAdded()) {
            return;
        }
        viewPager = view.findViewById(R.id.frgVp2);
        tabs = view.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {
                if (mIsCollapsed) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                if (mIsCollapsed) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {
            }
        });
        viewPagerAdapter = new ViewPagerFragmentAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the page count keeps every page alive once created, so tabFragments
        // entries stay valid while switching tabs.
        viewPager.setOffscreenPageLimit(titles.length);
        // The page callback is registered with the pager. Each page change reloads that tab's
        // labels and redraws its badge.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                refreshFilterTabAt(position);
                syncTabBadge(position);
            }
        });
        new TabLayoutMediator(tabs, viewPager, new AdvancedSearchListener(this)).attach();
        // Badges can only be drawn once tabs exist, so restoreAllTabBadges comes after linking.
        // The sheet is then expanded to show the new tabs.
        filterTabsInitialized = true;
        restoreAllTabBadges();
        if (sheetBehavior != null) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Shows a colored badge on the tab when it has a stored selection, and removes the badge
     * otherwise. An index outside the tab count is ignored.
     */
    private void syncTabBadge(int position) {
        if (tabs == null || position < 0 || position >= tabs.getTabCount()) {
            return;
        }
        TabLayout.Tab tab = tabs.getTabAt(position);
        if (tab == null) {
            return;
        }
        ArrayList<String> selections = getSelectedLabels(position);
        if (selections.size()>0) {
            BadgeDrawable badge = tab.getOrCreateBadge();
            badge.setVisible(true);
            // The badge redraws its fill only when the color differs, so unchanged badges are not
            // invalidated.
            if (getContext() != null) { badge.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.material_red_a200)); }
        } else {
            // Detaches the badge from its anchor and drops it, so the tab view no longer holds an
            // empty badge.
            tab.removeBadge();
        }
    }

    public static void relayoutForSheetState(AdvancedSearchFragment fragment, int newState) {
        fragment.updateRecyclerViewBottomMargin(newState);
    }

    /**
     * Colors the button row by whether any tab has a selection. Returns early before loadLayout
     * has bound btnLayout.
     */
    private void updateFilterButtonsHighlight() {
        if (btnLayout == null) {
            return;
        }
        boolean hasActiveFilter = false;
        for (ArrayList<String> labels : selectedFiltersByTab) {
            if (labels != null && !labels.isEmpty()) {
                hasActiveFilter = true;
                break;
            }
        }
        String color = hasActiveFilter ? "#ccff5252" : "#009688";
        btnLayout.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Sets the list's bottom margin to the sheet's height for the given state plus
     * filterBottomInsetPx. Example: expanded gives baseSheetHeightPx + 0, and collapsed or
     * dragging gives basePeekHeightPx + 0. The list's own params (of its parent's type) are
     * reused with full width, and every other margin on the list is set to 0.
     */
    private void updateRecyclerViewBottomMargin(int sheetState) {
        if (recyclerView == null) {
            return;
        }
        int sheetHeight = sheetState == BottomSheetBehavior.STATE_EXPANDED ? baseSheetHeightPx : basePeekHeightPx;
        int bottomMargin = sheetHeight + filterBottomInsetPx;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, 0, bottomMargin);
        recyclerView.setLayoutParams(params);
    }

    /**
     * Sorted labels for the tab at position, taken from the matching static map. A map not yet
     * loaded gives an empty list, as does an unknown position.
     */
    public ArrayList<String> getFilterLabelsForTab(int position) {
        switch (position) {
            case 0:
                return getSortedArrayList(speakers != null ? speakers.keySet() : java.util.Collections.emptySet());
            case 1:
                return getSortedArrayList(occasions != null ? occasions.keySet() : java.util.Collections.emptySet());
            case 2:
                return getSortedArrayList(tags != null ? tags.keySet() : java.util.Collections.emptySet());
            case 3:
                return getSortedArrayList(categories != null ? categories.keySet() : java.util.Collections.emptySet());
            case 4:
                return getSortedArrayList(contentTypes != null ? contentTypes.keySet() : java.util.Collections.emptySet());
            case 5:
                return getSortedArrayList(years != null ? years.keySet() : java.util.Collections.emptySet());
            case 6:
                return getSortedArrayList(albums != null ? albums.keySet() : java.util.Collections.emptySet());
            default:
                return new ArrayList<>();
        }
    }

    public ArrayList<String> getPersistedSelectedLabels(int position) {
        return getSelectedLabels(position);
    }

    /**
     * Stores a copy of the new selection for the tab, with null meaning empty. Only the badge and
     * color update here; the list itself changes only when the filter is applied.
     */
    public void onFilterTabSelectionChanged(int position, ArrayList<String> selectedLabels) {
        if (position < 0 || position >= selectedFiltersByTab.size()) {
            return;
        }
        selectedFiltersByTab.set(position, selectedLabels != null ? new ArrayList<>(selectedLabels) : new ArrayList<>());
        syncTabBadge(position);
        updateFilterButtonsHighlight();
    }

    @Override
    public SortType getSortType() {
        return sortType;
    }

    /**
     * Returns true without acting when already collapsed. Otherwise it collapses the sheet and
     * returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (mIsCollapsed) {
            return true;
        }
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears all menu items, so other menu entries are not shown while this fragment is in
        // front.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bst_list_dialog_fragment, container, false);
        setHasOptionsMenu(true);
        // loadLayout must run before the view is returned, since it binds the views and starts
        // loading the filter data.
        loadLayout(view);
        ActionLogRO.AddOpenPageLog(4, "فیلترها");
        return view;
    }

    /**
     * Drops pager references and resets the init flag, so a recreated view builds new ones. Static
     * filter data is kept.
     */
    @Override
    public void onDestroyView() {
        filterTabsInitialized = false;
        viewPagerAdapter = null;
        viewPager = null;
        tabs = null;
        super.onDestroyView();
    }

    /**
     * On becoming visible again, it rechecks the cache and refetches if the counts changed before
     * the shown-screen refresh runs.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isAdded()) {
            ensureFilterDataLoaded(new AdvancedSearchTask(this,0));
        }
    }

    /**
     * Stores sortType for all instances, sorts albumResult's list in place and sets it back. A new
     * adapter is then built with SortType.None, so it shows the already sorted order. Does nothing
     * until albumResult exists.
     */
    @Override
    public void sortObject(SortType sortType) {
        AdvancedSearchFragment.sortType = sortType;
        if (albumResult != null) {
            List<Media> list = albumResult.getMediaList();
            AppUtil.sortByComparator(list, sortType);
            albumResult.setMediaList2(list);
            MediaInfoListAdapter adapter = new MediaInfoListAdapter(getActivity(), albumResult, new TrackClickListener(getActivity()), SortType.None);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }
}

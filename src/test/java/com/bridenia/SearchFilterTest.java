/*
 * Robolectric tests of text search, search history and the filter bottom sheet, run against a
 * StandInServer fed an edited copy of its default catalogue. setUp edits two media in the
 * catalogue JSON, writes the result to a temp file, starts the server on a free port and points
 * AppConfig at it. It then clears MainActivity.searchEngine, goes through the splash to
 * MainActivity and waits until the engine has indexed at least ten media. Tests either submit
 * queries through the SearchView, which opens SearchActivity, or open the filter tab, pick labels
 * on its tabs and count the rows of the main list. tearDown stops the server after each test.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SearchActivity;
import com.bridenia.View.activities.SplashActivity;
import com.bridenia.View.fragments.AdvancedSearchFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.update.AppConfig;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {
    private MainActivity main;

    /** The stand-in catalogue with media 106 titled after speaker 1 and media 105 moved to speaker 1. */
    @Before
    public void setUp() throws Exception {
        JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_CATALOGUE)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Media are matched by MediaId; every other entry in "mediae" keeps its data.
        for (JsonElement e : catalogue.getAsJsonArray("mediae")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("MediaId").getAsInt() == 105) m.addProperty("SpeakerId", 1);
            if (m.get("MediaId").getAsInt() == 106) m.addProperty("Title", "روایت رضایی");
        }
        AppHost.server = new StandInServer(Files.write(Files.createTempFile("catalogue", ".json"),
                catalogue.toString().getBytes(StandardCharsets.UTF_8)));
        // start(0) lets the server bind any free port and returns the port it got, which goes into
        // the base URL the app uses.
        AppConfig.setServer("http://127.0.0.1:" + AppHost.server.start(0));
        // The field is static, so an engine from an earlier test in the same JVM could satisfy the
        // wait below; clearing it makes the wait see the engine built from this catalogue.
        MainActivity.searchEngine = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit().putBoolean("isShowAppIntro", true).commit();
        AppHost.launch(SplashActivity.class);
        AppHost.settle(3000);
        main = (MainActivity) AppHost.next();
        // The ten indexed media are also the full list that the clear test expects to see again.
        AppHost.settleUntil(() -> MainActivity.searchEngine != null && MainActivity.searchEngine.indexedMedia.size() >= 10);
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /**
     * Reads R.id.title from each attached child, so only rows that are laid out count; index 0 is
     * the first visible row, unlike getItemCount, which counts every item.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private SearchActivity submit(String query) throws Exception {
        ((SearchView) main.findViewById(R.id.searchView)).setQuery(query, true);
        return (SearchActivity) AppHost.next();
    }

    @Test
    public void aTextQueryListsATitleMatchBeforeMediaOfTheSpeaker() throws Exception {
        RecyclerView list = submit("رضایی").findViewById(R.id.rvSearchResult);
        // Six results for the query, and the media whose title contains it comes before those
        // listed only because of their speaker.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("روایت رضایی", titles(list).get(0));
    }

    @Test
    public void searchHistoryKeepsTheLastFiveNewestFirst() throws Exception {
        // Six queries go in and only five are kept, newest first, so the oldest, "درس", drops out.
        for (String query : new String[]{"درس", "تاریخ", "سعدی", "زنده", "محرم", "شعر"}) submit(query);
        SearchView box = main.findViewById(R.id.searchView);
        // setQuery without submitting only changes the text, which refills the suggestions cursor;
        // the history text is read from column 1 of each row.
        box.setQuery("xyz", false);
        Cursor rows = box.getSuggestionsAdapter().getCursor();
        List<String> items = new ArrayList<>();
        while (rows.moveToNext()) items.add(rows.getString(1));
        assertEquals(Arrays.asList("شعر", "محرم", "زنده", "سعدی", "تاریخ"), items);
    }

    private AdvancedSearchFragment openFilter() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.actionFilter);
        AppHost.settle(1500);
        return (AdvancedSearchFragment) main.activeFrag;
    }

    private boolean tap(String text) {
        // AppHost.click reports whether a view with that text was found in the bottom sheet and
        // clicked; the settle lets the sheet react before the next tap.
        boolean tapped = AppHost.click(main.findViewById(R.id.bottom_sheet), text);
        AppHost.settle(300);
        return tapped;
    }

    private int shown() {
        return ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /**
     * Selects the tab, then tries the label up to ten times with a 300 ms settle each, because the
     * tab's labels may not be on screen yet; the assert names the label that never appeared.
     */
    private void pick(int tab, String label) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        boolean tapped = false;
        for (int i = 0; i < 10 && !tapped; i++) tapped = tap(label);
        assertTrue(label, tapped);
    }

    @Test
    public void aSpeakerAndACategoryListOnlyMediaWithBoth() throws Exception {
        openFilter();
        pick(0, "علی رضایی");
        pick(3, "تاریخ - تاریخ اسلام");
        assertTrue(tap("نمایش نتایج"));
        // Picks on different tabs narrow the list: only one media has both the chosen speaker and
        // the chosen category.
        assertEquals(1, shown());
        assertEquals("تاریخ صدر اسلام", titles(main.findViewById(R.id.recyclerView)).get(0));
    }

    @Test
    public void aLaterTabBringsBackNoMediaAndClearEmptiesTheSelection() throws Exception {
        AdvancedSearchFragment filter = openFilter();
        pick(0, "حسن مرادی");
        pick(2, "اخلاق");
        pick(3, "اخلاق - اخلاق فردی");
        assertTrue(tap("نمایش نتایج"));
        // The tag and category picks leave none of that speaker's media.
        assertEquals(0, shown());
        assertTrue(tap("پاک کردن"));
        // The filter has seven tabs, indexes 0 to 6, and clearing must empty the stored selection
        // of each one.
        for (int tab = 0; tab < 7; tab++) assertTrue(filter.getPersistedSelectedLabels(tab).isEmpty());
        // After the clear the list is back to all ten indexed media.
        assertEquals(10, shown());
    }

    @Test
    public void mediaUnderTwoSelectedTagsIsListedOnce() throws Exception {
        openFilter();
        pick(2, "اخلاق");
        pick(2, "رمضان");
        assertTrue(tap("نمایش نتایج"));
        // Two tags on the same tab widen the selection: three media, and one carrying both tags
        // counts once.
        assertEquals(3, shown());
    }
}

/*
 * Tests browsing from the app's start, with an AppHost.Server per test. start() runs the splash
 * into the main screen and returns the home list. Tests find items by their exact visible text,
 * tap them through the nearest clickable view, and check the activity that opens. Album screens
 * are checked by title and row count, and bookmarks are reached through the bottom navigation. The
 * track-list test also checks the Realm rows left after a delete and after the next start.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.activities.AlbumListActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

/** Home, albums, album lists and bookmarks, from the app's start against the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class HomeAlbumsTest {
    /**
     * The main screen of the latest start(); bookmarks() switches its bottom navigation.
     */
    private Activity main;

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Before
    public void setUp() throws Exception {
        // Marks the intro as shown before any start, so the activity after the splash is the main
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("isShowAppIntro", true).commit();
    }

    /**
     * Each call launches the splash again and replaces main, so one test can restart the app and
     * see what the new start loads.
     */
    private View start() throws Exception {
        AppHost.launch(SplashActivity.class);
        AppHost.settle(3000);
        main = AppHost.next();
        AppHost.settle(2000);
        return main.findViewById(R.id.rv_layout_items);
    }

    /**
     * Depth-first walk that collects every shown TextView whose text equals the given text
     * exactly. isShown also requires every ancestor to be visible, so hidden rows and pages are
     * skipped.
     */
    private static List<TextView> all(View v, String text, List<TextView> found) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) found.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, found);
        return found;
    }

    private static boolean shows(View root, String text) {
        return !all(root, text, new ArrayList<>()).isEmpty();
    }

    /** Taps the item showing `text` as a finger would: its nearest clickable view, or the cover beside its title. */
    private static Activity tap(View root, String text) throws Exception {
        // Checks each match in tree order, walking up toward root. At each level it clicks the
        // view itself if it has a listener, else a clickable ImageView among its parent's
        // children. If a match's chain reaches root without a hit, the loop moves on to the next
        // match.
        for (View v : all(root, text, new ArrayList<>())) {
            for (; v != root; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) return open(v);
                ViewGroup row = (ViewGroup) v.getParent();
                for (int i = 0; i < row.getChildCount(); i++) {
                    if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).hasOnClickListeners()) return open(row.getChildAt(i));
                }
            }
        }
        throw new AssertionError("nothing to tap for " + text);
    }

    /**
     * Clicks, settles 300 ms for the click's work, and returns the activity it started, if any.
     */
    private static Activity open(View v) throws Exception {
        v.performClick();
        AppHost.settle(300);
        return AppHost.next();
    }

    private static int items(Activity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    private static void assertAlbum(Activity a, String title, int media) {
        assertTrue(String.valueOf(a), a instanceof AlbumActivity);
        assertEquals(title, ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(media, items(a, R.id.rv_album));
    }

    private View bookmarks() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.actionBookmarks);
        AppHost.settle(500);
        return main.findViewById(R.id.recycler_frag);
    }

    @Test
    public void homeShowsItsRowsAndAnAlbumTapOpensItsMedia() throws Exception {
        View home = start();
        for (String row : new String[]{"درس‌های اخلاق", "سخنرانان", "مناسبت‌ها", "گلستان سعدی", "برگزیده‌ها"}) {
            assertTrue(row, shows(home, row));
        }
        // The album tapped from home is expected to carry the same title and list 7 media.
        assertAlbum(tap(home, "پرشنونده‌ترین‌ها"), "پرشنونده‌ترین‌ها", 7);
    }

    @Test
    public void followingAnAlbumFromItsPageShowsItInBookmarks() throws Exception {
        Activity album = tap(start(), "تازه‌ترین‌ها");
        // The follow button is found by its text anywhere in the album's window; the like count
        // then shows 3.
        assertTrue(AppHost.click(album.getWindow().getDecorView(), "دنبال کردن"));
        assertTrue(shows(album.findViewById(R.id.tv_like_cnt), "      مورد علاقه 3 نفر"));
        // Finishing the album returns to main, whose bookmarks page should now list followed
        // albums, this one among them.
        album.finish();
        View list = bookmarks();
        assertTrue(shows(list, "آلبوم‌های دنبال شده"));
        assertAlbum(tap(list, "تازه‌ترین‌ها"), "تازه‌ترین‌ها", 5);
    }

    @Test
    public void aFolderWithSeveralAlbumsOpensAlbumListActivity() throws Exception {
        // This folder holds four albums, so it opens a list screen rather than an album.
        Activity list = tap(start(), "همه مجموعه‌ها");
        assertTrue(String.valueOf(list), list instanceof AlbumListActivity);
        assertEquals(4, items(list, R.id.rv_album_list));
        assertAlbum(tap(list.findViewById(R.id.rv_album_list), "گلستان سعدی"), "گلستان سعدی", 3);
    }

    @Test
    public void showMoreOfSpeakersListsTheirFoldersAndAOneAlbumFolderOpensThatAlbum() throws Exception {
        View home = start();
        // The speakers header is the parent of its title, so the more link is searched only within
        // that header.
        View header = (View) all(home, "سخنرانان", new ArrayList<>()).get(0).getParent();
        Activity list = open(all(header, "بیشتر", new ArrayList<>()).get(0));
        assertTrue(String.valueOf(list), list instanceof AlbumListActivity);
        assertEquals(3, items(list, R.id.rv_album_list));
        // A speaker folder with a single album opens that album directly, under the album's own
        // title rather than the speaker's name.
        assertAlbum(tap(list.findViewById(R.id.rv_album_list), "حسن مرادی"), "تاریخ و عاشورا", 3);
    }

    @Test
    public void aSlideOpensItsAlbumAndSortingByNewestPutsItsLatestMediaFirst() throws Exception {
        start();
        Activity album = tap(main.findViewById(R.id.image_slider), "درس‌های اخلاق");
        // The sort icon opens a dialog; choosing newest reorders the rows so that the first child
        // is the latest media.
        album.findViewById(R.id.album_sort_img).performClick();
        AppHost.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "جدیدترین");
        AppHost.settle(300);
        View first = ((RecyclerView) album.findViewById(R.id.rv_album)).getChildAt(0);
        assertEquals("پرسش و پاسخ اخلاقی", ((TextView) first.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aMediaTapInAnAlbumAsksAGuestToSignIn() throws Exception {
        start();
        Activity album = tap(main.findViewById(R.id.image_slider), "درس‌های اخلاق");
        Activity next = tap(album.findViewById(R.id.rv_album), "درس اول اخلاق");
        assertTrue(String.valueOf(next), next instanceof LoginActivity);
    }

    @Test
    public void aUserTrackListOpensFromBookmarksAndCanBeDeleted() throws Exception {
        // Stores a signed-up user before the start; the two track lists added next are then shown
        // under bookmarks.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit()
                .putString("user", "{\"PhoneNumber\":\"09120000017\"}").putBoolean("hasSignedUp", true).commit();
        TrackListRO.AddMediaToTrackList(RuntimeEnvironment.getApplication(), "لیست من", 101);
        TrackListRO.AddMediaToTrackList(RuntimeEnvironment.getApplication(), "لیست دوم", 102);
        start();
        Activity album = tap(bookmarks(), "لیست من");
        assertAlbum(album, "لیست من", 1);
        // Deleting asks for confirmation. After yes, the album screen finishes, and both its
        // track-list album row and the list row are removed from Realm.
        assertTrue(AppHost.click(album.getWindow().getDecorView(), "حذف لیست"));
        assertTrue(AppHost.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "بله"));
        AppHost.settle(500);
        assertTrue(album.isFinishing());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(AlbumRO.class).equalTo("id", 4000001).findFirst());
            assertNull(realm.where(TrackListRO.class).equalTo("title", "لیست من").findFirst());
        }
        // the next start sends the deletion's snapshot before it asks for the user's history
        start();
        // Whatever the restart fetches, the deleted list must not come back, either in bookmarks
        // or in Realm.
        assertFalse(shows(bookmarks(), "لیست من"));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(TrackListRO.class).equalTo("title", "لیست من").findFirst());
            // the remaining list is rebuilt as the first track-list album, with no stale one after it
            assertEquals("لیست دوم", realm.where(AlbumRO.class).equalTo("id", 4000001).findFirst().getTitle());
            assertNull(realm.where(AlbumRO.class).equalTo("id", 4000002).findFirst());
        }
    }
}

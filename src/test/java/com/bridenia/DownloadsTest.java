/*
 * Drives downloads end to end. Each test starts from the splash with its own AppHost.Server and
 * opens an album through MediaUtil.gotoAlbumActivity, signing in with the server's PIN where
 * needed. Downloads are checked as files named by media id in the proxy cache directory, and the
 * settings screens list, delete and move those files. await and settle give the main looper time
 * for the app's asynchronous work before each assertion.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.SettingsActivity;
import com.bridenia.View.activities.SettingsResultCallback;
import com.bridenia.View.activities.UserProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.update.MediaUtil;
import app.update.ProxyCacheFactory;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The phone the login form is filled with; the server rule is asked for the PIN that belongs
     * to this number.
     */
    private static final String PHONE = "09120000009";
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity main;

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Before
    public void setUp() throws Exception {
        // Marks the intro as shown and commits synchronously before the launch, so the activity
        // after the splash is the main screen kept in main.
        context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit().putBoolean("isShowAppIntro", true).commit();
        AppHost.launch(com.bridenia.View.activities.SplashActivity.class);
        AppHost.settle(3000);
        main = AppHost.next();
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton; tearing it down stops one test's image loading
        // from reaching the next.
        Glide.tearDown();
    }

    private Activity album(int id) throws Exception {
        MediaUtil.gotoAlbumActivity(main, id);
        Activity album = AppHost.next();
        AppHost.settle(300);
        return album;
    }

    private void tapRow(Activity album, int pos) {
        RecyclerView list = album.findViewById(R.id.rv_album);
        // Needs the holder at pos to be laid out; an unbound position gives null here and the tap
        // fails.
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.trackPropLayout).performClick();
        AppHost.settle(200);
    }

    /** A first tap leads to the sign-in by the server's PIN, a second to the profile, stored as its page does. */
    private void signIn(Activity album) throws Exception {
        // As a guest, tapping a row opens the sign-in screen instead of downloading.
        tapRow(album, 0);
        Activity login = AppHost.next();
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        ((TextView) login.findViewById(R.id.et_phone)).setText(PHONE);
        login.findViewById(R.id.btn_send_phone).performClick();
        // The PIN field appears only once sending the phone has finished.
        await(() -> login.findViewById(R.id.pin_layout).isShown());
        ((TextView) login.findViewById(R.id.et_pin)).setText(AppHost.server.pinFor(PHONE));
        login.findViewById(R.id.btn_verify_pin).performClick();
        await(() -> MediaUtil.isSignedUp(context));
        // Signed in but with an empty profile, the same tap now opens the profile screen. The
        // fields below are then stored directly, so a later tap goes on to the download.
        tapRow(album, 0);
        assertTrue(AppHost.next() instanceof UserProfileActivity);
        UserClient user = UserClient.getUserClient(context);
        user.setAliasName("علی");
        user.setCity("قم");
        user.setBirthYear(1370);
        user.setIsMale(true);
        user.saveUserClient(context);
    }

    /**
     * Waits until the condition holds, then a further 300 ms for the UI work that follows it.
     */
    private static void await(BooleanSupplier done) {
        AppHost.settleUntil(done);
        AppHost.settle(300);
    }

    private File cached(int id) {
        return new File(ProxyCacheFactory.getCacheDirPath(context), String.valueOf(id));
    }

    @Test
    public void aFreeMediaDownloadedFromItsRowIsListedInClearCacheAndDeletedThere() throws Exception {
        Activity album = album(204);
        signIn(album);
        // This third tap, with sign-in and profile done, starts the download of media 101, row 0
        // of album 204.
        tapRow(album, 0);
        await(() -> cached(101).exists());
        assertTrue(cached(101).length() > 0);

        AppHost.launch(SettingsActivity.class).findViewById(R.id.clear_cache_item).performClick();
        RecyclerView files = AppHost.next().findViewById(R.id.recycler_view);
        assertEquals(1, files.getAdapter().getItemCount());
        files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.del_img).performClick();
        // Deleting runs asynchronously, so the test waits for the adapter to empty before checking
        // that the file is gone by both checks.
        await(() -> files.getAdapter().getItemCount() == 0);
        assertFalse(ProxyCacheFactory.isCacheFileExist(context, 101) || cached(101).exists());
        assertEquals(0, files.getAdapter().getItemCount());
    }

    @Test
    public void albumImagesAreCachedOnDiskWhereTheAppsGlideModuleSays() throws Exception {
        album(204);
        File journal = new File(ProxyCacheFactory.getAltMediaFolder(context), "journal");
        // Glide's disk cache writes a journal file when it opens, so its presence in the alt media
        // folder shows that album covers are cached there.
        await(journal::exists);
        assertTrue(journal.exists());
    }

    @Test
    public void aPaidMediaWithoutCreditIsNotDownloaded() throws Exception {
        Activity album = album(201);
        signIn(album);
        // Row 2 of album 201 is paid media 103. With no credit, the tap neither downloads it nor
        // opens any screen.
        tapRow(album, 2);
        AppHost.settle(1500);
        assertFalse(cached(103).exists());
        assertEquals(null, AppHost.next());
    }

    @Test
    public void downloadAllFetchesOnlyTheFreeMediaOfTheAlbum() throws Exception {
        Activity album = album(201);
        signIn(album);
        album.findViewById(R.id.album_download_all_img).performClick();
        // Download all queues only 101 and 102, the free media of album 201; paid 103 and 104 stay
        // absent.
        await(() -> cached(101).exists() && cached(102).exists());
        assertTrue(cached(101).exists() && cached(102).exists());
        assertFalse(cached(103).exists() || cached(104).exists());
    }

    @Test
    public void theStorageFolderMoveTakesTheMediaFilesAlong() throws Exception {
        SettingsActivity settings = (SettingsActivity) AppHost.launch(SettingsActivity.class);
        settings.findViewById(R.id.dir_chooser_item).performClick();
        // A tree under primary external storage, which the test expects the app to find
        // unwritable, so the permission hint dialog comes back.
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music"));
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        AppHost.settle(300);
        assertTrue("a folder that cannot be written: the hint again", ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogGrantSdCardPermissionHint_message) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogGrantSdCardPermissionHint_dismissButton).performClick();
        assertEquals("its button opens the picker again", Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        // The move itself then runs directly into a folder under the app's files dir. The
        // re-enabled chooser item is taken as the sign that the move finished.
        File from = ProxyCacheFactory.getCacheFilesDir(context), to = new File(context.getFilesDir(), "card");
        Files.write(new File(from, "101").toPath(), new byte[10]);
        settings.moveMediaFilesAsync(from, to, new SettingsResultCallback(settings));
        await(() -> settings.findViewById(R.id.dir_chooser_item).isEnabled());
        assertTrue(new File(to, "101").exists() && !new File(from, "101").exists());
        assertEquals(to.getPath(), ((TextView) settings.findViewById(R.id.dir_path_tv)).getText().toString());
    }

    @Test
    public void theWifiOnlySettingStopsADownloadOffWifi() throws Exception {
        SettingsDto settings = SettingsDto.getSetting(context);
        // With Wi-Fi only on, the row tap is expected to show a dialog and stop before anything
        // else, even the sign-in.
        settings.setDownloadViaWifi(true);
        SettingsDto.saveSettings(context, settings);
        tapRow(album(204), 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("stopped before the sign-in", null, AppHost.next());
        assertFalse(cached(101).exists());
    }

    @Test
    public void cancelAllEmptiesTheAlbumsQueue() throws Exception {
        Activity album = album(204);
        signIn(album);
        // The cancel-all icon shows only while the album has queued downloads. Once cancelled it
        // hides, and a further tap only shows the empty-queue toast.
        View cancelAll = album.findViewById(R.id.album_cancel_downloads_img);
        album.findViewById(R.id.album_download_all_img).performClick();
        assertTrue(cancelAll.isShown());
        cancelAll.performClick();
        assertFalse(cancelAll.isShown());
        cancelAll.performClick();
        assertEquals("دانلودی در صف نیست.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the settings screen, the auto-download confirmation, the update check on
 * the about screen and the hand-off of a downloaded APK to the installer, all with a local server
 * from the AppHost.Server rule. Tests open SettingsActivity or AboutUsActivity either directly or
 * through a row on the main screen's settings tab. nextController builds whatever activity the app
 * last started from its recorded intent, so a test can destroy it and check what was stored.
 * Dialogs are read from ShadowDialog after a short settle, and DownloadManager state through
 * Robolectric's shadow.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.View.activities.AboutUsActivity;
import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SettingsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.update.ApkDownloadClickListener;
import app.update.AppConfig;
import app.update.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    /** Opens the main screen's settings tab and taps its row `rowId`. */
    private Activity tapSettingsRow(int rowId) {
        // The row is asserted visible before it is clicked, and main is returned so a test can tap
        // the same row again later.
        Activity main = AppHost.launch(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.actionSettings);
        AppHost.settle(300);
        assertTrue(main.findViewById(rowId).isShown());
        main.findViewById(rowId).performClick();
        return main;
    }

    private ActivityController<? extends Activity> nextController() throws Exception {
        // Builds the activity named by the recorded intent's component through reflection, passing
        // the intent along; setup() takes it through create, start and resume.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Depth-first search that stops at the first TextView whose text contains the given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The settle lets a dialog that is shown from a posted task appear first; getLatestDialog
        // gives null when no dialog was shown, which one test relies on.
        AppHost.settle(300);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Test
    public void aChangedSwitchAndSliderSurviveLeavingAndReopeningSettings() throws Exception {
        // The inbox_layout row on the settings tab opens SettingsActivity, as the next assert
        // checks.
        Activity main = tapSettingsRow(R.id.inbox_layout);
        ActivityController<? extends Activity> first = nextController();
        assertTrue(first.get() instanceof SettingsActivity);
        SwitchMaterial immediately = first.get().findViewById(R.id.switch_play_immediately);
        // The starting state is recorded, so the test holds whichever value was stored before.
        boolean was = immediately.isChecked();
        immediately.performClick();
        ((Slider) first.get().findViewById(R.id.seek_forward_slider)).setValue(45f);
        // Moving the slider to 45 updates the label next to it at once.
        assertEquals("45 ثانیه", text(first.get(), R.id.seek_forward_value_tv));
        // The first screen is fully destroyed, so the reopened screen can only get its values from
        // storage.
        first.pause().stop().destroy();

        main.findViewById(R.id.inbox_layout).performClick();
        // The same row is tapped again on the same main screen, and next() gives the new
        // SettingsActivity.
        Activity again = AppHost.next();
        assertEquals(!was, ((SwitchMaterial) again.findViewById(R.id.switch_play_immediately)).isChecked());
        assertEquals(45f, ((Slider) again.findViewById(R.id.seek_forward_slider)).getValue(), 0f);
        assertEquals("45 ثانیه", text(again, R.id.seek_forward_value_tv));
    }

    @Test
    public void turningAutoDownloadOffAsksAndNoKeepsItOn() throws Exception {
        SwitchMaterial auto = AppHost.launch(SettingsActivity.class).findViewById(R.id.switch_auto_download);
        // Clicking the checked switch asks to turn auto-download off; choosing the negative button
        // must leave it checked.
        auto.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(200);
        assertTrue(auto.isChecked());
    }

    @Test
    public void settingsStoredWithAutoDownloadOffOpenWithoutAsking() throws Exception {
        // Settings are saved with auto-download off before the screen opens; the switch must then
        // start unchecked and no dialog may appear.
        SettingsDto settings = SettingsDto.getSetting(RuntimeEnvironment.getApplication());
        settings.setAutoDownload(false);
        SettingsDto.saveSettings(RuntimeEnvironment.getApplication(), settings);
        SwitchMaterial auto = AppHost.launch(SettingsActivity.class).findViewById(R.id.switch_auto_download);
        assertFalse(auto.isChecked());
        assertNull(latestDialog());
    }

    @Test
    public void theUpdateCheckListsTheFeedsImprovementsThenOffersTheNewerVersion() throws Exception {
        // The account_name row on the settings tab leads to the about screen.
        tapSettingsRow(R.id.account_name);
        Activity about = AppHost.next();
        about.findViewById(R.id.about_check_update_btn).performClick();
        AppHost.settle(1500);
        AlertDialog log = latestDialog(); // the feed's log up to the installed 2.3.2
        assertTrue(shows(log.getWindow().getDecorView(), "نسخه اولیه"));
        // Dismissing the change log marks the installed version's log as seen, which changes what
        // the second check shows.
        log.findViewById(R.id.btn_dismiss_change_log).performClick();

        // the installed version's log is seen: the next check offers the server's 2.10.0 (newer by number)
        about.findViewById(R.id.about_check_update_btn).performClick();
        AppHost.settle(1500);
        AlertDialog offer = latestDialog();
        // android.R.id.message is the AlertDialog's message view; the offered version appears in
        // it in parentheses.
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("(2.10.0)"));
        // Accepting the offer must queue a download of AppConfig.APK_URL, read back as the first
        // row of a DownloadManager query.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
        DownloadManager downloads = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(AppConfig.APK_URL, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test
    public void aFinishedApkDownloadGoesToTheInstallerThroughTheAppsProvider() throws Exception {
        AboutUsActivity about = (AboutUsActivity) AppHost.launch(AboutUsActivity.class);
        UpdateChecker checker = new UpdateChecker(about, true, null);
        DownloadManager downloads = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        // This first request takes the shadow's id 0, so the APK download queued by the listener
        // below gets 1, as the first download would on a device.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(AppConfig.serverUrl))); // Android's ids start at 1, the shadow's at 0
        // Simulates accepting the update dialog for 2.10.0, which queues the APK download and sets
        // checker.downloadId.
        new ApkDownloadClickListener(checker, "2.10.0").onClick(null, AlertDialog.BUTTON_POSITIVE);
        // The queued request is marked successful and the completion broadcast carries its id,
        // sent only to this package, so the app's receiver should start the installer.
        shadowOf(shadowOf(downloads).getRequest(checker.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        about.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(about.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, checker.downloadId));
        AppHost.settle(200);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must carry the APK MIME type and a content URI from the app's own
        // provider, whose authority is the package name plus ".provider".
        assertEquals(about.getPackageName() + ".provider", install.getData().getAuthority());
    }

    @Test
    public void replayIntroOpensTheIntro() throws Exception {
        tapSettingsRow(R.id.account_name);
        Activity about = AppHost.next();
        // The intro button on the about screen must start AppIntroActivity.
        about.findViewById(R.id.about_show_intro_btn).performClick();
        assertTrue(AppHost.next() instanceof AppIntroActivity);
    }
}

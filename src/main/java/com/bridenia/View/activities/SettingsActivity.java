/*
 * Settings screen that loads the stored SettingsDto into switches and sliders, keeps the seek
 * labels and sliders in step with the seek switch, and writes changed values back when the screen
 * pauses. It also opens a document-tree picker for the storage folder, opens the cache-clearing
 * screen, offers a full reload from the server, and moves media files to a new folder on a
 * background thread before reporting back on the main thread. onCreate must bind the views in
 * loadLayout before loadData fills them, because both loadData and the listeners use those fields.
 */
package com.bridenia.View.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.update.AppUtil;
import app.update.MediaUtil;
import app.update.ProxyCacheFactory;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridenia.R;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.View.dialog.TakeAccessSdCardPermissionHint;

import java.io.File;
import java.util.Date;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = "SettingsActivity";
    ActivityResultLauncher<Intent> launchSomeActivity;

    private TextView dirPathTv;
    private View dirChooserItem;
    private TextView seekValueTv;
    private TextView seekRewindValueTv;

    //auto download
    private SwitchMaterial autoDownload;
    private SwitchMaterial downloadViaWifi;

    //player
    private Slider movePlaySlider;
    private Slider movePlaySliderRewind;
    private SwitchMaterial switchSeekBtn;
    private SwitchMaterial switchResumePlaying;
    private SwitchMaterial switchPlayImmediately;
    private SwitchMaterial switchPlayNextTrack;
    private SwitchMaterial switchPrevNextInNotification;

    /**
     * Snapshot of the last loaded or saved settings; onPause compares against it so storage is
     * written only on change. It stays null when nothing is stored.
     */
    private SettingsDto initSettings;
    /**
     * Holds the most recent dialog built in onAutoDownloadToggled so the button handlers can
     * dismiss it.
     */
    AlertDialog alert;

    /**
     * Reloads the stored settings and overlays the current widget state instead of editing
     * initSettings, so the snapshot stays comparable. Slider floats are truncated, e.g. 15.0
     * becomes 15. Returns null with no UI read when nothing is stored, and stamps lastChangeDate
     * with the current milliseconds on every call.
     */
    private SettingsDto fetchData() {
        SettingsDto settingsDto = SettingsDto.getSetting(this);
        if (settingsDto != null) {
            settingsDto.setAmountOfSeekPlayPosition((int) movePlaySlider.getValue());
            settingsDto.setAmountOfSeekRewindPlayPosition((int) movePlaySliderRewind.getValue());
            settingsDto.setPlayImmediately(switchPlayImmediately.isChecked());
            settingsDto.setPlayNextTrackInAlbum(switchPlayNextTrack.isChecked());
            settingsDto.setResumePlaying(switchResumePlaying.isChecked());
            settingsDto.setShowPrevNextInNotification(switchPrevNextInNotification.isChecked());
            settingsDto.setShowSeekingBtnInPlayer(switchSeekBtn.isChecked());
            settingsDto.setDownloadViaWifi(downloadViaWifi.isChecked());
            settingsDto.setAutoDownload(autoDownload.isChecked());
            settingsDto.setLastChangeDate(new Date().getTime());
        }

        return settingsDto;
    }

    /**
     * Handler for one button of the reload dialog built in onDirChooserClick.
     */
    void onLoadLayoutConfirm(DialogInterface dialog, int which) {
        MediaUtil.syncAndRefresh(this);
    }

    /**
     * Runs on the main thread through processAfterCopyFiles. The label rereads the folder from
     * ProxyCacheFactory, so after a failed move it shows the restored old path. It also re-enables
     * the chooser disabled in moveMediaFilesAsync.
     */
    public void notifyPathChanged(boolean success) {
        if (success) {
            Toast.makeText(SettingsActivity.this, "تغییر مسیر ذخیره‌سازی با موفقیت انجام شد", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(SettingsActivity.this, "در انتقال فایلها به مسیر جدید مشکلی پیش آمد", Toast.LENGTH_LONG).show();
        }
        dirPathTv.setText(ProxyCacheFactory.getCacheFilesDir(SettingsActivity.this).getPath());
        dirChooserItem.setEnabled(true);
    }

    void onSdCardPermissionResult(ActivityResult result) {
        // The picked folder comes back under the hint's request code, which takes the move path.
        TakeAccessSdCardPermissionHint.onActivityResult(SettingsActivity.this, TakeAccessSdCardPermissionHint.REQUEST_EXTERNAL_ACCESS, result.getResultCode(), result.getData());
    }

    void openClearCache(View view) {
        startActivity(new Intent(this, ClearCacheActivity.class));
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * The picked tree comes back through the launcher registered in onCreate, which calls
     * onSdCardPermissionResult.
     */
    void openDirectoryTree(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        launchSomeActivity.launch(intent);
    }

    /**
     * Acts only on unchecking. One button dismisses and leaves the option off; the other re-checks
     * it through onAutoDownloadConfirm. Re-checking calls back here with true, so no second dialog
     * appears.
     */
    void onAutoDownloadToggled(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, 0);
            builder.setTitle("حذف قابلیت پخش آفلاین");
            builder.setMessage("با غیرفعال کردن این گزینه، امکان پخش آفلاین (بدون اینترنت) سخنرانی‌های جدید حذف می‌شود. البته فایل‌های سخنرانی که قبلاً ذخیره شدند، حذف نمی‌شوند.\nآیا برای حذف این قابلیت اطمینان دارید؟");
            builder.setPositiveButton(
                    "بله",
                    this::onDialogDismiss);
            builder.setNegativeButton("خیر",
                    this::onAutoDownloadConfirm);
            alert = builder.show();
        }
    }

    void onSeekValueSlide(Slider slider, float value, boolean fromUser) {
        // Shows whole seconds; a fractional slider value is cast down.
        seekValueTv.setText(switchSeekBtn.isChecked() ? (int) value + " ثانیه" : " - ");
    }

    void onSeekRewindSlide(Slider slider, float value, boolean fromUser) {
        seekRewindValueTv.setText(switchSeekBtn.isChecked() ? (int) value + " ثانیه" : " - ");
    }

    void onAutoDownloadConfirm(DialogInterface dialog, int which) {
        autoDownload.setChecked(true);
        alert.dismiss();
    }

    void onDialogSecondary(DialogInterface dialog, int which) {
        MediaUtil.syncUserData(SettingsActivity.this);
    }

    void onDialogDismiss(DialogInterface dialog, int which) {
        alert.dismiss();
    }

    /**
     * When off, the labels show a dash and the sliders are disabled, but their values are kept, so
     * switching back on restores the earlier amounts.
     */
    void onSeekSwitchToggled(CompoundButton buttonView, boolean isChecked) {
        seekValueTv.setText(isChecked ? (int) movePlaySlider.getValue() + " ثانیه" : " - ");
        movePlaySlider.setEnabled(isChecked);

        seekRewindValueTv.setText(isChecked ? (int) movePlaySliderRewind.getValue() + " ثانیه" : " - ");
        movePlaySliderRewind.setEnabled(isChecked);
    }

    /**
     * Offline, only the AppUtil confirm dialog is shown. Online, a reload dialog offers the sync
     * with refresh on its Yes button and a user-data sync on the other. The FCM token is sent in
     * both branches, whatever the dialog's outcome.
     */
    void onDirChooserClick(View view) {
        if (!AppUtil.isNetworkConnected(SettingsActivity.this)) {
            AppUtil.showConfirmDialog(SettingsActivity.this, MainActivity.class);
        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, 0);
            builder.setTitle("بارگزاری مجدد همه اطلاعات");
            builder.setMessage("آیا مایلید کلیه اطلاعات مجدداً از سرور بارگزاری شود؟\nاین کار نیازمند مصرف مقداری اینترنت خواهد بود.");
            builder.setPositiveButton(
                    "بله",
                    this::onLoadLayoutConfirm);
            builder.setNegativeButton("خیر",
                    this::onDialogSecondary);
            builder.setCancelable(false);
            // A tap outside the dialog does not close it.
            builder.show().setCanceledOnTouchOutside(false);

        }


        MyFirebaseMessagingService.SendFcmToken(this, null, null);
    }

    @SuppressLint("SetTextI18n")
    private void loadData() {
        try {
            initSettings = SettingsDto.getSetting(this);

            // With nothing stored, the widgets keep their layout defaults.
            if (initSettings == null) {
                return;
            }

            switchSeekBtn.setChecked(initSettings.isShowSeekingBtnInPlayer());
            switchResumePlaying.setChecked(initSettings.isResumePlaying());
            switchPlayImmediately.setChecked(initSettings.isPlayImmediately());
            switchPlayNextTrack.setChecked(initSettings.isPlayNextTrackInAlbum());
            switchPrevNextInNotification.setChecked(initSettings.isShowPrevNextInNotification());

            // Labels are set here directly because setChecked fires onSeekSwitchToggled only when
            // the state actually changes.
            seekValueTv.setText(initSettings.isShowSeekingBtnInPlayer() ? initSettings.getAmountOfSeekPlayPosition() + " ثانیه" : " - ");
            seekRewindValueTv.setText(initSettings.isShowSeekingBtnInPlayer() ? initSettings.getAmountOfSeekRewindPlayPosition() + " ثانیه" : " - ");

            movePlaySlider.setValue(initSettings.getAmountOfSeekPlayPosition());
            movePlaySlider.setEnabled(initSettings.isShowSeekingBtnInPlayer());

            movePlaySliderRewind.setValue(initSettings.getAmountOfSeekRewindPlayPosition());
            movePlaySliderRewind.setEnabled(initSettings.isShowSeekingBtnInPlayer());

            downloadViaWifi.setChecked(initSettings.isDownloadViaWifi());
            // The listener attached in loadLayout is detached while the stored value is applied,
            // so onAutoDownloadToggled does not run here and no confirmation dialog appears.
            autoDownload.setOnCheckedChangeListener(null);
            autoDownload.setChecked(initSettings.isAutoDownload());
            autoDownload.setOnCheckedChangeListener(this::onAutoDownloadToggled);


        } catch (Exception ex) {
            // A failure leaves the remaining widgets at their defaults; the screen stays open.
            Log.e(TAG, "loadData: ", ex);
            AppUtil.reportException(ex);
        }
    }

    @SuppressLint("SetTextI18n")
    private void loadLayout() {
        // Must run after setContentView and before loadData, which writes to these fields.
        seekValueTv = findViewById(R.id.seek_forward_value_tv);
        seekRewindValueTv = findViewById(R.id.seek_rewind_value_tv);

        dirPathTv = findViewById(R.id.dir_path_tv);

        movePlaySlider = findViewById(R.id.seek_forward_slider);
        movePlaySliderRewind = findViewById(R.id.seek_rewind_slider);

        switchSeekBtn = findViewById(R.id.switch_seek_buttons);
        switchResumePlaying = findViewById(R.id.switch_resume_playing);
        switchPlayImmediately = findViewById(R.id.switch_play_immediately);
        switchPlayNextTrack = findViewById(R.id.switch_play_next_track);
        switchPrevNextInNotification = findViewById(R.id.switch_prev_next_in_notification);

        downloadViaWifi = findViewById(R.id.switch_download_via_wifi);
        autoDownload = findViewById(R.id.switch_auto_download);

        autoDownload.setOnCheckedChangeListener(this::onAutoDownloadToggled);
        movePlaySlider.addOnChangeListener(this::onSeekValueSlide);
        movePlaySliderRewind.addOnChangeListener(this::onSeekRewindSlide);
        switchSeekBtn.setOnCheckedChangeListener(this::onSeekSwitchToggled);
        dirChooserItem = findViewById(R.id.dir_chooser_item);
        dirChooserItem.setOnClickListener(this::openDirectoryTree);
        dirPathTv.setText(ProxyCacheFactory.getCacheFilesDir(this).getPath());

        findViewById(R.id.clear_cache_item).setOnClickListener(this::openClearCache);
        findViewById(R.id.reload_data_item).setOnClickListener(this::onDirChooserClick);
    }

    /**
     * The cache path is switched to sourceDir before the move starts, and the chooser is disabled
     * to block a second move meanwhile. When both paths match, nothing moves and the callback gets
     * true at once on the caller's thread.
     */
    public void moveMediaFilesAsync(File outputDir, File sourceDir, ApiService.OnInfoProcessed callback) {
        Toast.makeText(this, "در حال انتقال فایل‌های سخنرانی به محل جدید", Toast.LENGTH_LONG).show();

        if (!outputDir.getPath().equals(sourceDir.getPath())) {
            dirChooserItem.setEnabled(false);
            ProxyCacheFactory.setCacheFilesPath(SettingsActivity.this, sourceDir.getPath());

            AsyncTask.execute(() -> runMoveMediaFiles(outputDir, sourceDir, callback));
        } else {
            if (callback != null) callback.onLoad(true);
        }
    }

    /**
     * Runs on AsyncTask's executor. An exception counts as a failed move.
     */
    private void runMoveMediaFiles(File outputDir, File sourceDir, ApiService.OnInfoProcessed callback) {
        boolean success = false;
        try {
            success = AppUtil.moveNumericFiles(outputDir, sourceDir, false);
        } catch (Exception ex) {
            Log.e(TAG, "moveMediaFiles: ", ex);
            AppUtil.reportException(ex);
        } finally {
            // restore the previous path if the move did not complete
            if (!success) {
                ProxyCacheFactory.setCacheFilesPath(SettingsActivity.this, outputDir.getPath());
            }

            // Because this sits in finally, the callback runs exactly once whether the move
            // returned false or threw. It runs on the background thread, so UI work needs a hop to
            // the main thread, as in processAfterCopyFiles.
            if (callback != null) callback.onLoad(success);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded unfiltered; TakeAccessSdCardPermissionHint receives the
        // request code to tell them apart.
        TakeAccessSdCardPermissionHint.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to happen while the activity is being created, before it starts, so it
        // is done first.
        launchSomeActivity = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onSdCardPermissionResult);

        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("تنظیمات نرم‌افزار");
        }

        setContentView(R.layout.activity_settings);
        TextView useStorageRequestedSpaceWrn = findViewById(R.id.storage_space_warning_tv);
        useStorageRequestedSpaceWrn.setTypeface(useStorageRequestedSpaceWrn.getTypeface(), Typeface.BOLD);

        TextView dirChooserWarn = findViewById(R.id.dir_chooser_warning_tv);
        dirChooserWarn.setTypeface(dirChooserWarn.getTypeface(), Typeface.BOLD);

        // Views are bound first because loadData writes into them.
        loadLayout();
        loadData();
    }

    @Override
    public void onPause() {
        // Saving on pause covers leaving by back, home or another screen. A stored copy is written
        // only when it differs from the snapshot, which is then updated.
        SettingsDto settings = fetchData();
        if (settings != null && (!settings.isEqual(initSettings))) {
            initSettings = settings;

            SettingsDto.saveSettings(SettingsActivity.this, initSettings);
        }

        super.onPause();
        // The closing transition applies only when the activity is finishing, not when another
        // screen merely covers it.
        if (this.isFinishing()) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    public void processAfterCopyFiles(final boolean success) {
        //return to main thread and do UI works
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets this be called from a background thread such as the move
        // callback.
        mainHandler.post(() -> notifyPathChanged(success));
    }
}

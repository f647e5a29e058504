/*
 * Holds the user's playback, notification, seek and download preferences. They are persisted as
 * one JSON string under the settings key of the com.bridenia_preferences SharedPreferences
 * file. saveSettings serializes them with Gson, records that JSON as a Settings ActionLog, and
 * then stores it. getSetting reads the string back, drops an obsolete key and deserializes it,
 * falling back to defaults on any failure. isEqual compares the preferences without
 * lastChangeDate.
 */
package com.bridenia.DataModel.ObjectModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;

import app.update.SentryScopeCallback;
import app.update.AppUtil;

import io.sentry.Sentry;

public class SettingsDto {

    private boolean resumePlaying;
    private boolean playImmediately;
    private boolean playNextTrackInAlbum;
    private boolean showPrevNextInNotification;
    private boolean showSeekingBtnInPlayer;
    /**
     * The constructor defaults the forward seek amount to 30 and the rewind amount to 10.
     */
    private int amountOfSeekPlayPosition;
    private int amountOfSeekRewindPlayPosition;
    private boolean downloadViaWifi;
    private boolean autoDownload;
    /**
     * Starts at 0. It is saved and loaded with the other fields, but isEqual ignores it.
     */
    private Long lastChangeDate;

    /**
     * These defaults serve a fresh install and every failed load. Gson also runs this constructor,
     * so keys missing from the stored JSON keep these values.
     */
    public SettingsDto() {
        resumePlaying = true;
        playImmediately = false;
        playNextTrackInAlbum = true;
        showPrevNextInNotification = false;
        showSeekingBtnInPlayer = true;
        amountOfSeekPlayPosition = 30;
        amountOfSeekRewindPlayPosition = 10;
        downloadViaWifi = false;
        autoDownload = true;
        lastChangeDate = 0l;
    }

    public int getAmountOfSeekPlayPosition() {
        return amountOfSeekPlayPosition;
    }

    public int getAmountOfSeekRewindPlayPosition() {
        return amountOfSeekRewindPlayPosition;
    }

    public Long getLastChangeDate() {
        return lastChangeDate;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public boolean isDownloadViaWifi() {
        return downloadViaWifi;
    }

    /**
     * Compares every preference field except lastChangeDate, and null gives false. A new
     * preference field must be added here, or changes to it will go unnoticed.
     */
    public boolean isEqual(SettingsDto settingsDto) {

        return settingsDto != null
                && resumePlaying == settingsDto.resumePlaying
                && playImmediately == settingsDto.playImmediately
                && playNextTrackInAlbum == settingsDto.playNextTrackInAlbum
                && showPrevNextInNotification == settingsDto.showPrevNextInNotification
                && showSeekingBtnInPlayer == settingsDto.showSeekingBtnInPlayer
                && amountOfSeekPlayPosition == settingsDto.amountOfSeekPlayPosition
                && amountOfSeekRewindPlayPosition == settingsDto.amountOfSeekRewindPlayPosition
                && downloadViaWifi == settingsDto.downloadViaWifi
                && autoDownload == settingsDto.autoDownload;
    }

    public boolean isPlayImmediately() {
        return playImmediately;
    }

    public boolean isPlayNextTrackInAlbum() {
        return playNextTrackInAlbum;
    }

    public boolean isResumePlaying() {
        return resumePlaying;
    }

    public boolean isShowPrevNextInNotification() {
        return showPrevNextInNotification;
    }

    public boolean isShowSeekingBtnInPlayer() {
        return showSeekingBtnInPlayer;
    }

    public void setAmountOfSeekPlayPosition(int amountOfSeekPlayPosition) {
        this.amountOfSeekPlayPosition = amountOfSeekPlayPosition;
    }

    public void setAmountOfSeekRewindPlayPosition(int amountOfSeekRewindPlayPosition) {
        this.amountOfSeekRewindPlayPosition = amountOfSeekRewindPlayPosition;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public void setDownloadViaWifi(boolean downloadViaWifi) {
        this.downloadViaWifi = downloadViaWifi;
    }

    public void setLastChangeDate(Long lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public void setPlayImmediately(boolean playImmediately) {
        this.playImmediately = playImmediately;
    }

    public void setPlayNextTrackInAlbum(boolean playNextTrackInAlbum) {
        this.playNextTrackInAlbum = playNextTrackInAlbum;
    }

    public void setResumePlaying(boolean resumePlaying) {
        this.resumePlaying = resumePlaying;
    }

    public void setShowPrevNextInNotification(boolean showPrevNextInNotification) {
        this.showPrevNextInNotification = showPrevNextInNotification;
    }

    public void setShowSeekingBtnInPlayer(boolean showSeekingBtnInPlayer) {
        this.showSeekingBtnInPlayer = showSeekingBtnInPlayer;
    }

    /**
     * Returns true only when settings is non-null and serializing, logging and queuing the write
     * all succeed. The write uses apply, so it is queued, not finished, when this returns.
     */
    public static boolean saveSettings(Context context, SettingsDto settings) {

        // The editor is opened before the null check, so a null context throws here even when
        // settings is null.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit();

        if (settings != null) {

            try {

                String settingString = new Gson().toJson(settings);

                // The JSON itself is the log payload, and -1 fills the id argument that the follow
                // code fills with an entity id.
                ActionLog changeSettingLog = new ActionLog(TargetType.Settings, ActionType.UserData,
                        settingString, -1);

                ActionLogRO.AddLogToDB(changeSettingLog);

                editor.putString("settings", settingString);
                // changeSettings is cleared in the same apply as the new settings string, so both
                // values land together.
                editor.putBoolean("changeSettings", false);
                editor.apply();

                return true;

            } catch (Exception e) {
                Log.e(TAG, "saveSettings: ", e);
                AppUtil.reportException(e);

                editor.putBoolean("changeSettings", true);
                editor.apply();
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Always returns an object: either the stored settings or a fresh default SettingsDto when
     * reading or parsing fails.
     */
    public static SettingsDto getSetting(Context context) {

        String settingFromSP = "";
        try {
            // An absent key yields "{}", which parses to an object with no fields, so every
            // preference keeps its constructor default.
            settingFromSP = context.getSharedPreferences(
                    "com.bridenia_preferences",
                    Context.MODE_PRIVATE).getString("settings", "{}");

            Gson gson = new Gson();
            JsonObject jsonObject = JsonParser.parseString(settingFromSP).getAsJsonObject();
            // drop the obsolete key and keep the remaining settings
            if (jsonObject.has("saveInExternalStorage")) {
                jsonObject.remove("saveInExternalStorage");
                // The text is rebuilt only when the obsolete key was found; otherwise the stored
                // string is parsed unchanged.
                settingFromSP = jsonObject.toString();
            }
            // Gson sets only the keys that are present and ignores unknown ones. For example,
            // stored {"autoDownload":false} gives all defaults except autoDownload false.
            return gson.fromJson(settingFromSP, SettingsDto.class);

        } catch (Exception e) {
            Log.e(TAG, "getSetting: ", e);
            // Hands the raw stored text and 1 to SentryScopeCallback for the current scope before
            // the exception is reported.
            Sentry.configureScope(new SentryScopeCallback(settingFromSP != null ? settingFromSP : "", 1));
            AppUtil.reportException(e);
            return new SettingsDto();
        }
    }

    /**
     * The log tag shared by saveSettings and getSetting.
     */
    private static final String TAG = "SettingsDto";
}

/*
 * Stores a volume-boost level from 0 to 4 in the app's private preferences and applies it to the
 * host's prepared MediaPlayer as a LoudnessEnhancer on its audio session. Each apply releases any
 * earlier enhancer first and makes a new one only when the level's gain is above zero.
 */
package com.bridenia.View.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import app.update.AppConfig;
import app.update.AppUtil;

final class PlayerLoudnessController {

    private static final String TAG = "PlayerLoudness";
    /**
     * Target gain per level in millibels, indexed by level: level 0 adds nothing and level 4 asks
     * for 3500 mB.
     */
    private static final int[] VOLUME_BOOST_GAIN_MB = {0, 800, 1500, 2500, 3500};
    private static final int VOLUME_BOOST_MAX_LEVEL = VOLUME_BOOST_GAIN_MB.length - 1;
    /**
     * Level used when only the older on/off flag is stored and it is true.
     */
    private static final int LEGACY_BOOST_ON_LEVEL = 2;

    private final PlayerActivity host;
    private LoudnessEnhancer loudnessEnhancer;
    private int level;

    public PlayerLoudnessController(PlayerActivity host) {
        this.host = host;
    }

    public int getLevel() {
        return level;
    }

    public void loadPersistedLevel() {
        SharedPreferences preferences = preferences();
        if (preferences.contains("volumeBoostLevel")) {
            // A stored level is clamped, so an out-of-range value such as 9 becomes 4.
            level = clampLevel(preferences.getInt("volumeBoostLevel", 0));
            return;
        }

        level = preferences.getBoolean("volumeBoostEnabled", false) ? LEGACY_BOOST_ON_LEVEL : 0;
    }

    public void setLevel(int newLevel) {
        // Both keys are written so the boolean flag stays in step with the level (true for any
        // level above 0).
        level = clampLevel(newLevel);
        preferences().edit()
                .putInt("volumeBoostLevel", level)
                .putBoolean("volumeBoostEnabled", level > 0)
                .apply();
        apply();
    }

    public void apply() {
        MediaPlayer mediaPlayer = host.getMediaPlayer();
        // Does nothing until the player exists and is prepared; the level is kept and used on the
        // next call.
        if (mediaPlayer == null || !host.isPlayerPrepared()) {
            return;
        }

        int audioSessionId = mediaPlayer.getAudioSessionId();
        if (audioSessionId <= 0) {
            return;
        }

        int gainMb = VOLUME_BOOST_GAIN_MB[clampLevel(level)];
        // Any earlier enhancer is released before the gain check, so level 0 removes an active
        // boost.
        release();
        if (gainMb <= 0) {
            return;
        }

        try {
            loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
            loudnessEnhancer.setTargetGain(gainMb);
            loudnessEnhancer.setEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "applyVolumeBoost: ", e);
            AppUtil.reportException(e);
            // A failed create or configure leaves no half-set enhancer behind.
            release();
        }
    }

    public void release() {
        AudioEffect effect = loudnessEnhancer;
        if (effect == null) {
            return;
        }

        // Disabling and releasing are tried separately, so a failure in one still lets the other
        // run and the field is always cleared.
        try {
            effect.setEnabled(false);
        } catch (Exception ignored) {
        }
        try {
            effect.release();
        } catch (Exception ignored) {
        }
        loudnessEnhancer = null;
    }

    private SharedPreferences preferences() {
        int defaultMode = AppConfig.defaultMode;
        return host.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
    }

    private static int clampLevel(int level) {
        // Keeps the level within 0 to 4: -1 becomes 0 and 7 becomes 4.
        return Math.max(0, Math.min(level, VOLUME_BOOST_MAX_LEVEL));
    }
}

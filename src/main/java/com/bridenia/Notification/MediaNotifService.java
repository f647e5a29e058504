/*
 * Receives the intents fired by the media notification's buttons and forwards each action to the
 * shared player. If no player exists yet, it first restarts playback of the last media and album
 * stored by MediaUtil and then applies the action. START_NOT_STICKY means the system does not
 * recreate the service with a null intent after killing it.
 */
package com.bridenia.Notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.View.player.PlayerBase;

import app.update.MediaUtil;

public class MediaNotifService extends Service {
    private static final String TAG = "MediaNotifService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIncomingActions(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIncomingActions(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        // When no player instance exists, it is rebuilt from the saved media and album so that the
        // button press still takes effect.
        if (PlayerBase.getInstance() == null) {
            Media playingMedia = MediaUtil.getPlayingMedia(this);
            Album playingAlbum = MediaUtil.getPlayingAlbum(this);
            MediaUtil.playMedia(this, playingMedia, playingAlbum, true);
        }

        // Checked again: startActivity is asynchronous, so right after playMedia there is usually
        // still no instance, and the action is then dropped (the restarted player follows its
        // own play-immediately setting).
        if (PlayerBase.getInstance() != null) {
            String action = intent.getAction();
            // ACTION_PLAY toggles between pause and play. Actions are compared case-insensitively,
            // and unknown actions are ignored.
            if (action.equalsIgnoreCase(NotificationCenter.ACTION_PLAY)) {
                if (PlayerBase.getInstance().isPlaying()) {
                    PlayerBase.getInstance().pause();
                } else {
                    PlayerBase.getInstance().play();
                }
            } else if (action.equalsIgnoreCase(NotificationCenter.ACTION_NEXT)) {
                PlayerBase.getInstance().nextPlay();
            } else if (action.equalsIgnoreCase(NotificationCenter.ACTION_PREV)) {
                PlayerBase.getInstance().prevPlay();
            } else if (action.equalsIgnoreCase(NotificationCenter.ACTION_FAST_REWIND)) {
                PlayerBase.getInstance().fastRewindPlay();
            } else if (action.equalsIgnoreCase(NotificationCenter.ACTION_FAST_FORWARD)) {
                PlayerBase.getInstance().fastForwardPlay();
            } else if (action.equalsIgnoreCase(NotificationCenter.ACTION_STOP)) {
                PlayerBase.getInstance().stop();
            }
        }
    }

}

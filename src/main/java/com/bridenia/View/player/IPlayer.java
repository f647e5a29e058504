/*
 * Playback controls of the player screen, used by the audio router, the media notification
 * service, the floating player strip and the adjust-audio dialog.
 */
package com.bridenia.View.player;

public interface IPlayer {
    void initializePlayer();

    void play();

    void pause();

    void stop();

    boolean isPlaying();

    void seekTo(int positionMs);

    void nextPlay();

    void prevPlay();

    void fastForwardPlay();

    void fastRewindPlay();

    int getCurrentPositionMs();

    int getDurationMs();

    float getPlaybackSpeed();

    void setPlayerAudioAdjustment(float speed);

    int getVolumeBoostLevel();

    void setVolumeBoostLevel(int level);
}

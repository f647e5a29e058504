/*
 * Keeps media output on the normal-mode loudspeaker route unless an external output is detected,
 * and pauses and resumes the IPlayer around audio focus changes. start requests focus, applies the
 * route and registers a proximity listener; every sensor reading reapplies the route.
 * stopProximitySensor and releaseAudioFocus undo these steps. pausedByFocusLoss makes regained
 * focus resume playback only when this class paused it.
 */
package com.bridenia.View.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Routes player audio to the main speaker (not the earpiece) unless a wired,
 * Bluetooth or USB output is connected, and handles audio focus.
 */
final class PlayerAudioRouter implements AudioManager.OnAudioFocusChangeListener, SensorEventListener {

    private static final String TAG = "PlayerAudioRouter";

    private final Context context;
    private final AudioManager audioManager;
    private final IPlayer player;

    private SensorManager sensorManager;
    private boolean proximityRegistered;
    /**
     * Set only when a focus loss paused playback, so a user's own pause is not undone on regaining
     * focus.
     */
    private boolean pausedByFocusLoss;

    public PlayerAudioRouter(Context context, IPlayer player) {
        this.context = context;
        this.player = player;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (audioManager != null) {
            // Focus changes then arrive in onAudioFocusChange.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        ensureMediaRoute();
        registerProximitySensor();
    }

    public void ensureMediaRoute() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later any communication device is cleared before forcing normal
                // mode.
                audioManager.clearCommunicationDevice();
            }
            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            // The speakerphone is forced only without an external output, so headphones and
            // Bluetooth keep the audio.
            if (!isExternalOutputConnected()) {
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            Log.w(TAG, "ensureMediaRoute: ", e);
        }
    }

    private boolean isExternalOutputConnected() {
        if (audioManager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                // Wired, Bluetooth A2DP or SCO, and USB outputs count as external; any other
                // device type does not.
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_USB_DEVICE
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        }
        // Before API 23 only wired headsets and Bluetooth A2DP are checked.
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }

    private void registerProximitySensor() {
        if (proximityRegistered) return;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) return;
        // Stores registerListener's result, so a failed registration is attempted again on the
        // next start.
        proximityRegistered = sensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopProximitySensor() {
        if (sensorManager != null && proximityRegistered) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
            proximityRegistered = false;
        }
    }

    public void releaseAudioFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            Log.w(TAG, "releaseAudioFocus cleanup: ", e);
        }
        // Focus is abandoned even if the route cleanup threw.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                ensureMediaRoute();
                // Resumes only playback that a focus loss paused.
                if (!player.isPlaying() && pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    player.play();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.isPlaying()) {
                    pausedByFocusLoss = true;
                    player.pause();
                }
                // Transient losses pause as well, but only a permanent loss reapplies the route;
                // other focus values such as ducking are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    ensureMediaRoute();
                }
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The route is reasserted on every proximity reading.
        ensureMediaRoute();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

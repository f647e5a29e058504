/*
 * Shows a dialog for a PlayerBase with two sliders: playback speed and volume boost. Speed changes
 * go to setPlayerAudioAdjustment on every value change. Boost changes are applied only on user
 * drags and again when the touch is released. Both sliders start from the player's current values,
 * clamped to their ranges. Boost labels come from a fixed array indexed by the rounded boost
 * level.
 */
package com.bridenia.View.dialog;

import app.transition.TypedFactory;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.bridenia.R;
import com.bridenia.View.player.PlayerBase;

import java.text.DecimalFormat;
import java.util.Objects;

public class AdjustAudioDialog {
    /**
     * The array index is the boost level, so valid levels run from 0 to 4.
     */
    private static final String[] VOLUME_BOOST_LABELS = {"خاموش", "کم", "متوسط", "زیاد", "خیلی زیاد"};

    public static String[] getVolumeBoostLabels() {
        return VOLUME_BOOST_LABELS;
    }
    public static String volumeBoostLabel(float level) {
        // The value is rounded before indexing and is not clamped. For example, 2.4 gives index 2,
        // while anything that rounds outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return VOLUME_BOOST_LABELS[Math.round(level)];
    }
    public static String formatSpeedLabel(float speed) {
        return speed + "x";
    }

    @SuppressLint("SetTextI18n")
    public static void selectTrackListDialog(PlayerBase context){
        // Attaching a dialog to an activity that is finishing or destroyed fails, so in that case
        // nothing is shown.
        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.AdjustAudioDialogStyle);
            LayoutInflater inflater = context.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_adjust_audio, null);
            builder.setView(dialogView);

            Dialog alertDialog = builder.show();
            alertDialog.setCanceledOnTouchOutside(true);

            Window window = alertDialog.getWindow();
            // Fails fast with NullPointerException if the dialog has no window, before the
            // background is changed.
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            builder.setCancelable(false);

            // Clamps the player's speed to between 0.5 and 2. For example, 3.0 becomes 2 and 0.25
            // becomes 0.5.
            float playbackSpeed = (float) Math.min(2, Math.max(0.5, context.getPlaybackSpeed()));
            // "#.##" shows at most two decimals and drops trailing zeros: 1.0 shows as "1x" and
            // 1.25 as "1.25x".
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            TextView valueTV = dialogView.findViewById(R.id.valueTV);
            valueTV.setText(decimalFormat.format(playbackSpeed) + "x");

            Slider speedSlider = dialogView.findViewById(R.id.sliderSpeed);
            speedSlider.setValue(playbackSpeed);
            speedSlider.setLabelFormatter(new TypedFactory(25));

            // There is no fromUser check here, so the label and the player are updated on
            // programmatic changes as well as drags.
            Slider.OnChangeListener sliderChangeListener = (slider, value, fromUser) -> {
                valueTV.setText(decimalFormat.format(value) + "x");
                context.setPlayerAudioAdjustment(value);
            };
            speedSlider.addOnChangeListener(sliderChangeListener);

            // Clamps the stored level into the label range so the array index is valid: 7 becomes
            // 4 and -1 becomes 0.
            int boostLevel = Math.max(0, Math.min(context.getVolumeBoostLevel(), VOLUME_BOOST_LABELS.length - 1));
            TextView boostValueTV = dialogView.findViewById(R.id.boostValueTV);
            boostValueTV.setText(VOLUME_BOOST_LABELS[boostLevel]);
            Slider boostSlider = dialogView.findViewById(R.id.sliderVolumeBoost);
            boostSlider.setValue(boostLevel);
            boostSlider.setLabelFormatter(new TypedFactory(26));

            Slider.OnChangeListener boostChangeListener = (slider, value, fromUser) -> {
                // Skips changes not made by the user, so the setValue call above does not apply
                // the level again.
                if (!fromUser) return;
                int level = Math.round(value);
                boostValueTV.setText(VOLUME_BOOST_LABELS[level]);
                context.setVolumeBoostLevel(level);
            };
            boostSlider.addOnChangeListener(boostChangeListener);

            Slider.OnSliderTouchListener boostTouchListener = new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider slider) {
                }
                @Override
                public void onStopTrackingTouch(Slider slider) {
                    // Reads the slider's final value when the touch ends and applies the rounded
                    // level, so the last position is committed even if no change was reported at
                    // release.
                    int level = Math.round(((Slider) slider).getValue());
                    boostValueTV.setText(getVolumeBoostLabels()[level]);
                    context.setVolumeBoostLevel(level);
                }
            };
            boostSlider.addOnSliderTouchListener(boostTouchListener);
        }
    }
}

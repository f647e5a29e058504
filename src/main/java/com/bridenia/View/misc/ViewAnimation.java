/*
 * Shows and hides the player's small floating buttons and their labels: init hides them, showIn
 * slides them up and fades them in, showOut does the reverse and hides them at the end.
 */
package com.bridenia.View.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewAnimation {
    private static final long DURATION = 200;

    public static void init(View... views) {
        for (View v : views) {
            if (v == null) continue;
            v.setVisibility(View.GONE);
            v.setTranslationY(v.getHeight());
            v.setAlpha(0f);
        }
    }

    public static void showIn(View... views) {
        for (View v : views) {
            if (v == null) continue;
            v.setVisibility(View.VISIBLE);
            v.setAlpha(0f);
            v.setTranslationY(v.getHeight());
            v.animate().setDuration(DURATION).translationY(0).alpha(1f).setListener(null).start();
        }
    }

    public static void showOut(View... views) {
        for (View v : views) {
            if (v == null) continue;
            v.animate().setDuration(DURATION).translationY(v.getHeight()).alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }
}

/*
 * Stand-in for the AppIntro library (com.github.appintro), written for this project because no
 * registry serves it: the page transformers that the app picks, as ViewPager transformers.
 */
package com.github.appintro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class AppIntroPageTransformerType implements ViewPager.PageTransformer {

    /** Turns each page around its vertical axis as it slides. */
    public static final class Flow extends AppIntroPageTransformerType {
        public static final Flow INSTANCE = new Flow();

        private Flow() {
        }

        @Override
        public void transformPage(View page, float position) {
            page.setRotationY(position * -30f);
        }
    }
}

/*
 * Builds a first-run introduction pager on top of AppIntro and sends the user to MainActivity when
 * it is finished or skipped. Which slides it contains depends on AppConfig.membershipEnabled.
 * attachBaseContext applies the saved locale before the ViewPump wrap. onCreate adjusts the window
 * and its decor view before calling super.onCreate, and adds every slide after that call. Only the
 * done path records the isShowAppIntro flag in the shared preferences file; the skip path opens
 * MainActivity without writing it.
 */
package com.bridenia.View.activities;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.MainThreadPoster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroPageTransformerType;
import com.bridenia.R;
import com.bridenia.View.fragments.IntoPageFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AppIntroActivity extends AppIntro {

    @Override
    public void attachBaseContext(Context base) {
        // The ViewPump wrapper is built around the context that applySavedLocale returns, so the
        // locale step has to come first.
        base = AppUtil.applySavedLocale(base);
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View decorView = getWindow().getDecorView();
        // The listener hands every insets object back unchanged. The posted requestApplyInsets
        // runs on a later pass of the view's message queue, so the decor view dispatches insets
        // again after this setup.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> insets);
        decorView.post(decorView::requestApplyInsets);

        super.onCreate(savedInstanceState);

        // With membership on, the pager ends with five slides: three here, the shared one below
        // and the final one. With it off there are two: the single slide in the else branch and
        // the shared one. Each slide takes a title, body text, a drawable and a colour parsed from
        // a hex string.
        if (AppConfig.membershipEnabled) {
            addSlide(IntoPageFragment.newInstance("علامت قفل",
                    "یعنی برای باز کردن این سخنرانی نیاز به ورود به نرم\u200cافزار (حساب کاربری) یا خرید طرح (اشتراک) دارید.\r\n" +
                            "برای این کار کافی است سخنرانی مدنظر خود را لمس کنید.",
                    R.drawable.ic_lock, Color.parseColor("#FFAB00")));

            addSlide(IntoPageFragment.newInstance("علامت فلش و درصد",
                    "مشخص می\u200cکند که با باز کردن این سخنرانی از میزان اعتبار شما یک واحد کاسته می\u200cشود.\r\n" +
                            "برای هر سخنرانی در هر گوشی فقط یکبار این کاهش اعتبار از حساب کاربر انجام می\u200cشود.",
                    R.drawable.ic_flash, Color.parseColor("#ff5252")));
            addSlide(IntoPageFragment.newInstance("علامت تیک (کنار تصویر)",
                    "بیان\u200cگر این است که شما قبلاً این سخنرانی را باز کرده\u200cاید.\r\n" +
                            "پس طبیعتاً بدون کسر اعتبار به سخنرانی دسترسی دارید.",
                    R.drawable.ic_check, Color.parseColor("#00BFA5")));
        } else {
            addSlide(IntoPageFragment.newInstance("علامت تیک (کنار تصویر)",
                    "بیان\u200cگر این است که شما قبلاً این سخنرانی را باز کرده\u200cاید.",
                    R.drawable.ic_check, Color.parseColor("#00BFA5")));
        }

        // Added outside both conditions, so this slide is present in every configuration.
        addSlide(IntoPageFragment.newInstance("علامت تیک دوگانه (دوتایی)",
                "نشان می\u200cدهد که شما قبلاً این سخنرانی را تا انتها گوش کرده\u200cاید.",
                R.drawable.ic_check2, Color.parseColor("#00B0FF")));

        if (AppConfig.membershipEnabled) {
            addSlide(IntoPageFragment.newInstance("پخش زنده جلسات (آنلاین)",
                            "پخش برخط جلسات (بصورت زنده) فقط در بازه زمانی برگزاری جلسه فعال بوده و قابلیت اجرا دارد.",
                            R.drawable.ic_live, Color.parseColor("#7C4DFF")
                    )
            );
        }

        setWizardMode(false);
        setTransformer(AppIntroPageTransformerType.Flow.INSTANCE);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the flag may reach storage after MainActivity has started.
        SharedPreferences sharedPref = getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isShowAppIntro", true);
        editor.apply();
        Intent intent = new Intent(AppIntroActivity.this, MainActivity.class);
        // MainActivity is started only while isActivityAlive reports true for this activity. The
        // transition override below runs either way.
        if (MainThreadPoster.isActivityAlive(this)) {
            startActivity(intent);
            MainThreadPoster.postToActivity(this);
        }
        overridePendingTransition(
                R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Unlike onDonePressed, nothing is written to preferences here, so isShowAppIntro keeps
        // whatever value it already had.
        super.onSkipPressed(currentFragment);
        Intent intent = new Intent(AppIntroActivity.this, MainActivity.class);
        if (MainThreadPoster.isActivityAlive(this)) {
            startActivity(intent);
            MainThreadPoster.postToActivity(this);
        }
        overridePendingTransition(
                R.anim.enter_from_left, R.anim.exit_to_right);
    }

}

/*
 * Shows a splash screen with a configurable logo and a processed background image, then decides
 * when to leave for the next screen. After the first layout pass, startSplashLoading chooses
 * between an offline path and an online path. The online path starts a server reachability probe
 * and a user-data sync on separate threads and requests base info through ApiService. Navigation
 * can be triggered both by a delayed timer and by the onLoad callback. The shared callMainActivity
 * flag makes sure only the first of these starts the next activity.
 */
package com.bridenia.View.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.DigitNormalizer;
import app.update.GraphicUtils;
import app.update.MainThreadPoster;
import app.update.MediaUtil;
import app.update.MinPaddingInsetsListener;

import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;
import com.bridenia.View.misc.Blur;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity implements ApiService.OnInfoProcessed {

    private static final String TAG = "SplashActivity";
    /**
     * Target total splash time in milliseconds when no cached base info exists; the delay before
     * navigation is what remains of it after startup work.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 2500;
    /**
     * Short fixed delay used whenever cached base info already exists, whether or not the device
     * is online.
     */
    private static final int SPLASH_DISPLAY_LENGTH_WITH_CACHE = 400;

    /**
     * Created during construction on the main thread, so its callbacks run on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideActionBar();
        }
    };
    boolean apiFinished = false;
    /**
     * Set once navigation has been started or abandoned after a failed load; the timer path and
     * onLoad both check it, so the next screen is launched at most once.
     */
    boolean callMainActivity = false;

    @Override
    public void attachBaseContext(Context newBase) {
        // Views inflated for this activity pass through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View splashCover = findViewById(R.id.splashCover);
        int paddingLeft = splashCover.getPaddingLeft();
        int paddingRight = splashCover.getPaddingRight();
        MinPaddingInsetsListener insetsListener = new MinPaddingInsetsListener(paddingLeft, paddingRight);
        ViewCompat.setOnApplyWindowInsetsListener(splashCover, insetsListener);
        ViewCompat.requestApplyInsets(splashCover);
        ViewCompat.requestApplyInsets(splashCover);

        ImageView logoView = findViewById(R.id.ivSplashLogo);
        // A value of 0 means no override is configured, so the bundled default logo is used.
        int override = AppConfig.logoResId;
        if (override != 0) {
            logoView.setImageResource(override);
        } else {
            logoView.setImageResource(R.drawable.mt1);
        }

        TextView versionText = findViewById(R.id.tvSplashVersion);
        versionText.setText("\u0646\u0633\u062e\u06c0 " + DigitNormalizer.normalizeDigits("2.3.2"));

        applyBlurBackgroundAsync();

        // Posting to the decor view defers loading until after onCreate returns, so the layout can
        // appear before network checks begin.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.startSplashLoading();
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Removing any queued run first keeps repeated onPostCreate calls from stacking several
        // hide requests.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    private void applyBlurBackgroundAsync() {
        ImageView target = findViewById(R.id.layout_home);
        // Turning the drawable into a bitmap happens off the main thread; only the final step is
        // posted back to the UI thread.
        Thread blurThread = new Thread(() -> applyBlurToView(target));
        blurThread.start();
    }

    private void applyBlurToView(ImageView view) {
        try {
            Bitmap bitmap = GraphicUtils.drawableToBitmap(getResources().getDrawable(R.drawable.bg__));
            runOnUiThread(() -> setBlurredBackground(view, bitmap));
        } catch (Exception e) {
            // On failure nothing is posted, so the image view keeps whatever the layout defines.
            Log.w(TAG, "applyBlurBackgroundAsync: using default splash background", e);
        }
    }

    private void setBlurredBackground(ImageView target, Bitmap bitmap) {
        // The activity may already be finishing by the time the background thread posts back, so
        // the result is dropped in that case.
        if (isFinishing() || target == null) {
            return;
        }

        View dummyView = new View(this);
        dummyView.setTag("F");

        // Radius 3 over a copy scaled down three times, so the result follows whatever size bg__
        // decodes to.
        Bitmap blurred = Blur.of(target.getContext(), bitmap, 3, 3);
        target.setImageDrawable(new BitmapDrawable(getResources(), blurred));
    }

    void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    void checkServerReachable(boolean hasBaseInfoCache) {
        // Runs on a worker thread because the probe does blocking network I/O; UI feedback is
        // posted back with runOnUiThread.
        if (!checkServerReachable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With cached base info, an unreachable server is ignored and the app
                    // continues on the cached data.
                    if (!hasBaseInfoCache) {
                        Toast.makeText(SplashActivity.this,
                                "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0642\u0637\u0639 \u0627\u0633\u062a",
                                Toast.LENGTH_SHORT).show();
                        try {
                            AppUtil.showConfirmDialog(SplashActivity.this, SplashActivity.class);
                        } catch (Exception dialogEx) {
                            Log.e(TAG, "startSplashLoading - UtilNetwork.NoInternetDialog: ", dialogEx);
                            AppUtil.reportException(dialogEx);
                        }
                    }
                }
            });
        }
    }

    // Sends a HEAD request to the server; any 2xx or 3xx answer counts as reachable
    private boolean checkServerReachable() {
        if (AppUtil.isNetworkConnected(this)) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) (new URL(AppConfig.serverUrl).openConnection());
                urlc.setRequestMethod("HEAD");
                // Connect and read are each capped at 2000 ms; a slow or silent server ends in an
                // exception and a false result. A 404 answer also gives false.
                urlc.setConnectTimeout(2000);
                urlc.setReadTimeout(2000);
                urlc.connect();
                int responseCode = urlc.getResponseCode();
                return (200 <= responseCode && responseCode <= 399);
            } catch (Exception e) {
                Log.w("UtilNetwork", "isInternetAvailable: ", e);
                return false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        } else {
            return false;
        }
    }

    void startSplashLoading() {
        boolean hasBaseInfoCache = MediaUtil.hasCachedBaseInfo();
        // Offline with a cache, the app proceeds after 400 ms. Offline without a cache, it stops
        // here and shows the confirm dialog. A toast is shown only if opening that dialog throws.
        if (!AppUtil.isNetworkConnected(this)) {
            if (hasBaseInfoCache) {
                openMainWithDelay(SPLASH_DISPLAY_LENGTH_WITH_CACHE);
                return;
            }
            try {
                AppUtil.showConfirmDialog(this, SplashActivity.class);
            } catch (Exception ex) {
                Log.e(TAG, "startSplashLoading - UtilNetwork.NoInternetDialog: ", ex);
                AppUtil.reportException(ex);
                Toast.makeText(this,
                        "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0642\u0637\u0639 \u0627\u0633\u062a",
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        long startTime = System.currentTimeMillis();
        // The probe and the sync run concurrently and are not awaited; navigation timing below
        // does not depend on either of them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkServerReachable(hasBaseInfoCache);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                initAppState();
            }
        }).start();

        UserClient userClient = UserClient.getUserClient(this);
        ApiService api = new ApiService(this);
        // The stored phone number is sent when available; otherwise an empty string is passed in
        // its place.
        if (userClient != null && userClient.getPhoneNumber() != null) {
            api.getBaseInfo(new BaseInfoParser(this, this), userClient.getPhoneNumber());
        } else {
            api.getBaseInfo(new BaseInfoParser(this, this), "");
        }

        if (hasBaseInfoCache) {
            openMainWithDelay(SPLASH_DISPLAY_LENGTH_WITH_CACHE);
            return;
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        // Example: if 300 ms passed since startTime, the delay is 2500 - 300 = 2200 ms. If 2450 ms
        // passed, 50 is raised to the 100 ms floor.
        long delay = Math.max(100, SPLASH_DISPLAY_LENGTH - elapsedTime);
        openMainWithDelay(delay);
    }

    private void openMainWithDelay(long delayMillis) {
        // Bound to the main looper, so navigation always runs on the UI thread regardless of the
        // calling thread.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been destroyed during the delay, so it is checked before
                // navigating.
                if (!MainThreadPoster.isActivityAlive(SplashActivity.this)) {
                    return;
                }
                SplashActivity.this.navigateToMainIfNeeded();
            }
        }, delayMillis);
    }

    void navigateToMainIfNeeded() {
        if (callMainActivity || !MainThreadPoster.isActivityAlive(this)) {
            return;
        }

        int override = AppConfig.logoResId;

        SharedPreferences isShowAppIntro = getSharedPreferences("com.bridenia_preferences", MODE_PRIVATE);
        Intent intent;
        // A missing or false preference sends the user to AppIntroActivity; only a stored true
        // goes straight to MainActivity.
        if (isShowAppIntro.getBoolean("isShowAppIntro", false)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, AppIntroActivity.class);
        }

        // The flag is set before startActivity, so a second caller (timer or onLoad) returns at
        // the guard above.
        callMainActivity = true;
        if (MainThreadPoster.isActivityAlive(this)) {
            startActivity(intent);
            MainThreadPoster.postToActivity(this);
        }
    }

    void initAppState() {
        MediaUtil.syncUserData(this);
    }

    @Override
    public void onLoad(boolean isSuccess) {
        apiFinished = true;
        // A failed load is tolerated when cached base info exists; only when both are missing does
        // this path show an error and skip navigation.
        if (!isSuccess && !MediaUtil.hasCachedBaseInfo()) {
            callMainActivity = true;
            Toast.makeText(this,
                    "\u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u067e\u0627\u06cc\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u0628\u0627 \u0634\u06a9\u0633\u062a \u0645\u0648\u0627\u062c\u0647 \u0634\u062f!",
                    Toast.LENGTH_SHORT).show();
            try {
                AppUtil.showConfirmDialog(this, SplashActivity.class);
            } catch (Exception ex) {
                Log.e(TAG, "onLoad - UtilNetwork.NoInternetDialog: ", ex);
                AppUtil.reportException(ex);
            }
            return;
        }

        // On success this may run before the splash timer fires; the timer's later call then sees
        // callMainActivity and does nothing.
        navigateToMainIfNeeded();
    }
}

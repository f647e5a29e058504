/*
 * Builds the about screen: it sets the title, logo, app name and optional description, then
 * attaches handlers for showing the update log, checking for a new version, replaying the intro,
 * and opening Telegram and WhatsApp links. The log and intro handlers share the
 * "com.bridenia_preferences" file through the keys "lastVersion", "updateLog" and
 * "showViewIntroStatus". Version checks go through UpdateChecker against AppConfig.UPDATE_URL.
 */
package com.bridenia.View.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.button.MaterialButton;
import com.bridenia.R;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.View.dialog.UpdateDialog;

import app.update.UpdateChecker;
import app.update.AppConfig;
import app.update.AppUtil;
import app.update.DigitNormalizer;

import org.json.JSONArray;

public class AboutUsActivity extends BaseActivity {
    private static final String TAG = "AboutUsActivity";

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whether there is an action bar depends on the theme, so the title is set only when one
        // exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("درباره ما");
        }

        setContentView(R.layout.activity_about_us);
        ImageView logoImg = findViewById(R.id.about_logo_img);
        logoImg.setImageResource(AppConfig.logoResId);

        TextView aboutUsTitle = findViewById(R.id.about_us_title);
        aboutUsTitle.setTypeface(aboutUsTitle.getTypeface(), Typeface.BOLD);
        String appName = getResources().getString(R.string.app_name);
        aboutUsTitle.setText("درباره نرم‌افزار "+appName);

        TextView txtDesc = findViewById(R.id.about_desc_tv);
        // When hideDescription is set, the view keeps whatever text the layout defines.
        if (!AppConfig.hideDescription) {
            txtDesc.setText("این نرم‌افزار در سال ۱۳۹۹ به هدف جمع‌آوری و آرشیو سخنرانی‌های برخی از علما و خطبای عامل ایجاد گردیده است. " + "سعی کرده‌ایم بستری مناسب برای استفاده‌ی مخاطبان از این منابع ارزشمند را فراهم کنیم."
            );
        }

        TextView txtAppDescBox = findViewById(R.id.about_app_desc_box);
        txtAppDescBox.setTypeface(txtAppDescBox.getTypeface(), Typeface.BOLD);

        TextView txtHelpDevelopersBox = findViewById(R.id.about_help_developers_box);
        txtHelpDevelopersBox.setTypeface(txtHelpDevelopersBox.getTypeface(), Typeface.BOLD);

        TextView txtLastVersionBox = findViewById(R.id.about_last_version_box);
        String versionName = "2.3.2";
        // The label is the prefix plus the version, with its digits passed through
        // DigitNormalizer. The underline covers the whole string, from 0 to its length.
        SpannableString content = new SpannableString("نسخۀ " + DigitNormalizer.normalizeDigits(versionName));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtLastVersionBox.setText(content);
        txtLastVersionBox.setOnClickListener(v12 -> {
            onCheckVersionClick(v12);
        });

        MaterialButton btnCheckUpdate = findViewById(R.id.about_check_update_btn);
        btnCheckUpdate.setOnClickListener(view -> {
            onUpdateCheckClick(view);
        });

        MaterialButton showLogBtn = findViewById(R.id.about_show_intro_btn);
        showLogBtn.setOnClickListener(v1 -> onShowIntroClick(v1));

        // the resource holds an "@name" handle; only the part after '@' is used
        String telegramId = getResources().getString(R.string.support_telegram).substring(getResources().getString(R.string.support_telegram).indexOf('@') + 1);
        LinearLayout btnTelegram = findViewById(R.id.about_telegram_btn);
        btnTelegram.setOnClickListener(v -> {
            onOpenTelegramClick(telegramId, v);
        });

        // The support link is the wa.me base followed by the raw text of a string resource, with
        // no encoding applied.
        String supportUrl = "https://wa.me/"+getResources().getString(R.string.support_whatsapp);
        LinearLayout btnSupport = findViewById(R.id.about_support_btn);
        btnSupport.setOnClickListener(v -> {
            onOpenLinkClick(supportUrl, v);
        });

        ActionLogRO.AddOpenPageLog(10, "درباره ما");
    }


    /**
     * Keeps the current lastVersion, which is "0.0.0" when nothing is stored, then overwrites it
     * with "0.0.1" and runs UpdateChecker. Its callback hands the kept value and the same editor
     * to showUpdateLog so the value can be written back.
     */
    void onCheckVersionClick(View view) {
        int localVersionCode = AppConfig.logoResId;
        SharedPreferences preferences = getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        String lastVersionNumber = preferences.getString("lastVersion", "0.0.0");
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        String newVersionNumber = "0.0.1";
        editor.putString("lastVersion", newVersionNumber);
        editor.apply();

        new UpdateChecker(this, true, comeFromSplash -> showUpdateLog(editor, lastVersionNumber, preferences, comeFromSplash)).execute(AppConfig.UPDATE_URL);

    }

    private void showUpdateLog(SharedPreferences.Editor editor, String lastVersionNumber, SharedPreferences preferences , boolean comeFromSplash) {
            // The earlier value is restored and the dialog shown only for a non-splash origin;
            // otherwise lastVersion stays "0.0.1" and nothing appears.
            if (!comeFromSplash) {
                editor.putString("lastVersion", lastVersionNumber);
                editor.apply();
                String updateLogJson = preferences.getString("updateLog", "");
                // An empty or missing updateLog shows nothing. A value that is not a valid JSON
                // array is logged and reported instead of shown. The dialog is always given
                // "0.0.0" as its version argument.
                if (updateLogJson.length() > 0) {
                    try {
                        JSONArray updateLog = new JSONArray(updateLogJson);
                        UpdateDialog.showUpdateDialog(this, updateLog, "0.0.0");
                    } catch (Exception e) {
                        Log.e(TAG, "showLogBtn.setOnClickListener: ", e);
                        AppUtil.reportException(e);
                    }
                }
            }
    }


    void onUpdateCheckClick(View view) {
        // No callback is passed here. The connectivity check runs before execute, so an offline
        // tap only shows a toast.
        UpdateChecker updateChecker = new UpdateChecker(this,true, null);
        if (AppUtil.isNetworkConnected(this)) {
            updateChecker.execute(AppConfig.UPDATE_URL);
        } else {
            Toast.makeText(
                            this,
                            "جهت بررسی نسخۀ جدید باید به اینترنت متصل باشید",
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }

    void onShowIntroClick(View view1) {
            int localVersionCode = AppConfig.logoResId;
            // Writes 0 to showViewIntroStatus before AppIntroActivity starts. apply() stores the
            // value asynchronously, but the in-memory preferences are updated at once, so the new
            // activity already reads 0.
            int requestedVersion = 0;
            SharedPreferences.Editor editor = getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit();
            editor.putInt("showViewIntroStatus", requestedVersion);
            editor.apply();
            startActivity(new Intent(this, AppIntroActivity.class));
    }

    void onOpenTelegramClick(String telegramId, View v) {
        String telegramChannelLink = "tg://resolve?domain=" + telegramId;
        Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramChannelLink));
        try {
                startActivity(telegramIntent);
        } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e);
        }
    }
    void onOpenLinkClick(String location, View v) {
            // This follows the same pattern for any URI: a failed launch is logged and the user is
            // not told.
            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
            try {
                startActivity(telegramIntent);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e);
            }
    }
}

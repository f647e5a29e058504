/*
 * Checks a remote JSON feed for app updates. doInBackground fetches the body as text.
 * onPostExecute parses it as an array, stores it, shows a dialog or an update prompt, and reports
 * the outcome to an OnInfoProcessed callback. The installed version is the literal 2.3.2, compared
 * through compareVersions against stored preferences and the first entry of the feed. Creating the
 * checker registers a DownloadCompleteReceiver, which reads downloadId from this object to decide
 * whether a finished download should be installed.
 */
package app.update;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridenia.Api.ApiService.OnInfoProcessed;
import com.bridenia.View.activities.BaseActivity;
import com.bridenia.View.dialog.UpdateDialog;
import com.bridenia.View.player.PlayerPlatformHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateChecker extends AsyncTask {
    public final BaseActivity activity;
    public final boolean force;
    public final OnInfoProcessed listener;
    public DownloadManager downloadManager;
    /**
     * Stays 0 until assigned, and DownloadCompleteReceiver ignores broadcasts while it is 0 or
     * below.
     */
    public long downloadId;
    public final DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(this, 0);

    public UpdateChecker(BaseActivity activity, boolean force, OnInfoProcessed listener) {
        this.activity = activity;
        this.force = force;
        this.listener = listener;
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        // From API 33 the receiver is registered through PlayerPlatformHelper; earlier versions
        // use ContextCompat with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) {
            PlayerPlatformHelper.registerActivityReceiver(activity, downloadReceiver, filter);
        } else {
            ContextCompat.registerReceiver(activity, downloadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /** Compares dotted versions part by part as numbers, e.g. "2.10.0" is newer than "2.3.2". */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, so "2.3" equals "2.3.0"; a non-numeric part throws
            // NumberFormatException.
            int c = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0, i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Shows the download prompt for a newer remote version; unless both versions have three
     * numeric parts, nothing is shown.
     */
    public final void showUpdatePrompt(String remoteVersion) {
        String currentVersion = "2.3.2";
        String[] currentParts = currentVersion.split("\\.");
        String[] remoteParts = remoteVersion.split("\\.");
        if (!remoteVersion.matches("\\d+\\.\\d+\\.\\d+") || !currentVersion.matches(
                "\\d+\\.\\d+\\.\\d+")) {
            return;
        }
        if (currentParts.length != 3 || remoteParts.length != 3) {
            return;
        }
        // Level 1 when the major part grows, 2 when the minor part grows, else 3. Against 2.3.2,
        // "3.0.0" gives 1, "2.4.0" gives 2 and "2.3.5" gives 3.
        int updateLevel;
        if (Integer.parseInt(remoteParts[0]) > Integer.parseInt(currentParts[0])) {
            updateLevel = 1;
        } else if (Integer.parseInt(remoteParts[1]) > Integer.parseInt(currentParts[1])) {
            updateLevel = 2;
        } else {
            updateLevel = 3;
        }
        BaseActivity ctx = this.activity;
        SharedPreferences prefs = ctx.getSharedPreferences("com.bridenia_preferences", 0);
        String lastAlertedVersion = prefs.getString("lastVersionUpdateAlarm", "1.0.0");
        // Major and minor updates prompt on every check; a patch update prompts only when it is
        // newer than the last version alerted or when force is set.
        boolean shouldAlert =
                updateLevel != 3 || compareVersions(remoteVersion, lastAlertedVersion) > 0 || this.force;
        if (shouldAlert) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx, 0);
            builder.setTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631");
            String message = "\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 (\u0646\u0633\u062e\u06c0 2.3.2) \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f. \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644\u06cc\u062f \u0622\u062e\u0631\u06cc\u0646 \u0646\u0633\u062e\u0647 (" + remoteVersion + ") \u0631\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646\u06cc\u062f\u061f";
            String normalizedMessage = DigitNormalizer.normalize(message);
            builder.setMessage(normalizedMessage);
            // The negative button receives updateLevel, and UpdateDialogListener finishes the
            // activity when that level is 1.
            builder.setPositiveButton("\u0628\u0644\u0647", new ApkDownloadClickListener(this, remoteVersion));
            UpdateDialogListener listener = new UpdateDialogListener(this, updateLevel);
            builder.setNegativeButton("\u062e\u06cc\u0631", listener);
            // A major-update dialog cannot be dismissed by back or by an outside touch, which
            // leaves the two buttons as the only way out.
            if (updateLevel == 1) {
                builder.setCancelable(false);
                Dialog dialog = builder.show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                builder.show();
            }
            // Recording the version after showing is what suppresses a repeat patch prompt on
            // later checks.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastVersionUpdateAlarm", remoteVersion);
            editor.apply();
        }
    }

    /**
     * Reads the whole response body from urls[0] as text, one line at a time with a newline after
     * each. Any exception is logged and reported and yields null, which onPostExecute treats as
     * failure.
     */
    @Override
    public final Object doInBackground(Object[] urls) {
        // execute(url) on this raw AsyncTask hands an Object[], not a String[]
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL((String) urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder result = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    result.append(line).append("\n");
                } else {
                    return result.toString();
                }
            }
        } catch (Exception e) {
            Log.e("JsonTask", "doInBackground: ", e);
            AppUtil.reportException(e);
        } finally {
            // The connection and reader are closed on every path, including the return from inside
            // the loop.
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("JsonTask", "doInBackground-finally: ", e);
                    AppUtil.reportException(e);
                }
            }
        }
        return null;
    }

    /**
     * Calls onLoad(true) only when the body parses as a non-empty JSON array; null, empty text, an
     * empty array or any exception ends with onLoad(false).
     */
    @Override
    public final void onPostExecute(Object response) {
        String jsonResponse = (String) response;
        BaseActivity activity = this.activity;
        super.onPostExecute(jsonResponse);
        OnInfoProcessed callback = this.listener;
        if (jsonResponse != null) {
            try {
                if (!jsonResponse.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(jsonResponse);
                    if (jsonArray.length() > 0) {
                        JSONObject obj = jsonArray.getJSONObject(0);
                        SharedPreferences prefs = activity.getSharedPreferences(
                                "com.bridenia_preferences", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The raw response is stored under updateLog before any dialog is shown.
                        editor.putString("updateLog", jsonResponse);
                        editor.apply();
                        String lastNotifiedVersion = prefs.getString("lastVersion", "0.0.0");
                        boolean updateAvailable = false;
                        // A stored lastVersion below 2.3.2 lets UpdateDialog.showUpdateDialog run
                        // with the array and that version; once it reports true, lastVersion
                        // becomes 2.3.2, so this branch is skipped on later checks.
                        if (compareVersions(lastNotifiedVersion, "2.3.2") < 0) {
                            boolean shown = UpdateDialog.showUpdateDialog(activity, jsonArray,
                                    lastNotifiedVersion);
                            if (shown) {
                                updateAvailable = true;
                                editor.putString("lastVersion", "2.3.2");
                                // The same editor is applied again so the second value is also
                                // persisted.
                                editor.apply();
                                if (!this.force) {
                                    MediaUtil.syncAndRefresh(activity);
                                }
                            }
                        }
                        // If the dialog above was not shown, the version of the first entry
                        // decides: newer than 2.3.2 opens the prompt, and otherwise a forced check
                        // shows a toast.
                        if (!updateAvailable && obj.has("version") && compareVersions(obj.getString(
                                "version"), "2.3.2") > 0) {
                            showUpdatePrompt(obj.getString("version"));
                        } else if (!updateAvailable && this.force) {
                            Toast.makeText(activity,
                                    "\u0634\u0645\u0627 \u0627\u0632 \u0622\u062e\u0631\u06cc\u0646 \u0646\u0633\u062e\u06c0 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u062f", 0).show();
                        }
                        if (callback != null) {
                            callback.onLoad(true);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("JsonTask", "onPostExecute: ", ex);
                AppUtil.reportException(ex);
            }
        }
        if (callback != null) {
            callback.onLoad(false);
        }
    }
}

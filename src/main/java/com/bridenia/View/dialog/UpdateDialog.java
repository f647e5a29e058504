/*
 * Builds an update-notes dialog from a JSON array of release logs. showUpdateDialog keeps only
 * logs whose version is newer than the installed one and flattens each into a header row followed
 * by its improvement rows. That flat string list feeds a RecyclerView adapter inside an inflated
 * layout, and the layout is set as the view of the dialog builder before the dialog is
 * shown. The dismiss button is wired through DialogButtonClickListener, whose default branch
 * routes back to dismissDialog here. The boolean result tells the caller whether there was
 * anything to put in the dialog.
 */
package com.bridenia.View.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.update.AppUtil;
import app.update.UpdateChecker;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridenia.R;
import com.bridenia.View.adapter.UpdateLogDialogAdapter;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateDialog {
    private static final String TAG = "UpdateDialog";

    /**
     * Reached from DialogButtonClickListener's default branch; the view argument is passed along
     * but never used.
     */
    public static void dismissDialog(AlertDialog Dialog2, View ignoredView) {
        cancelDialog(Dialog2, ignoredView);
    }

    private static void cancelDialog(AlertDialog Dialog2, View ignoredView) {
        Dialog2.cancel();
    }

    /**
     * Returns false without inflating a dialog when the activity is null, finishing or destroyed,
     * when the log array is null or empty, or when no entry passes the version filter.
     */
    public static boolean showUpdateDialog(Activity activity, JSONArray updateLogs, String localVersion) {

        if (activity == null || activity.isFinishing() || activity.isDestroyed() || updateLogs == null || updateLogs.length() <= 0)
            return false;

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "Samim-FD.ttf");
        View psd = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);

        // populate list
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < updateLogs.length(); i++) {
            try {
                JSONObject log = updateLogs.getJSONObject(i);
                if (log.has("version") && log.has("improvements")) {
                    // Both bounds compare the versions part by part as numbers: with localVersion
                    // "2.3.0", an entry "2.3.1" passes, while "2.3.0" itself is excluded. Entries
                    // above "2.3.2", such as "2.10.0", are dropped.
                    if (UpdateChecker.compareVersions(log.getString("version"), localVersion) > 0 && UpdateChecker.compareVersions(log.getString("version"), "2.3.2") <= 0) {
                        // The "title:" prefix sets each version header row apart from the plain
                        // improvement rows added right after it in the same list.
                        items.add("title:\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0646\u0633\u062e\u06c0 " + log.getString("version") + " :");
                        JSONArray improvements = log.getJSONArray("improvements");
                        for (int j = 0; j < improvements.length(); j++) {
                            items.add(improvements.getString(j));
                        }
                    }
                }
            } catch (Exception e) {
               // A malformed entry is logged, reported and skipped, so one bad log does not stop
               // the remaining ones from being read.
               Log.e(TAG, "showUpdateDialog: ", e);
               AppUtil.reportException(e);
            }
        }

        if (items.size() == 0)
            return false;


        RecyclerView recycler = psd.findViewById(R.id.dialog_update_text);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recycler.setLayoutManager(lm);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recycler.setItemAnimator(animator);
        // Keeps as many off-screen row views as there are rows.
        recycler.setItemViewCacheSize(items.size());

        UpdateLogDialogAdapter adapter = new UpdateLogDialogAdapter(activity, items, typeface);
        recycler.setAdapter(adapter);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.CleanDialog);
        builder.setView(psd);

        AlertDialog Dialog2 = builder.show();

        Window window = Dialog2.getWindow();
        // requireNonNull throws if the created dialog has no window.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Dialog2.setCancelable(false);

        MaterialButton btnUnderstand = psd.findViewById(R.id.btn_dismiss_change_log);
        // Index 3 falls through to DialogButtonClickListener's default branch, which cancels this
        // dialog.
        btnUnderstand.setOnClickListener(new DialogButtonClickListener(Dialog2, 3));
        return true;
    }
}

/*
 * Routes one broadcast to one of two handlers, chosen by type. With type 0 the target is an
 * UpdateChecker. When a download-complete broadcast carries that checker's downloadId and
 * DownloadManager reports the download as successful, the local path of the downloaded file goes
 * to AppUtil.installApk. Any other type forwards the broadcast to a WindowReceiverHost without
 * reading the intent.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.window.WindowReceiverHost;

import java.io.File;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * Selects the handler in onReceive and fixes how target is cast, so a target of the wrong
     * class for its type fails with ClassCastException on the first broadcast.
     */
    public final int type;
    public final Object target;

    public DownloadCompleteReceiver(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context receiverContext, Intent intent) {
        switch (type) {
            case 0:
                // This is -1 when the extra is missing, which never matches, because only a
                // downloadId above zero is accepted below.
                long id = intent.getLongExtra("extra_download_id", -1L);
                DownloadManager downloadManager = (DownloadManager) receiverContext.getSystemService(
                        "download");
                UpdateChecker outer = (UpdateChecker) target;
                if (outer.downloadId > 0L && outer.downloadId == id && downloadManager != null) {
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(
                            outer.downloadId);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex("status");
                        if (cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                            int uriIndex = cursor.getColumnIndex("local_uri");
                            String uriString = cursor.getString(uriIndex);
                            if (uriString != null) {
                                String filePath = Uri.parse(uriString).getPath();
                                if (filePath != null) {
                                    AppUtil.installApk(receiverContext, new File(filePath));
                                }
                            }
                        }
                    }
                    // The cursor is closed whether or not a row or a successful status was found.
                    cursor.close();
                }
                break;
            default:
                ((WindowReceiverHost) target).onReceive();
                break;
        }
    }
}

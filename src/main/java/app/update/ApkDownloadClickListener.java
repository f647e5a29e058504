/*
 * On a dialog click, scans the app's external Downloads folder for an APK whose archive reports
 * the app's own package and the wanted version name. If one is found, it is installed through
 * AppUtil.installApk. Otherwise the system DownloadManager is asked to fetch AppConfig.APK_URL
 * into that same folder. Either way the result lands on the shared UpdateChecker: downloadId is -1
 * after a local install or holds the enqueued id, and downloadManager is set only when
 * downloading.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.bridenia.R;
import com.bridenia.View.activities.BaseActivity;

import java.io.File;

public final class ApkDownloadClickListener implements DialogInterface.OnClickListener {
   public final UpdateChecker updater;
   public final String version;

   public ApkDownloadClickListener(UpdateChecker updater, String version) {
      this.updater = updater;
      this.version = version;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      // The button index is not consulted, so every click takes the same path.
      UpdateChecker updater = this.updater;
      BaseActivity activity = updater.activity;
      File downloadsDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      // A null or missing folder skips straight to downloading.
      if (downloadsDir != null && downloadsDir.exists() && downloadsDir.isDirectory()) {
         File[] files = downloadsDir.listFiles();
         if (files != null) {
            int count = files.length;

            // an already downloaded APK of the wanted version is installed directly
            for(int i = 0; i < count; ++i) {
               File file = files[i];
               // Only .apk names count, compared case-insensitively. Archives the package manager
               // cannot read give null and are skipped.
               if (file != null && file.exists() && file.getName().toLowerCase().endsWith(".apk")) {
                  PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                  if (packageInfo != null) {
                     String versionName = packageInfo.versionName;
                     if (activity.getPackageName().equals(packageInfo.packageName) && versionName.equals(this.version)) {
                        AppUtil.installApk(activity, file);
                        // The first match wins, and downloadId is reset to -1 since nothing is
                        // enqueued.
                        updater.downloadId = -1L;
                        return;
                     }
                  }
               }
            }
         }
      }

      updater.downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
      Uri uri = Uri.parse(AppConfig.APK_URL);
      DownloadManager.Request request = new DownloadManager.Request(uri);
      request.setAllowedNetworkTypes(3);
      request.setAllowedOverRoaming(false);
      request.setTitle("بروزرسانی نرم\u200cافزار");
      request.setDescription("دانلود اپلیکیشن " + activity.getResources().getString(R.string.app_name));
      // The target name comes from a string resource plus ".apk", inside the folder the scan above
      // reads. A finished download of the wanted version is therefore installed directly on a
      // later click.
      request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, activity.getResources().getString(R.string.app_name) + ".apk");
      updater.downloadId = updater.downloadManager.enqueue(request);
   }
}

/*
 * Static helpers used across the app: an update-confirm dialog, locale and system-bar setup, file
 * copying and moving, storage and document lookup, date parsing, device identification, network
 * checks, APK install, notification setup and map sorting. Several methods catch their own
 * exceptions, log them under a tag and pass them to reportException. reportException sends an
 * exception to Sentry, or only records an info breadcrumb when a connectivity or DNS failure
 * appears anywhere in its cause chain. moveNumericFiles relies on copyFile, and parseDate falls
 * back to the dateFormats patterns in order. getDeviceId and applySavedLocale persist values in
 * the shared preferences file com.bridenia_preferences.
 */
package app.update;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jaredrummler.android.device.DeviceName;
import com.bridenia.R;
import com.bridenia.Notification.NotificationCenter;
import com.bridenia.View.activities.ActionClickListener;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.adapter.MultiKeyComparator;
import com.bridenia.View.misc.MyAppInit;
import com.bridenia.View.player.PlayerBase;
import com.bridenia.View.player.PlayerPlatformHelper;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

public abstract class AppUtil {
    /**
     * Fallback patterns that parseDate tries in this order, each parsed as UTC, once the caller's
     * pattern (or its default) fails. The first two expect an ISO-like date-time with a numeric
     * zone such as +0000, and the second also takes seven fractional-second digits.
     */
    public static final String[]
        dateFormats = new String[]{"yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ",
        "MM dd, yyyy h:mm:ss a"};

    /**
     * Shows a modal, non-cancelable dialog inflated from dialog_message_rtl, with the Samim-FD
     * font applied to its title, message and three buttons. It returns without showing anything
     * when the activity is null, finishing or destroyed, so that no dialog is attached to a window
     * that is going away.
     */
    public static void showConfirmDialog(Activity activity, Class homeClass) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity, R.style.MyDialogTheme2);
        final Typeface iranSans = Typeface.createFromAsset(activity.getAssets() , "Samim-FD.ttf");
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_message_rtl, null);
        builder.setView(view);
        MaterialButton download_button = view.findViewById(R.id.btn_download);
        MaterialButton btn_exit = view.findViewById(R.id.btn_exit);
        MaterialButton go_home_button = view.findViewById(R.id.btn_home);
        TextView txt_title = view.findViewById(R.id.textView22);
        TextView txt_msg = view.findViewById(R.id.textView20);
        txt_title.setTypeface(iranSans); txt_msg.setTypeface(iranSans); btn_exit.setTypeface(iranSans);
        go_home_button.setTypeface(iranSans); download_button.setTypeface(iranSans);
        download_button.setTypeface(download_button.getTypeface(), Typeface.BOLD);
        // show() both creates and displays the dialog, so the cancel flags and the transparent
        // background are applied right after it appears. The transparent window background leaves
        // only the inflated layout's own drawing visible. A failure in this block is ignored, and
        // the dialog stays on screen.
        AlertDialog dialog = builder.show();
        try {
            dialog.setCancelable(false); dialog.setCanceledOnTouchOutside(false);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); }
        catch (Exception e) { }
        // The download and exit buttons both use UpdateDialogClickListener and differ only in
        // constructor argument order: (activity, dialog) versus (dialog, activity). The home
        // button passes homeClass, the dialog and the code 3 to ActionClickListener.
        download_button.setOnClickListener(new UpdateDialogClickListener(activity, dialog));
        btn_exit.setOnClickListener(new UpdateDialogClickListener(dialog, activity));
        go_home_button.setOnClickListener(new ActionClickListener(activity, homeClass, dialog, 3));
    }
    /**
     * Reads the saved language tag, splits it on an underscore and returns a context whose
     * configuration uses that locale; it also makes that locale the JVM default. Example: "fa_IR"
     * becomes Locale("fa", "IR"), while "en" with no underscore becomes Locale("en").
     */
    public static Context applySavedLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        String appLanguage = preferences.getString("language", "na");
        // "na" marks a language that was never set; the first call stores fa_IR, so later calls
        // and other readers of the key see the same value.
        if (appLanguage.equals("na")) { SharedPreferences.Editor editor = preferences.edit();
            appLanguage = "fa_IR"; editor.putString("language", "fa_IR"); editor.apply(); }
        String[] localeParts = appLanguage.split("_");
        Locale locale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(appLanguage); Locale.setDefault(locale);
        // Only the returned context is created from this configuration, so callers must use the
        // result for resources to load in the chosen locale.
        Configuration configuration = context.getResources().getConfiguration(); configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
    /**
     * Makes the status and navigation bars transparent and, on Android P and up, lets content
     * extend into short-edge display cutouts. On Android Q and up it removes the navigation
     * divider and forced contrast. Turning off both light-appearance flags gives light bar icons
     * suited to dark content.
     */
    public static void configureSystemBars(PlayerBase activity){Window window= activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT); window.setNavigationBarColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.P) {WindowManager.LayoutParams lp=window.getAttributes();lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;window.setAttributes(lp);}
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {window.setNavigationBarDividerColor(Color.TRANSPARENT); window.setNavigationBarContrastEnforced(false);}
        View decor1=window.getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor1);
        controller.setAppearanceLightStatusBars(false);controller.setAppearanceLightNavigationBars(false);
    }

    /**
     * Moves each regular file whose name is only digits, such as "1024", from sourceDir (or from
     * its parent when sourceDir is a file) into destDir, creating destDir if needed; names like
     * "12a" or "12.tmp" and subdirectories stay. A source is deleted only after copyFile succeeds
     * and the destination exists. The result is false if any copy fails, though the remaining
     * files are still processed; a null listing returns true.
     */
    public static boolean moveNumericFiles(File sourceDir, File destDir, boolean crypt) {
        if (sourceDir == null || destDir == null || !sourceDir.exists()) return false;
        File srcDirectory = sourceDir.isDirectory() ? sourceDir : sourceDir.getParentFile();
        if (!srcDirectory.exists()) return false;
        if (!destDir.exists() && !destDir.mkdirs()) return false;
        String[] files = srcDirectory.list(); boolean final_bol= true;boolean local_bol;
        if (files != null) for (String fileName : files) {
                File file = new File(srcDirectory, fileName);
                if (file.isFile() && file.getName().matches("\\d+")) { local_bol = AppUtil.copyFile(file, new File(destDir, fileName), crypt);
                    if (!local_bol) final_bol = false; if (local_bol && new File(destDir, fileName).exists()) file.delete(); }
            }
        return final_bol;
    }

    /**
     * Copies source to destination in 1 KB chunks, returning true on success and false after
     * logging and reporting an IOException. With crypt set, the buffer is XORed with a fixed
     * constant before each write, so copying the output again with crypt restores the original
     * bytes. Only the first length bytes of each chunk are written.
     */
    public static boolean copyFile(File source, File destination, boolean crypt) {
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(destination)) {
            byte[] buffer = new byte[1024]; int length;
            while ((length = is.read(buffer)) > 0) { if (crypt) for (int i = 0; i < buffer.length; i++) buffer[i] ^= 0x2B;
                os.write(buffer, 0, length); } return true; }
        catch (IOException e) { String msg= e.getMessage(); Objects.requireNonNull(msg); Log.e("UtilFile", msg);
            reportException(e); }
        return false;
    }

    /**
     * Depth-first search for the first EditText in the view tree, visiting children in index
     * order. When the tree has none, it returns the view it was given rather than null, so callers
     * must check the type of the result.
     */
    public static View findFirstEditText(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {View child = group.getChildAt(i); child= findFirstEditText(child);
                if (child instanceof EditText) return child; } }
        return view;
    }

    /**
     * Parses dateString as UTC with storedFormat, which defaults to a seven-digit
     * fractional-second pattern when null; a null dateString returns null at once. On a
     * ParseException each dateFormats pattern is tried in order, the first success is returned,
     * and null is returned if all fail. Any other exception, such as IllegalArgumentException from
     * an invalid pattern, is logged, reported and also yields null.
     */
    public static Date parseDate(String dateString, String storedFormat) {
        if (dateString == null) return null;
        try { if (storedFormat == null) storedFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";
            SimpleDateFormat sdf = new SimpleDateFormat(storedFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(dateString); }
        catch (ParseException pe) {
            for (String format : dateFormats) { try { SimpleDateFormat sdf = new SimpleDateFormat(format);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); return sdf.parse(dateString); }
                catch (ParseException pe2) { String msg= pe2.getMessage(); Objects.requireNonNull(msg); Log.w("Util", msg); } }
            return null; }
        catch (Exception e) { String msg= e.getMessage(); Objects.requireNonNull(msg);
            Log.e("Util", msg); reportException(e);return null; }
    }

    /**
     * Returns an identifier made of the manufacturer, device name, SDK level, Android release and
     * ANDROID_ID, which is stored under devId on the first call. Because apply() updates the
     * in-memory preferences at once, the final getString already sees the stored value.
     * defaultDeviceId, which has no device name, is returned only if devId is still absent.
     */
    public static String getDeviceId(Context applicationContext) {
        String defaultDeviceId = Build.MANUFACTURER+"-SDK"+Build.VERSION.SDK_INT +" (Android "+Build.VERSION.RELEASE+")-"+
                Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences notInitiatedPref= applicationContext.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
        if(!notInitiatedPref.contains("devId")) {
            SharedPreferences preferences = applicationContext.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit= preferences.edit();
            String deviceID= Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            DeviceName.init(applicationContext);
            // Each double space in the device name becomes one space, e.g. "X  Y" becomes "X Y"; a
            // run of three or more spaces is only partly reduced.
            edit.putString("devId", Build.MANUFACTURER+"-"+ DeviceName.getDeviceName().replace("  ", " ")+"-SDK"+Build.VERSION.SDK_INT +
                    "-Android "+Build.VERSION.RELEASE+"-"+deviceID);
            edit.apply(); }
        return notInitiatedPref.getString("devId", defaultDeviceId);
    }
    /**
     * Creates a new document inside the folder that treeUri points to, with treeUri's own MIME
     * type and display name, and returns it as a single-URI DocumentFile; it returns null when
     * creation fails. The document id comes from the tree id, replaced by the document id when
     * treeUri is also a document URI. A missing id throws IllegalArgumentException, and an
     * unbuildable URI throws NullPointerException.
     */
    public static DocumentFile createDocumentFile(Uri treeUri) {
        DocumentFile parentDocument = null; Context context = MyAppInit.getAppContext(); ContentResolver resolver = context.getContentResolver();
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) docId = DocumentsContract.getDocumentId(treeUri);
        if (docId == null) throw new IllegalArgumentException("Could not get document ID from Uri: " + treeUri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        if (documentUri == null) throw new NullPointerException("Failed to build documentUri from a tree: " + treeUri);
        // Content URIs take the name from the _display_name column of the first row, and file URIs
        // take it from the last path segment. Any error while resolving the name resets it to
        // "unknown".
        String mimeType = resolver.getType(treeUri); String displayName = "unknown";
        try { boolean nameResolved = false;
            if (treeUri.getScheme().equals("content")) { try (Cursor cursor = resolver.query(treeUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) { int nameIndex = cursor.getColumnIndex("_display_name");
                    displayName = cursor.getString(nameIndex); nameResolved = true; } } }
            else if (treeUri.getScheme().equals("file")) { displayName = treeUri.getLastPathSegment(); nameResolved = true; }
            // fall back to the last path segment when no name was found
            if (!nameResolved) { String path = treeUri.getPath(); int lastSlashIndex = path.lastIndexOf('/');
                if (lastSlashIndex != -1) displayName = path.substring(lastSlashIndex + 1); } }
        catch (Exception e) { String msg= e.getMessage(); Objects.requireNonNull(msg); Log.e("UtilFileSAF", msg);
            reportException(e); displayName = "unknown"; }
        // createDocument failures are logged and reported rather than thrown, which leaves docUri
        // null so the method returns null.
        Uri docUri = null; try { docUri = DocumentsContract.createDocument(context.getContentResolver(), documentUri, mimeType, displayName); }
        catch (Exception e) { Log.e("UtilFileSAF", "createDocument failed", e); reportException(e); }
        if (docUri != null) parentDocument = DocumentFile.fromSingleUri(context, docUri); return parentDocument;
    }

    /**
     * Picks the app-specific external files directory most likely to be removable storage. The
     * first pass drops null entries and paths with self, knox-emulated, sdcard0 or container
     * segments; the second skips emulated paths and keeps the one with the largest total space.
     * Example: given /storage/emulated/0/... and /storage/XXXX-XXXX/..., only the latter can win.
     * It returns null when nothing remains.
     */
    public static File findSdCardDirectory(Context context)
    {
        File targetLocation = null; File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        ArrayList<File> fileList= new ArrayList<>();
        for (File file : dirs) {/*removing mounted emulated memories*/
                if(file==null) continue; String path = file.getPath();
                if (path.contains(File.separator + "self" + File.separator)) continue;
                if (path.contains(File.separator + "knox-emulated" + File.separator)) continue;
                if (path.contains(File.separator + "sdcard0" + File.separator)) continue;
                if (path.contains(File.separator + "container" + File.separator)) continue;
                fileList.add(file); }
        for (File file : fileList) { String path = file.getPath();
            if (path.contains(File.separator + "emulated" + File.separator)) continue;
            if (targetLocation == null || file.getTotalSpace() > targetLocation.getTotalSpace())  targetLocation = file; }
        return targetLocation;
    }

    /**
     * Returns the full resource name of the view's id, or "no-id" when the view has no id; an id
     * missing from the view's resources makes getResourceName throw.
     */
    public static String getViewResourceName(View view){if (view.getId() == View.NO_ID) return "no-id"; return view.getResources().getResourceName(view.getId());}

    /**
     * Reads the access time through lstat, which reports on a symbolic link itself rather than on
     * its target. If that call fails, the lastModified() value read beforehand is returned
     * instead.
     */
    public static long getLastAccessTime2(File file) { long mtime = file.lastModified();
        try {
            return Os.lstat(file.getAbsolutePath()).st_atime;
        } catch (Exception e) {
            Log.e("UtilFile","## getLastAccessTime() failed " + e.getMessage() + " for file " + file, e);
            return mtime;
        } }

    public static boolean isNonEmpty(Object[] array) {
        return array != null && array.length > 0; }
    /**
     * Hides the soft keyboard using the window token of the focused view. When nothing has focus a
     * new, unattached View is used in its place, and any failure is only logged.
     */
    public static void hideKeyboard(final MainActivity activity){
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocusedView= activity.getCurrentFocus();
            if(currentFocusedView==null) currentFocusedView = new View(activity); IBinder windowToken = currentFocusedView.getWindowToken();
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        }
        catch (Exception e) {Log.e("Util", "hideKeyboard: ", e);}
    }

    /**
     * Starts the system installer for file. Above Android M the file is shared through the
     * FileProvider authority <package>.provider with a read grant, because file URIs can't be
     * shared there. On M and below the file is set to mode 644 so the installer can read it, then
     * passed as a file URI. FLAG_ACTIVITY_NEW_TASK lets context be a non-activity context.
     */
    public static void installApk(@NonNull Context context, @NonNull File file) {
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive"); }
        else { Log.d("UtilApkInstaller",file.toString());
            try {
                String[] command = {"chmod", "644", file.toString()};
                // The chmod process is started but not waited for, and an IOException from
                // starting it is ignored.
                new ProcessBuilder(command).start(); } catch (IOException ignored) {}
            Uri uri = Uri.fromFile(file); Log.d("UtilApkInstaller",uri.toString());
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive"); }
        context.startActivity(installIntent);
    }

    /**
     * Reports whether a network transport is present. On Android M and up the active network must
     * have Wi-Fi, cellular or Ethernet transport; only the transport is checked, not whether
     * internet access is validated. Below M an active network must exist, and the mobile or the
     * Wi-Fi network must report connected. Errors are logged and reported and give false.
     */
    public static boolean isNetworkConnected(Context applicationContext){
        try { ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){// On Android M and higher, use getActiveNetwork() and getNetworkCapabilities()
                    Network activeNetwork = cm.getActiveNetwork(); if (activeNetwork == null) return false;
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork); if (capabilities == null)  return false;
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        return true; return false;}
                else{// On older Android versions (below M), use getActiveNetworkInfo() and getNetworkInfo()
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork == null) return false;
                    // The variable wifi holds the TYPE_MOBILE info and wlan holds the TYPE_WIFI
                    // info.
                    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE/*to check cellular network state*/);
                    NetworkInfo wlan = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifi!=null && wifi.isConnected()) return true;
                    if (wlan!=null && wlan.isConnected()) return true;}}
        } catch (Exception e) {Log.e("UtilNetwork", "isNetworkConnected: ", e);
            reportException(e); }return false;
    }
    /**
     * True only when an active network exists and the Wi-Fi network info reports CONNECTED; the
     * Wi-Fi network need not be the active one. Exceptions are logged and reported and give false.
     */
    public static boolean isWifiConnected(Context applicationContext) {
        try {ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetworkInfo() == null || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null) return false;
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (Objects.requireNonNull(info).getState() == NetworkInfo.State.CONNECTED) return true; }
        catch (Exception e) { Log.e("UtilNetwork", "isWifiNetworkConnected: ", e);
            reportException(e); }return false;
    }

    /**
     * Adds an INFO breadcrumb to the Sentry scope so that it goes with later captured events; a
     * null or empty message is dropped.
     */
    public static void addBreadcrumb(String message) {
        if (message == null || message.isEmpty()) return;
        Breadcrumb crumb = new Breadcrumb();
        crumb.setMessage(message);
        crumb.setLevel(SentryLevel.INFO);
        Sentry.addBreadcrumb(crumb);
    }

    /** Whether the throwable or any cause is a connectivity/DNS failure (do not report as a crash). */
    private static boolean isDismissibleConnectivityOrDnsFailure(Throwable throwable) {
        // Walks outward along the cause chain, so a network error wrapped inside another exception
        // also counts.
        Throwable cur = throwable;
        while (cur != null) {
            if (cur instanceof UnknownHostException
            || cur instanceof ConnectException
            || cur instanceof SocketTimeoutException
            || cur instanceof NoConnectionError
            || cur instanceof TimeoutError
            || cur instanceof NetworkError) return true;

            // GaiException is matched by its class name string, not by instanceof.
            String name = cur.getClass().getName();
            if ("android.system.GaiException".equals(name)) return true;

            // The message checks catch DNS failures wrapped in other types, e.g. an IOException
            // whose message contains "Unable to resolve host".
            String message = cur.getMessage();
            if (message != null && (message.contains("Unable to resolve host")
            || message.contains("EAI_NODATA")
            || message.contains("No address associated with hostname"))) return true;

            cur = cur.getCause(); }
        return false;
    }

    /**
     * Routes exceptions to telemetry, and a null exception is ignored. Connectivity and DNS
     * failures become a network breadcrumb plus an info log, and any other exception is logged as
     * a warning and captured in Sentry.
     */
    public static void reportException(Exception e) {
        if (e == null) return;
        if (isDismissibleConnectivityOrDnsFailure(e)) {
            Log.i("AppTelemetry", "connectivity (not reported): " + e.getMessage());
            final Breadcrumb crumb = new Breadcrumb(); crumb.setCategory("network");
            crumb.setMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
            crumb.setLevel(SentryLevel.INFO); Sentry.addBreadcrumb(crumb); return; }
        Log.w("AppTelemetry", "recordException", e); Sentry.captureException(e);
    }
    /**
     * Logs the message as a warning and always captures it in Sentry, with no filtering.
     */
    public static void reportMessage(String message) {
        Log.w("AppTelemetry", message); Sentry.captureMessage(message);
    }
    /**
     * On Android O and up, creates the notification channel. On Android 13 (TIRAMISU) and up, it
     * also requests POST_NOTIFICATIONS with request code 101 when that permission is not granted,
     * and the result arrives in that activity's onRequestPermissionsResult. A null activity falls
     * back to MainActivity.getInstance(), and if that is also null nothing happens.
     */
    public static void setupNotificationChannel(@Nullable Activity activity){
        try { if (activity == null) activity= MainActivity.getInstance();
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlayerPlatformHelper.doNothing();
                NotificationChannel channel = PlayerPlatformHelper.createLowChannel(NotificationCenter.channel_ID, NotificationCenter.channel_name);
                activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);}}}
        catch (Exception e) { Log.e("NotificationPermission","requestPermissionForNotif: ",e);
            reportException(e); } }

    /**
     * Returns up to takeTop entries with the largest values, in descending value order, in a
     * LinkedHashMap; the values must be mutually Comparable. Example: {a=3, b=7, c=5} with takeTop
     * 2 gives {b=7, c=5}. takeTop 0 gives an empty map, a negative takeTop never reaches zero and
     * so keeps every entry, and an empty input is returned as it is.
     */
    public static Map takeTopEntries(HashMap normalMap, int takeTop){
        if(normalMap.size()==0) return normalMap; List<Map.Entry> list = new LinkedList<>(normalMap.entrySet());
        Collections.sort(list, (e1, e2) -> ((Comparable) e2.getValue()).compareTo(e1.getValue()));
        Map outputMap= new LinkedHashMap<>();
        for(Map.Entry entry: list){ if(takeTop!=0){ outputMap.put(entry.getKey(),(Comparable) entry.getValue()); takeTop--;}}
        return outputMap;
    }
    /**
     * Sorts list in place with a MultiKeyComparator built from type and 1; a null list is left
     * unchanged.
     */
    @SuppressWarnings({"SortingRequiresSort", "unchecked"})
    public static void sortByComparator(List list, final SortType type) {
        if (list != null) Collections.sort(list,new MultiKeyComparator(type,1));
    }

}

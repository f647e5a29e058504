/*
 * The app's settings. Every server address is derived from serverUrl, which points at this
 * machine: host 127.0.0.1 and the port of the system property "bridenia.server.port" (default
 * 8085). setServer changes it and recomputes the derived addresses.
 */
package app.update;

import com.bridenia.R;

public final class AppConfig {

    public static String serverUrl;
    public static String baseUrl;
    public static String imageBaseUrl;
    public static String IMAGE_BASE_URL;
    public static String UPDATE_URL;
    public static String APK_URL;
    public static String appUrl;

    public static String apiToken = "bridenia-client";
    public static String appName = "بریدنیا";

    public static boolean profileOptional = false;
    public static boolean subscriptionEnabled = true;
    public static boolean membershipEnabled = true;
    public static boolean showSettingsButton = true;
    public static boolean hideDescription = false;

    public static int logoResId = R.drawable.mt1;
    public static int appIcon = R.drawable.mt1;
    public static int notificationIcon = R.drawable.mt1;
    public static int versionCode = 20302;
    public static int state;
    public static int value;
    public static int defaultMode;

    static {
        setServer("http://127.0.0.1:" + System.getProperty("bridenia.server.port", "8085"));
    }

    public static void setServer(String url) {
        serverUrl = url;
        baseUrl = url + "/images/";
        imageBaseUrl = baseUrl;
        IMAGE_BASE_URL = baseUrl;
        UPDATE_URL = url + "/update/versions.json";
        APK_URL = url + "/update/app.apk";
        appUrl = APK_URL;
    }
}

/*
 * Handles Firebase Cloud Messaging for the app: subscribing once to a default topic, sending the
 * registration token to the app's server, saving data messages as MessageRO rows, and showing
 * notification messages. Whether the topic subscription succeeded is remembered in the shared
 * preferences file under isSetFcmDefaultTopic, and onNewToken clears that flag so a new token
 * leads to a fresh subscription. Token sending either uses a known token or fetches the current
 * one first, and both paths end by passing the server result to the optional callback. Only the
 * known-token path also saves the server's reported version as lastVersion.
 */
package com.bridenia.Notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.R;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.player.PlayerPlatformHelper;

import app.update.AppConfig;
import app.update.AppUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public static void SubscribeToTopic(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.bridenia_preferences", Context.MODE_PRIVATE);
        // Subscribes only while the flag is false. The flag is set only by the completion handler
        // on success, so a failed attempt is retried on the next call.
        if (!sharedPref.getBoolean("isSetFcmDefaultTopic", false)) {
            FirebaseMessaging.getInstance().subscribeToTopic("%all")
                    .addOnCompleteListener(task -> onTopicSubscribeComplete(sharedPref, task));
        }
    }

    public static void onTopicSubscribeComplete(SharedPreferences pref, Task<Void> task) {
        if (task.isSuccessful()) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("isSetFcmDefaultTopic", true);
            edit.apply();
        }
    }

    public static void SendFcmToken(Context context, String token, ApiService.OnInfoReceived callback) {
        // A non-empty token is sent directly; a null or empty one makes the method fetch the
        // current token from FirebaseMessaging and send that instead. The user id is the stored
        // user's phone number, or null when no UserClient exists.
        if (token!=null && token.length()>0){
            UserClient user = UserClient.getUserClient(context);
            String userId = (user == null) ? null : user.getPhoneNumber();
            new ApiService(context).sendFcmToken(
                    (succeed, result) -> handleTokenSendResult(context, callback, succeed, result), userId, token);
        }else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> onTokenFetchComplete(context, callback, task));
        }
    }

    private static void onTokenFetchComplete(Context context, ApiService.OnInfoReceived callback, Task<String> task) {
        // On a failed fetch, only a warning is logged and the callback is never called, so callers
        // must not wait on it.
        if (!task.isSuccessful()) {
            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new FCM registration token
        String token = task.getResult();
        UserClient user = UserClient.getUserClient(context);
        String userId = (user == null) ? null : user.getPhoneNumber();
        new ApiService(context).sendFcmToken(
                (succeed, result) -> notifyCallback(callback, succeed, result), userId, token);
    }

    private static void handleTokenSendResult(Context context, ApiService.OnInfoReceived callback, boolean succeed, JSONObject result) {
        try {
            // Saves the server's ver value only when the call succeeded and the reply contains
            // that key. The callback runs afterwards even if this step threw.
            if (succeed && result != null && result.has("ver")) {
                SharedPreferences sharedPref = context.getSharedPreferences(
                        "com.bridenia_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor pref = sharedPref.edit();
                pref.putString("lastVersion", result.getString("ver"));
                pref.apply();
            }
        } catch (Exception ex) {
            Log.e(TAG, "SendFcmToken: ", ex);
            AppUtil.reportException(ex);
        }
        if (callback != null)
            callback.onReceived(succeed, result);
    }

    private static void notifyCallback(ApiService.OnInfoReceived callback, boolean succeed, JSONObject result) {
        if (callback != null)
            callback.onReceived(succeed, result);
    }

    //region DataMessage
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message can carry both parts: the notification part is shown and the data part is also
        // saved.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification());
        }
        Map data = remoteMessage.getData();
        if (data.size() > 0) {
            Log.w(TAG, "Message data payload: " + data);
            // Each data message becomes an unread MessageRO stamped with the time of receipt.
            // Title and body are cast straight from the map, and imageUrl is null when its key is
            // absent.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.beginTransaction();
                MessageRO messageRO = realm.createObject(MessageRO.class);
                messageRO.setTitle((String) data.get("title"));
                messageRO.setBody((String) data.get("body"));
                messageRO.setImageUrl(data.containsKey("imageUrl") ? (String) data.get("imageUrl") : null);
                messageRO.setCheck(false);
                messageRO.setDate(new Date());
                realm.commitTransaction();
            } catch (Exception ex) {
                Log.e(TAG, "loadLayout: ", ex);
                AppUtil.reportException(ex);
            }

        }

    }
    //endregion

    //region NewToken
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        SharedPreferences sharedPref = getSharedPreferences(
                "com.bridenia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = sharedPref.edit();
        // Clearing the flag before SubscribeToTopic forces a new subscription for the refreshed
        // token.
        pref.putBoolean("isSetFcmDefaultTopic", false);
        pref.apply();
        SubscribeToTopic(this);
        // The token is sent to the server only while MainActivity has a live instance; otherwise
        // it is not sent from here.
        if (MainActivity.getInstance() != null) {
            SendFcmToken(this, token, null);
        }
    }
    //endregion

    //region Notification
    private void sendNotification(RemoteMessage.Notification messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once, and newer Android versions require
        // a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent
                        .FLAG_IMMUTABLE);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                AppConfig.appIcon));
        builder.setSmallIcon(AppConfig.appIcon);
        builder.setContentTitle(messageBody.getTitle());
        builder.setContentText(messageBody.getBody());
        builder.setAutoCancel(true);
        // notification sound attributes: content type sonification, usage notification
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and there a notification posted to a
        // channel that was never created is not shown. Creating an existing channel again has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlayerPlatformHelper.doNothing();
            NotificationChannel notificationChannel = PlayerPlatformHelper
                    .createDefaultChannel(channelId, NotificationCenter.channel_name
            );
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 0 means each new message replaces the previous notification instead of
        // stacking.
        if (notificationManager != null) notificationManager.notify(0, builder.build());
    }
    //endregion

}

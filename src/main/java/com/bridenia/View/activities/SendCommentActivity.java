/*
 * Lets a signed-in user type a message and send it. onSendClicked checks the network and the text,
 * disables the button and calls sendMessage. That method requires a user with a phone number, asks
 * Firebase for a messaging token to add as "FcmToken", and sends the body as JSON through
 * ApiService. The result is posted to the main thread, where a toast is shown and the callback
 * re-enables the button, finishing the screen on success.
 */
package com.bridenia.View.activities;

import app.update.AppUtil;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendCommentActivity extends BaseActivity {
    private static final String TAG = "SendCommentActivity";
    /**
     * Every toast and callback from the static helpers is posted through this main-looper handler.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    @Override
    public boolean shouldApplyImeInsetToRoot() {
        return true;
    }

    EditText comment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("ارسال پیام مستقیم");
        }

        setContentView(R.layout.activity_send_comment);
        comment = findViewById(R.id.comment);
        // Top-start gravity makes multi-line text begin at the top of the box.
        comment.setGravity(Gravity.TOP | GravityCompat.START);

        MaterialButton sendBtn = findViewById(R.id.btnSend);
        sendBtn.setOnClickListener(v -> onSendClicked(sendBtn, v));

        if (!AppUtil.isNetworkConnected(this))
            Snackbar.make(this.comment, "لطفاً اتصال به اینترنت خود را بررسی کنید", Snackbar.LENGTH_LONG).show();

        ActionLogRO.AddOpenPageLog(9, "تماس با ما");
    }

    private void onSendClicked(MaterialButton submitBtn, View view) {
        if (!AppUtil.isNetworkConnected(this)) {
            Snackbar.make(comment, "لطفاً اتصال به اینترنت خود را بررسی کنید", Snackbar.LENGTH_LONG).show();
            return;
        }

        final String text = comment.getText().toString().trim();
        if (text.length() > 0) {
            // Disabled until the callback arrives so repeated taps don't send duplicates.
            submitBtn.setEnabled(false);
            // The map must be mutable because sendMessage may add the FcmToken entry to it.
            sendMessage(SendCommentActivity.this, new HashMap<String, String>() {
                {
                    put("Body", text);
                }
            }, isSuccess -> onSendButtonReset(submitBtn, isSuccess));
        } else {
            Snackbar.make(comment, "لطفاً متن موردنظر خود را وارد بفرمایید", Snackbar.LENGTH_LONG).show();
            comment.requestFocus();
        }
    }

    public void onSendButtonReset(MaterialButton submitBtn, boolean isSuccess) {
        // The callback can arrive after the screen is closed; the button is then left alone.
        if (isFinishing() || isDestroyed())
            return;
        // Re-enabled on failure so the user can retry; on success the screen closes instead.
        submitBtn.setEnabled(true);
        if (isSuccess) {
            finish();
            overridePendingTransition(R.anim.medium_delay_animation, R.anim.exit_to_right);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Animate activity transition to close this activity
        if (isFinishing()) {
            overridePendingTransition(R.anim.medium_delay_animation, R.anim.exit_to_right);
        }
    }

    public interface SendMessageCallback {
        void onFinished(boolean success);
    }

    /**
     * Reports false so the caller's button is re-enabled.
     */
    private static void showAccountRequiredToast(Context context, SendMessageCallback callback) {
        Toast.makeText(context, "برای ارسال پیام ابتدا وارد حساب کاربری شوید", Toast.LENGTH_LONG).show();
        if (callback != null)
            callback.onFinished(false);
    }

    static void showSendResult(Context context, SendMessageCallback callback, boolean isSuccess, JSONObject response) {
        if (isSuccess)
            Toast.makeText(context, "ارسال پیام با موفقیت انجام شد", Toast.LENGTH_LONG).show();
        else {
            Log.e(TAG, "SendMessage failed: " + (response != null ? response.toString() : "null"));
            Toast.makeText(context, "ارسال پیام ناموفق بود", Toast.LENGTH_LONG).show();
        }
        if (callback != null)
            callback.onFinished(isSuccess);
    }

    /**
     * Moves the outcome off whatever thread ApiService calls back on, so toasts and the callback
     * run on the main thread.
     */
    public static void postSendResult(Context context, SendMessageCallback callback, boolean isSuccess, JSONObject response) {
        MAIN_HANDLER.post(() -> showSendResult(context, callback, isSuccess, response));
    }

    /**
     * If copying an entry fails, the JSON built so far is still sent.
     */
    private static void sendMessageToServer(Map<String, String> body, Context context, SendMessageCallback callback) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : body.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Log.e(TAG, "SendMessage build body: ", e);
            AppUtil.reportException(e);
        }

        ApiService apiService = new ApiService(context);
        apiService.sendMessage((res, result) -> postSendResult(context, callback, res, result), json.toString());
    }

    /**
     * A failed or empty token task never blocks the send; sendTask runs once either way, with or
     * without the token.
     */
    public static void attachFcmTokenAndRun(Map<String, String> body, Runnable sendTask, Task<String> tokenTask) {
        if (tokenTask.isSuccessful() && tokenTask.getResult() != null) {
            try {
                body.put("FcmToken", tokenTask.getResult());
            } catch (Exception e) {
                Log.w(TAG, "Could not attach FcmToken", e);
            }
        } else {
            Log.w(TAG, "FCM token unavailable, sending message without it");
        }
        sendTask.run();
    }

    public static void sendMessage(Context context, Map<String, String> body) {
        sendMessage(context, body, null);
    }

    /**
     * A null context reports false at once, without posting. The application context is kept, not
     * the activity, for the work that outlives this call. A user without a phone number gets a
     * toast and no request.
     */
    public static void sendMessage(Context context, Map<String, String> body, SendMessageCallback callback) {
        if (context == null) {
            if (callback != null) callback.onFinished(false);
            return;
        }
        final Context appContext = context.getApplicationContext();
        UserClient user = UserClient.getUserClient(appContext);
        if (user == null || user.getPhoneNumber() == null || user.getPhoneNumber().isEmpty()) {
            MAIN_HANDLER.post(() -> showAccountRequiredToast(appContext, callback));
            return;
        }

        Runnable sendTask = () -> sendMessageToServer(body, appContext, callback);

        try {
            // If Firebase messaging throws, the message is sent straight away without a token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> attachFcmTokenAndRun(body, sendTask, task));
        } catch (Exception e) {
            Log.w(TAG, "FirebaseMessaging unavailable, sending message without FCM token", e);
            AppUtil.reportException(e);
            sendTask.run();
        }
    }
}

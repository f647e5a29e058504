/*
 * Signs the user in with a phone number and the PIN that the server sends to it. The phone step
 * asks the server for a PIN; the PIN step has it checked. A verified PIN stores the user's profile
 * as the "user" preference and sets hasSignedUp, then the credit is fetched and the screen closes.
 * Its clicks, replies and deferred tasks come through LoginClickListener, LoginInfoCallback,
 * SwitchingCallback kind 2, LoginFocusRunnable and LoginRunnable.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.update.AppUtil;

import com.bridenia.Api.ApiService;
import com.bridenia.Api.SwitchingCallback;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private EditText phoneEdit;
    private EditText pinEdit;
    private View phoneLayout;
    private View pinLayout;
    private View progress;
    private View sendPhoneButton;
    private View verifyPinButton;
    private TextView pinMessage;
    /**
     * The number that the last PIN was sent to.
     */
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setActionBarTitle(getString(R.string.login_title));

        phoneEdit = findViewById(R.id.et_phone);
        pinEdit = findViewById(R.id.et_pin);
        phoneLayout = findViewById(R.id.phone_layout);
        pinLayout = findViewById(R.id.pin_layout);
        progress = findViewById(R.id.progress_login);
        pinMessage = findViewById(R.id.tv_pin_message);
        sendPhoneButton = findViewById(R.id.btn_send_phone);
        verifyPinButton = findViewById(R.id.btn_verify_pin);
        sendPhoneButton.setOnClickListener(new LoginClickListener(this, 0));
        verifyPinButton.setOnClickListener(new LoginClickListener(this, 1));

        phoneEdit.post(new LoginRunnable(this, 0));
    }

    @Override
    public void onBackPressed() {
        // From the PIN step, back returns to the phone step.
        if (pinLayout.getVisibility() == View.VISIBLE) {
            runFirstTask(this);
            return;
        }
        super.onBackPressed();
    }

    private static void refuse(LoginActivity activity, EditText field, String message) {
        field.setError(message);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The phone step's button: asks the server to send a PIN to the number typed in.
     */
    public static void onFirstClick(LoginActivity activity, View view) {
        String phone = activity.phoneEdit.getText().toString().trim();
        if (phone.isEmpty()) {
            refuse(activity, activity.phoneEdit, activity.getString(R.string.login_empty_phone));
            return;
        }
        activity.phoneEdit.post(new LoginFocusRunnable(activity, activity.phoneEdit, 0));
        runFourthTask(activity);
        new ApiService(activity).sendTelLogin(new LoginInfoCallback(activity, phone, 0), phone);
    }

    /**
     * The PIN step's button: has the PIN checked for the number it was sent to.
     */
    public static void onSecondClick(LoginActivity activity, View view) {
        String pin = activity.pinEdit.getText().toString().trim();
        if (pin.isEmpty()) {
            refuse(activity, activity.pinEdit, activity.getString(R.string.login_empty_pin));
            return;
        }
        activity.pinEdit.post(new LoginFocusRunnable(activity, activity.pinEdit, 0));
        runFourthTask(activity);
        new ApiService(activity).verifyPin(new SwitchingCallback(activity, view, activity.phone, 2), activity.phone, pin);
    }

    /**
     * Hides the soft keyboard of an input that has been submitted.
     */
    public static void handleInputView(LoginActivity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    /**
     * The reply to the PIN request: on success the PIN step is shown.
     */
    public static void onTelLoginInputResult(LoginActivity activity, String phone, boolean success, JSONObject result) {
        runThirdTask(activity);
        if (success) {
            activity.phone = phone;
            runSecondTask(activity);
        } else {
            Toast.makeText(activity, activity.getString(R.string.login_send_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The reply to the PIN check: a verified PIN stores the user and marks the sign-up, then the
     * user's credit is fetched; a wrong PIN is refused.
     */
    public static void invokeOnPinVerified(LoginActivity activity, View view, String phone, boolean success, JSONObject result) {
        runThirdTask(activity);
        if (!success) {
            refuse(activity, activity.pinEdit, activity.getString(R.string.login_wrong_pin));
            return;
        }
        try {
            JSONObject oUser = result != null ? result : new JSONObject();
            if (!oUser.has("PhoneNumber") && !oUser.has("phoneNumber")) {
                oUser.put("PhoneNumber", phone);
            }
            new UserClient(oUser).saveUserClient(activity);
            activity.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE)
                    .edit().putBoolean("hasSignedUp", true).apply();
        } catch (Exception ex) {
            Log.e(TAG, "invokeOnPinVerified: ", ex);
            AppUtil.reportException(ex);
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.login_done), Toast.LENGTH_SHORT).show();
        runFourthTask(activity);
        new ApiService(activity).getUserCredit(new LoginInfoCallback(activity, phone, 1));
    }

    /**
     * The credit reply after signing in: stored when it came, then the screen closes either way.
     */
    public static void onProceedWithLoginResult(LoginActivity activity, String phone, boolean success, JSONObject result) {
        if (success) {
            UserClient.saveUserCredits(activity, result);
        }
        activity.phoneEdit.post(new LoginRunnable(activity, 4));
    }

    /**
     * Shows the phone step and raises the keyboard on its field.
     */
    public static void runFirstTask(LoginActivity activity) {
        activity.pinLayout.setVisibility(View.GONE);
        activity.phoneLayout.setVisibility(View.VISIBLE);
        activity.pinEdit.setText("");
        activity.phoneEdit.post(new LoginFocusRunnable(activity, activity.phoneEdit, 1));
    }

    /**
     * Shows the PIN step for the number the PIN was sent to.
     */
    public static void runSecondTask(LoginActivity activity) {
        activity.phoneLayout.setVisibility(View.GONE);
        activity.pinLayout.setVisibility(View.VISIBLE);
        activity.pinMessage.setText(activity.getString(R.string.login_pin_message, activity.phone));
        activity.pinEdit.post(new LoginFocusRunnable(activity, activity.pinEdit, 1));
    }

    /**
     * Ends a wait for the server.
     */
    public static void runThirdTask(LoginActivity activity) {
        activity.progress.setVisibility(View.GONE);
        activity.sendPhoneButton.setEnabled(true);
        activity.verifyPinButton.setEnabled(true);
    }

    /**
     * Starts a wait for the server: the buttons stay disabled until the reply.
     */
    public static void runFourthTask(LoginActivity activity) {
        activity.progress.setVisibility(View.VISIBLE);
        activity.sendPhoneButton.setEnabled(false);
        activity.verifyPinButton.setEnabled(false);
    }

    /**
     * Returns to the screen that asked for the sign-in.
     */
    public static void runFifthTask(LoginActivity activity) {
        activity.setResult(RESULT_OK);
        activity.finish();
    }
}

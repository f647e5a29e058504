/*
 * Receives API replies for LoginActivity and routes each one, with a string fixed at construction,
 * to either the phone-input handler or the proceed-with-login handler.
 */
package com.bridenia.View.activities;

import com.bridenia.Api.ApiService;

import org.json.JSONObject;

/**
 * 按 {@link #mode} 分派到 {@link LoginActivity} 的登录接口回调。
 */
public final class LoginInfoCallback implements ApiService.OnInfoReceived {

    public final int mode;
    public final LoginActivity activity;
    /**
     * Captured at construction and handed to the chosen handler along with the reply, so the
     * handler sees the value as it was when this callback was built.
     */
    public final String value;

    public LoginInfoCallback(LoginActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onReceived(boolean flag, JSONObject jsonObject) {
        // Mode 0 goes to the phone-input result handler. Any other mode goes to the
        // proceed-with-login result handler.
        switch (mode) {
            case 0:
                LoginActivity.onTelLoginInputResult(activity, value, flag, jsonObject);
                break;
            default:
                LoginActivity.onProceedWithLoginResult(activity, value, flag, jsonObject);
                break;
        }
    }
}

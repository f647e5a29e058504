/*
 * Sends the app's requests to the server at AppConfig.serverUrl through one Volley queue. Every
 * call goes to serverUrl + "/api/<Name>/" with the user's Phone, DevId and Token as query
 * parameters (the same ones that MediaUtil.buildClientMediaUrl puts on the media URL), and its
 * JSON answer reaches the OnInfoReceived callback on the main thread; a failed request goes
 * through ApiErrorListener or SwitchingCallback to the static handlers below, which pass false
 * and the server's JSON error body, when there is one, to the same callback.
 */
package com.bridenia.Api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.UserClient;

import app.update.AppConfig;
import app.update.AppUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class ApiService {
    private static final String TAG = "ApiService";
    private static RequestQueue requestQueue;
    private final Context context;

    public interface OnInfoReceived {
        void onReceived(boolean ok, JSONObject result);
    }

    public interface OnInfoProcessed {
        void onLoad(boolean ok);
    }

    public ApiService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public ApiService(Activity activity) {
        this((Context) activity);
    }

    private static synchronized RequestQueue getQueue(Context context) {
        if (requestQueue == null) {
            // one network thread: requests reach the server in the order they are queued, so a
            // start's log arrives before the history that is asked for after it
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * A null phone is taken from the stored user; an empty one sends no Phone. Pairs in params
     * with a null value are left out.
     */
    private String buildUrl(String name, String phone, String... params) {
        if (phone == null) {
            UserClient user = UserClient.getUserClient(context);
            phone = (user == null) ? null : user.getPhoneNumber();
        }
        Uri.Builder builder = Uri.parse(AppConfig.serverUrl + "/api/" + name + "/").buildUpon();
        if (phone != null && !phone.isEmpty()) builder.appendQueryParameter("Phone", phone);
        builder.appendQueryParameter("DevId", AppUtil.getDeviceId(context));
        builder.appendQueryParameter("Token", AppConfig.apiToken);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) builder.appendQueryParameter(params[i], params[i + 1]);
        }
        return builder.build().toString();
    }

    private void send(int method, String url, final String body, final OnInfoReceived listener, Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, response -> listener.onReceived(true, response), errorListener) {
            @Override
            public byte[] getBody() {
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        getQueue(context).add(request);
    }

    private void get(String name, OnInfoReceived listener, String phone, String... params) {
        send(Request.Method.GET, buildUrl(name, phone, params), null, listener, new SwitchingCallback(this, listener, name, 0));
    }

    private void post(String name, String body, OnInfoReceived listener, String phone, String... params) {
        send(Request.Method.POST, buildUrl(name, phone, params), body, listener, new SwitchingCallback(this, listener, name, 0));
    }

    public void getBaseInfo(BaseInfoParser parser, String phone) {
        send(Request.Method.GET, buildUrl("BaseInfo", phone), null, parser, new ApiErrorListener(this, parser, 2));
    }

    public void sendFcmToken(OnInfoReceived listener, String userId, String token) {
        post("FcmToken", null, listener, userId, "FcmToken", token);
    }

    public void sendMessage(OnInfoReceived listener, String json) {
        send(Request.Method.POST, buildUrl("Message", null), json, listener, new ApiErrorListener(this, listener, 1));
    }

    public void sendUserProfile(OnInfoReceived listener, UserClient user) {
        post("UserProfile", new Gson().toJson(user), listener, user.getPhoneNumber());
    }

    public void getUserActionHistory(OnInfoReceived listener, String phone, Long since) {
        get("UserActionHistory", listener, phone, "Since", since == null ? null : String.valueOf(since));
    }

    public void sendUserActivityLog(OnInfoReceived listener, ArrayList<ActionLog> actionLogs) {
        String body = String.valueOf(ActionLog.getActionLogJsonFormat(context, actionLogs, true));
        send(Request.Method.POST, buildUrl("UserActivityLog", null), body, listener, new ApiErrorListener(this, listener, 0));
    }

    public void getUserCredit(OnInfoReceived listener) {
        get("UserCredit", listener, null);
    }

    public void sendSalesPlanRequest(OnInfoReceived listener, String phone, int planId) {
        post("SalesPlanRequest", null, listener, phone, "PlanId", String.valueOf(planId));
    }

    public void getUserSoldPlan(OnInfoReceived listener, String phone, long since) {
        get("UserSoldPlan", listener, phone, "Since", String.valueOf(since));
    }

    public void getUserDownloadHistory(OnInfoReceived listener, String phone, long since) {
        get("UserDownloadHistory", listener, phone, "Since", String.valueOf(since));
    }

    /**
     * Asks the server to send a sign-in PIN for this phone number.
     */
    public void sendTelLogin(OnInfoReceived listener, String phone) {
        post("TelLogin", null, listener, phone);
    }

    /**
     * Answers the stored profile of the phone when the PIN is the one the server issued.
     */
    public void verifyPin(OnInfoReceived listener, String phone, String pin) {
        post("VerifyPin", null, listener, phone, "Pin", pin);
    }

    private static JSONObject errorBody(VolleyError error) {
        try {
            if (error.networkResponse != null && error.networkResponse.data != null)
                return new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void onApiGetError(ApiService service, OnInfoReceived listener, String name, VolleyError error) {
        Log.e(TAG, name + ": " + error);
        AppUtil.reportException(error);
        listener.onReceived(false, errorBody(error));
    }

    public static void onActivityLogError(ApiService service, OnInfoReceived listener, VolleyError error) {
        onApiGetError(service, listener, "UserActivityLog", error);
    }

    public static void onMessageError(ApiService service, OnInfoReceived listener, VolleyError error) {
        onApiGetError(service, listener, "Message", error);
    }

    public static void onBaseInfoError(ApiService service, OnInfoReceived listener, VolleyError error) {
        onApiGetError(service, listener, "BaseInfo", error);
    }
}

/*
 * Volley error listener that hands a failed request, along with its captured ApiService and
 * OnInfoReceived callback, to one of three static ApiService error handlers chosen by kind.
 */
package com.bridenia.Api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ApiErrorListener implements Response.ErrorListener {
    public final int kind;
    public final ApiService service;
    public final ApiService.OnInfoReceived listener;

    public ApiErrorListener(ApiService service, ApiService.OnInfoReceived onInfoReceived, int kind) {
        this.kind = kind;
        this.service = service;
        this.listener = onInfoReceived;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Kind 0 goes to the activity-log handler, 1 to the message handler, and any other value
        // to the base-info handler.
        switch (this.kind) {
            case 0:
                ApiService.onActivityLogError(this.service, this.listener, error);
                return;
            case 1:
                ApiService.onMessageError(this.service, this.listener, error);
                return;
            default:
                ApiService.onBaseInfoError(this.service, this.listener, error);
                return;
        }
    }
}

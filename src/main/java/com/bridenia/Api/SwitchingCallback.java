/*
 * Serves as one callback object for several unrelated interfaces: the constructor captures three
 * objects and a kind, and each interface method casts them to the types it expects. The accept,
 * onErrorResponse and onReceived methods only forward the captured objects to their handlers.
 * The compiler-merged datatransport event-store roles (SQLiteEventStore's persist, load and
 * metrics functions and DefaultScheduler's critical section) were left out: they stand for
 * package-private library internals that nothing in the app creates.
 */
package com.bridenia.Api;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.fragments.SalesPlanListFragment;

import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.Scope;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Shared callback; {@code kind} selects which operation the callback performs.
public final class SwitchingCallback implements Response.ErrorListener, ApiService.OnInfoReceived, Scope.IWithTransaction {
    /**
     * Chooses the branch in onReceived; accept and onErrorResponse ignore it.
     */
    public final int kind;
    /**
     * What owner, value and extra hold depends on the method and kind; every use casts them, so a
     * mismatched type fails with ClassCastException when the callback runs, not when it is built.
     */
    public final Object owner;
    public final Object value;
    public final Object extra;

    public SwitchingCallback(Object owner, Object value, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public void accept(ITransaction transaction) {
        // SentryGestureListener's applyScope callback: binds the captured transaction to the scope
        // only when the scope holds none yet.
        if (transaction == null) ((IScope) this.value).setTransaction((ITransaction) this.extra);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Forwards the error with the captured service, listener and string.
        ApiService.onApiGetError((ApiService) this.owner, (ApiService.OnInfoReceived) this.value, (String) this.extra, error);
    }

    @Override
    public void onReceived(boolean ok, JSONObject result) {
        // Kind 1 saves a user profile, kind 2 goes to the PIN handler of LoginActivity, and any
        // other kind goes to the sales plan response handler.
        switch (this.kind) {
            case 1: {
                AtomicReference atomicReference = (AtomicReference) this.extra;
                UserClient.persistUserProfile((Context) this.owner, (UserClient) this.value, atomicReference, ok, result);
                break;
            }
            case 2: {
                View view = (View) this.value;
                LoginActivity.invokeOnPinVerified((LoginActivity) this.owner, view, (String) this.extra, ok, result);
                break;
            }
            default: {
                ProgressDialog progressDialog = (ProgressDialog) this.value;
                ((SalesPlanListFragment) this.owner).handleSalesPlanResponse(progressDialog, (View) this.extra, ok, result);
                break;
            }
        }
    }
}

/*
 * Gives SettingsActivity one object for two asynchronous results: an activity result from a result
 * launcher, and the success flag of an ApiService processing step.
 */
package com.bridenia.View.activities;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.bridenia.Api.ApiService;

/**
 * 转发 {@link SettingsActivity} 的 Activity 结果与 {@link ApiService.OnInfoProcessed} 回调。
 */
public final class SettingsResultCallback implements ActivityResultCallback, ApiService.OnInfoProcessed {

    public final SettingsActivity activity;

    public SettingsResultCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // The raw ActivityResultCallback delivers an Object, so the result is cast here.
        // Registering this callback with a contract that yields another type would throw.
        activity.onSdCardPermissionResult((ActivityResult) result);
    }

    @Override
    public void onLoad(boolean success) {
        activity.processAfterCopyFiles(success);
    }
}

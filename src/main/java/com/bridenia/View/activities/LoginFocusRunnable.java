/*
 * Runs deferred input work for LoginActivity. Mode 0 hands the view to the activity, while any
 * other mode focuses the view and raises the soft keyboard. The keyboard path first shows the
 * keyboard through the window's insets controller, then asks InputMethodManager directly.
 */
package com.bridenia.View.activities;

import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * {@link LoginActivity} 输入框相关的 Runnable：处理输入视图，或让视图获取焦点并弹出软键盘。
 */
public final class LoginFocusRunnable implements Runnable {

    public final int mode;
    public final LoginActivity activity;
    public final View view;

    public LoginFocusRunnable(LoginActivity activity, View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LoginActivity.handleInputView(activity, view);
                break;
            default: {
                Window window = activity.getWindow();
                // Stops when the activity has no window or the view is not VISIBLE (0). The
                // controller below needs a Window, and a hidden view cannot take input.
                if (window == null || view.getVisibility() != 0) {
                    break;
                }
                // Focus is requested before the keyboard is asked for, because the input method
                // attaches to the focused view.
                if (!view.isFocused()) {
                    view.requestFocus();
                }
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                // Skips the rest when there is no input service or the view is already the active
                // input target, so the keyboard is not requested twice.
                if (inputMethodManager != null && !inputMethodManager.isActive(view)) {
                    WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.ime());
                    // Flag 2 is InputMethodManager.SHOW_FORCED.
                    inputMethodManager.showSoftInput(view, 2);
                }
                break;
            }
        }
    }
}

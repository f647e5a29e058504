/*
 * Runs deferred input work for LoginActivity. Mode 0 hands the view to the activity, while any
 * other mode focuses the view and raises the soft keyboard. The keyboard path first shows the
 * keyboard through a window-level controller picked by API level, then asks InputMethodManager
 * directly.
 */
package com.bridenia.View.activities;

import windowcompat.WindowHost;

import insets.ControllerImplBase;
import insets.ControllerImpl23;
import insets.ControllerImpl26;
import insets.ControllerImpl30;

import app.ui.CompatWrapper;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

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
                // controllers below need a Window, and a hidden view cannot take input.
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
                    // 按系统版本选择对应的控制器实现，再显示软键盘
                    CompatWrapper compatWrapper = new CompatWrapper(view);
                    int sdkInt = Build.VERSION.SDK_INT;
                    WindowHost host;
                    // API 30 and above use the platform insets controller. APIs 26-29, 23-25 and
                    // anything older each get their own controller class; for example, API 28 gets
                    // ControllerImpl26.
                    if (sdkInt >= 30) {
                        ControllerImpl30 controller = new ControllerImpl30(window.getInsetsController(), compatWrapper);
                        host = controller;
                        // The API 30 controller is built from the insets controller rather than
                        // the window, so it is also given the window directly.
                        controller.window = window;
                    } else if (sdkInt >= 26) {
                        host = new ControllerImpl26(window, compatWrapper);
                    } else if (sdkInt >= 23) {
                        host = new ControllerImpl23(window, compatWrapper);
                    } else {
                        host = new ControllerImplBase(window, compatWrapper);
                    }
                    host.show();
                    // Flag 2 is InputMethodManager.SHOW_FORCED.
                    inputMethodManager.showSoftInput(view, 2);
                }
                break;
            }
        }
    }
}

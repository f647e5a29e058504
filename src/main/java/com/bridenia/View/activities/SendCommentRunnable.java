/*
 * Packs the arguments of one of two unrelated callbacks into a Runnable: a send-comment result for
 * SendCommentActivity, or a call into PixelCopyStrategy with a view and its hierarchy node. Each
 * constructor fixes the mode and stores its arguments in the shared v1 to v3 slots, and run casts
 * them back. The PixelCopyStrategy mode stands for a private Sentry step, so it throws
 * UnsupportedOperationException; the call it stands for stays in a comment.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.view.View;

import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;

import org.json.JSONObject;

/**
 * 按 {@link #mode} 执行 {@link SendCommentActivity} 的发送结果回调，或 {@link PixelCopyStrategy} 的回调。
 */
public final class SendCommentRunnable implements Runnable {

    public final int mode;
    /**
     * Generic slots whose types depend on the mode. Each constructor fills them in its own fixed
     * layout.
     */
    public final Object v1;
    public final Object v2;
    public final Object v3;
    public final boolean flag;

    /**
     * Mode 0 layout: v1 holds the context, v2 the reply JSON, and v3 the send callback.
     */
    public SendCommentRunnable(Context context, SendCommentActivity.SendMessageCallback sendMessageCallback, boolean flag, JSONObject jsonObject) {
        this.mode = 0;
        this.flag = flag;
        this.v1 = context;
        this.v2 = jsonObject;
        this.v3 = sendMessageCallback;
    }

    /**
     * Mode 1 layout: v1 holds the strategy, v2 the view, and v3 the node.
     */
    public SendCommentRunnable(PixelCopyStrategy pixelCopyStrategy, View view, ViewHierarchyNode viewHierarchyNode, boolean flag) {
        this.mode = 1;
        this.v1 = pixelCopyStrategy;
        this.v2 = view;
        this.v3 = viewHierarchyNode;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Each case casts the slots in its constructor's order. Reordering either side would throw
        // a ClassCastException.
        switch (mode) {
            case 0:
                boolean flag = this.flag;
                Context context = (Context) this.v1;
                JSONObject jsonObject = (JSONObject) this.v2;
                SendCommentActivity.showSendResult(context, (SendCommentActivity.SendMessageCallback) this.v3, flag, jsonObject);
                return;
            default:
                // Sentry's masking step after a copy, with the node and flag, is private, and no
                // public member masks with a given node.
                throw new UnsupportedOperationException("PixelCopyStrategy's masking step is private");
                /*
                ((PixelCopyStrategy) this.v1).applyMaskingAndNotify((View) this.v2, (ViewHierarchyNode) this.v3, this.flag);
                return;
                */
        }
    }
}

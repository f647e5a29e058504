/*
 * Shows one message as a full-screen dialog with its date, title, scrollable body and a
 * Glide-loaded header image; the header area collapses if the image fails to load. newInstance
 * sets the message on a field rather than in arguments, so a recreated instance starts with a null
 * message and loadLayout leaves the texts unset. Close dismisses the dialog; delete first removes
 * the message through Message.delete.
 */
package com.bridenia.View.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textview.MaterialTextView;
import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Message;

import app.update.DateUtils;

public class MessageFragment extends DialogFragment {
    private Message message;

    public static MessageFragment newInstance(Message message) {
        MessageFragment fragment = new MessageFragment();
        // The message lives only in this field, so it is not restored when the fragment is rebuilt
        // from saved state.
        fragment.message = message;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        loadLayout(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is removed before the dialog's content is set, as requestWindowFeature
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Copies the current window attributes and overrides only the width and height, so the
        // dialog fills the screen and keeps its other settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(layoutParams);
        return dialog;
    }

    private void loadLayout(View view) {
        AppCompatTextView createDate = view.findViewById(R.id.tv_message_date);
        MaterialTextView messageTitle =  view.findViewById(R.id.tv_message_title);
        MaterialTextView messageBody =  view.findViewById(R.id.tv_message_body);
        ImageView imgHeader = view.findViewById(R.id.im_message_header);
        // Bold is applied even when the message is null, so the empty views keep the same style.
        messageTitle.setTypeface(messageTitle.getTypeface(), Typeface.BOLD);
        createDate.setTypeface(createDate.getTypeface(), Typeface.BOLD);

        if (message != null) {
            createDate.setText(DateUtils.formatDate(message.getDate()));
            messageTitle.setText(message.getTitle());
            messageBody.setText(message.getBody());
            // The body scrolls inside its own view instead of growing the dialog.
            messageBody.setMovementMethod(new ScrollingMovementMethod());
            Glide.with(this)
                    .load(message.getImageUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // On failure the header image and its spacer are hidden and the text
                            // block is resized to wrap its content, so the dialog shrinks to the
                            // text. Returning false lets Glide go on with its own failure handling
                            // on the target.
                            imgHeader.setVisibility(View.GONE);
                            view.findViewById(R.id.space_header).setVisibility(View.GONE);
                            view.findViewById(R.id.ll_text_part).setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            ));
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the drawable into imgHeader as usual.
                            return false;
                        }
                    })
                    .into(imgHeader);
        }

        ImageButton btnClose = view.findViewById(R.id.btn_msg_close);
        btnClose.setOnClickListener(this::onCloseClicked);

        ImageButton btnDelete = view.findViewById(R.id.btn_msg_cancel);
        btnDelete.setOnClickListener(this::onDeleteClicked);
    }

    void onCloseClicked(View view) {
        // Dismisses the dialog, then also pops the back stack when a fragment manager is still
        // attached.
        dismiss();
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    void onDeleteClicked(View view) {
        // The message is deleted before the dialog closes; a null message is passed to
        // Message.delete unchanged.
        Message.delete(message);
        dismiss();
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}

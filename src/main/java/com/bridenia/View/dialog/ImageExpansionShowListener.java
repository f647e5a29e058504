/*
 * Defers a reveal until its dialog is shown: onShow hands the stored view and image view, together
 * with the dialog, to ImageExpansionDialog.showReveal.
 */
package com.bridenia.View.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

public final class ImageExpansionShowListener implements DialogInterface.OnShowListener {
    public final View view;
    public final ImageView imageView;

    public ImageExpansionShowListener(ImageView imageView, View view) {
        this.view = view;
        this.imageView = imageView;
    }

    @Override
    public final void onShow(DialogInterface dInt) {
        ImageExpansionDialog.showReveal(view, imageView, dInt);
    }
}

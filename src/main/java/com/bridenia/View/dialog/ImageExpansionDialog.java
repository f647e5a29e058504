/*
 * Shows a larger copy of an image in a transparent, untitled dialog. The image is loaded as a
 * bitmap by Glide and sized to fit the screen. It appears with a circular reveal centered on the
 * source thumbnail, and the reverse reveal dismisses the dialog when it ends. The back key starts
 * that hide animation. The click and show listeners attached to the dialog receive the same
 * expansion view and source image.
 */
package com.bridenia.View.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bridenia.R;
import com.bridenia.View.activities.ActionClickListener;

import java.util.Objects;

public class ImageExpansionDialog {
    private static final String TAG = "ImageExpansionDialog";

    public static void showImageDialog(Activity activity, ImageView sourceImageView, String imageUrl) {
        View expansionView = View.inflate(activity, R.layout.image_expansion, null);

        Dialog dialog = new Dialog(activity, R.style.ImageExpansionDialog);
        // 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, or Android
        // throws.
        dialog.requestWindowFeature(1);
        dialog.setContentView(expansionView);
        // The lookup must come after setContentView, because the view only exists in the dialog
        // once the content is set.
        ImageView expansionImage = dialog.findViewById(R.id.expansionImg);

        // The placeholder shows until the bitmap arrives. Glide calls onResourceReady on the main
        // thread, so views can be changed there directly.
        Glide.with(activity)
                .asBitmap()
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        int imageWidth = resource.getWidth();
                        int imageHeight = resource.getHeight();
                        // A zero width or height would make the scaling below divide by zero, so
                        // such bitmaps skip resizing.
                        if (imageWidth > 0 && imageHeight > 0) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int screenWidth = metrics.widthPixels;
                            int screenHeight = metrics.heightPixels;
                            LinearLayout.LayoutParams dialogImageParams;

                            // 2 is Configuration.ORIENTATION_LANDSCAPE. The image first fits the
                            // screen height; if that is too wide, it fits the width instead. On a
                            // 2000x1000 screen, an 800x600 image becomes 1333x1000, while a
                            // 1600x400 image becomes 2000x500.
                            if (activity.getResources().getConfiguration().orientation == 2) {
                                int maxWidth = (int) Math.round(((double) screenHeight / (double) imageHeight) * imageWidth);
                                if (maxWidth > screenWidth) {
                                    screenHeight = (int) Math.round(((double) screenWidth / (double) imageWidth) * imageHeight);
                                } else {
                                    screenWidth = maxWidth;
                                }
                                dialogImageParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
                                dialogImageParams.gravity = Gravity.CENTER;
                            } else {
                                // In portrait the height is capped at 75% of the screen, so a
                                // 2000-pixel-high screen allows 1500.
                                int scaledHeight = (int) (screenHeight * 0.75d);
                                // Landscape or square images, or images whose full-width height
                                // fits under the cap, fill the screen width. On a 1000x2000
                                // screen, a 600x800 image becomes 1000x1333.
                                if (imageWidth >= imageHeight
                                || ((double) scaledHeight / imageHeight) >= ((double) screenWidth / imageWidth)) {
                                    // Despite its name, scaledWidth holds the fitted height.
                                    int scaledWidth = (int) Math.round(((double) screenWidth / (double) imageWidth) * imageHeight);
                                    dialogImageParams = new LinearLayout.LayoutParams(screenWidth, scaledWidth);
                                } else {
                                    // scaledHeight is reused here for the fitted width. On a
                                    // 1000x2000 screen, a 300x1000 image becomes 450x1500, with a
                                    // start margin of (1000 - 450) / 2 = 275.
                                    scaledHeight = (int) Math.round(((double) scaledHeight / (double) imageHeight) * imageWidth);
                                    dialogImageParams = new LinearLayout.LayoutParams(scaledHeight, (int) (screenHeight * 0.75d));
                                    dialogImageParams.setMarginStart((int) ((screenWidth - scaledHeight) / 2));
                                }
                                dialogImageParams.gravity = Gravity.CENTER_HORIZONTAL;
                            }

                            expansionImage.setLayoutParams(dialogImageParams);
                            expansionImage.setImageBitmap(resource);
                        } else {
                            // A bitmap with zero width or height is shown without changing the
                            // layout parameters.
                            expansionImage.setImageBitmap(resource);
                        }
                    }
                });

        expansionImage.setOnClickListener(new ActionClickListener(expansionView, dialog, sourceImageView, 1));
        dialog.setOnShowListener(new ImageExpansionShowListener(sourceImageView, expansionView));
        // Returning true consumes the back key, so the dialog stays open until the reverse reveal
        // dismisses it. Other keys keep their default handling.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(expansionView, false, dialog, sourceImageView);
                return true;
            }
            return false;
        });


        Window dialogWindow = dialog.getWindow();

        // The transparent window background leaves only the image visible while the reveal
        // animates.
        Objects.requireNonNull(dialogWindow).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is shown last, so the show listener is already attached when it opens.
        dialog.show();
    }

    public static void showReveal(View expansionView, ImageView sourceImageView, DialogInterface dialog) {
        // Null is passed for the dialog because the show branch of revealShow never uses it.
        revealShow(expansionView, true, null, sourceImageView);
    }

    public static void hideReveal(View expansionView, Dialog dialog, ImageView sourceImageView, View decorView) {
        revealShow(expansionView, false, dialog, sourceImageView);
    }

    private static void revealShow(View expansionView, boolean isShow, Dialog dialog, ImageView sourceImageView) {
        View expansionImageView = expansionView.findViewById(R.id.expansionImg);
        // The radius is the view's diagonal, so the circle covers the whole view from any center
        // inside it; a 300x400 view gives 500.
        int finalRadius = (int) Math.hypot(expansionImageView.getWidth(), expansionImageView.getHeight());

        // The source view's layout params must be LinearLayout.LayoutParams, or this cast throws
        // ClassCastException.
        LinearLayout.LayoutParams sourceImageParams = (LinearLayout.LayoutParams) sourceImageView.getLayoutParams();
        // The center is the source image's midpoint within its parent, shifted by its start and
        // top margins.
        int centerX = (int) (sourceImageView.getX() + (sourceImageView.getWidth() / 2) - sourceImageParams.getMarginStart());
        int centerY = (int) (sourceImageView.getY() + (sourceImageView.getHeight() / 2) + sourceImageParams.topMargin);

        if (isShow) {
            // The view is made visible right after the reveal is created and before it starts; the
            // circle grows from 0 over 700 ms.
            Animator anim = ViewAnimationUtils.createCircularReveal(expansionImageView, centerX, centerY, 0, finalRadius);
            expansionImageView.setVisibility(View.VISIBLE);
            anim.setDuration(700L);
            anim.start();
        } else {
            // The circle shrinks to 0, and only when it ends is the dialog dismissed, so dialog
            // must not be null in this branch.
            Animator anim = ViewAnimationUtils.createCircularReveal(expansionImageView, centerX, centerY, finalRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    dialog.dismiss();
                    // Hiding the view after dismissal leaves it invisible rather than showing the
                    // last frame of the animation.
                    expansionImageView.setVisibility(View.INVISIBLE);

                }
            });
            anim.setDuration(700L);
            anim.start();
        }
    }
}

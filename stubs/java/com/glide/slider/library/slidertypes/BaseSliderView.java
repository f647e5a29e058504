/*
 * A stand-in for the glide slider library (com.glide.slider.library), written for this project:
 * one slide, an image loaded through Glide, with its click listener and extra bundle.
 */
package com.glide.slider.library.slidertypes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public abstract class BaseSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    private final Context context;
    private String url;
    private String description;
    private RequestOptions requestOptions = new RequestOptions();
    private boolean progressBarVisible;
    private OnSliderClickListener onSliderClickListener;
    private Bundle bundle;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public BaseSliderView image(String url) {
        this.url = url;
        return this;
    }

    public BaseSliderView description(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public BaseSliderView setRequestOption(RequestOptions options) {
        this.requestOptions = options;
        return this;
    }

    public BaseSliderView setProgressBarVisible(boolean visible) {
        this.progressBarVisible = visible;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.onSliderClickListener = listener;
        return this;
    }

    public BaseSliderView bundle(Bundle bundle) {
        this.bundle = bundle;
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public abstract View getView();

    /** Builds the image part of a slide: the image, a spinner while it loads, and the click. */
    protected FrameLayout bindImage() {
        FrameLayout frame = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar progress = new ProgressBar(context);
        progress.setVisibility(progressBarVisible ? View.VISIBLE : View.GONE);
        frame.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Glide.with(context).load(url).apply(requestOptions).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                return false;
            }
        }).into(image);
        frame.setOnClickListener(v -> {
            if (onSliderClickListener != null) {
                onSliderClickListener.onSliderClick(this);
            }
        });
        return frame;
    }
}

/*
 * Runs one of many deferred actions, chosen by kind, against the single target given to the
 * constructor; run casts target to the type that kind expects, so a kind paired with the wrong
 * target throws ClassCastException. Kind 0 is the action LayoutChangeListener posts after a
 * carousel's size changes. Most kinds call one method on their target, and kind 19 fills a search
 * index from the Realm database. Kinds whose target is a library internal with no public
 * counterpart throw UnsupportedOperationException; their original bodies stay in comments.
 */
package app.carousel;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Choreographer;

import androidx.activity.ComponentActivity;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.bumptech.glide.Glide;
import com.github.appintro.AppIntroBase;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.View.activities.AlbumActivity;
import com.bridenia.View.fragments.AdvancedSearchFragment;
import com.bridenia.View.fragments.FragmentTask;
import com.bridenia.View.fragments.HomeFragment;

/*
import app.anim.FrameCallbackHandler;
import app.anim.FrameTick;
import app.anim.ScaleListener;
import app.anim.SpringModel;
import app.anim.SpringMotion;
import app.callback.DelegatingCallback;
import app.dispatch.TaskQueue;
import app.drag.DragHelper;
import app.endicon.ClearIcon;
import app.endicon.DropdownIcon;
import app.files.BufferUtil;
import app.fonts.FontResult;
import app.graphics.TypefaceFactory;
import app.holder.ValueHolder;
import app.metadata.MetadataReader;
import app.shared.EmojiMetadata;
import app.shared.FrameSource;
import app.shared.ListenerSlot;
import app.shared.LoadCallback;
import app.sheet.SettleTracker;
import app.tasks.PendingTask;
import app.tracing.TraceHooks;
*/
import app.update.AppUtil;
import app.update.MediaSearchIndex;
// import app.work.WorkController;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

public final class DispatchingRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchingRunnable(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CarouselLayoutManager carousel = (CarouselLayoutManager) this.target;
                carousel.setCarouselAlignment(carousel.getCarouselAlignment());
                return;
            case 1:
                CallbackToFutureAdapter.Completer pendingTask = (CallbackToFutureAdapter.Completer) this.target;
                // A null target is skipped; otherwise set is called with null.
                if (pendingTask != null) {
                    pendingTask.set(null);
                    return;
                }
                return;
            case 2:
                throw new UnsupportedOperationException("SideSheetBehavior's settle tracker is private");
                /*
                SettleTracker tracker = (SettleTracker) this.target;
                // The flag is cleared before anything else, so it is already false while
                // continueSettling or x runs.
                tracker.pending = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) tracker.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                // While the drag helper is still settling, the tracker continues toward the same
                // targetState; once it has stopped and the behavior's h field equals 2, x is
                // called with targetState instead.
                if (dragHelper != null && dragHelper.isSettling()) {
                    tracker.continueSettling(tracker.targetState);
                    return;
                } else {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.x(tracker.targetState);
                        return;
                    }
                    return;
                }
                */
            case 3:
                throw new UnsupportedOperationException("BaseSlider.setActiveThumbIndex is protected");
                /*
                Slider slider = (Slider) this.target;
                // Sets the active thumb index to -1 and invalidates so the slider redraws with
                // that index.
                slider.setActiveThumbIndex(-1);
                slider.invalidate();
                return;
                */
            case 4:
                throw new UnsupportedOperationException("Material's clear-text end icon delegate is package-private");
                /*
                ((ClearIcon) this.target).animateIcon(true);
                return;
                */
            case 5:
                throw new UnsupportedOperationException("Material's dropdown end icon delegate is package-private");
                /*
                DropdownIcon dropdownIcon = (DropdownIcon) this.target;
                boolean isPopupShowing = dropdownIcon.autoCompleteView.isPopupShowing();
                // The popup's current state is both applied through setDropdownShowing and cached
                // in popupShowing, so the two agree after this runs.
                dropdownIcon.setDropdownShowing(isPopupShowing);
                dropdownIcon.popupShowing = isPopupShowing;
                return;
                */
            case 6:
                ((TextInputLayout) this.target).getEditText().requestLayout();
                return;
            case 7:
                throw new UnsupportedOperationException("DynamicAnimation's AnimationHandler frame loop is package-private");
                /*
                ValueHolder holder = ((FrameCallbackHandler) this.target).runnerHolder;
                // getClass() serves only to throw NullPointerException early on a null holder or
                // handler.
                holder.getClass();
                // Two clock reads: uptimeMillis becomes each motion's frame time, while
                // uptimeMillis2 is compared with delayed start times.
                long uptimeMillis = SystemClock.uptimeMillis();
                FrameCallbackHandler handler = (FrameCallbackHandler) holder.value;
                handler.getClass();
                long uptimeMillis2 = SystemClock.uptimeMillis();
                int index = 0;
                while (true) {
                    ArrayList callbacks = handler.callbacks;
                    // Indexing rather than an iterator is needed because finished motions null
                    // their own slot during the pass; null slots are skipped here and compacted
                    // after the loop.
                    if (index < callbacks.size()) {
                        SpringMotion motion = (SpringMotion) callbacks.get(index);
                        if (motion != null) {
                            k_2 delayedStartTimes = handler.delayedStartTimes;
                            Long startTime = (Long) delayedStartTimes.get(motion);
                            // A motion with a delayed start is skipped until its start time is
                            // earlier than uptimeMillis2, after which its entry is removed so the
                            // check is not repeated.
                            if (startTime != null) {
                                if (startTime.longValue() < uptimeMillis2) {
                                    delayedStartTimes.remove(motion);
                                } else {
                                    // Not due yet; move on to the next callback.
                                    index++;
                                    continue;
                                }
                            }
                            long lastFrameTime = motion.lastFrameTime;
                            // A lastFrameTime of 0 marks the first frame: the time is recorded and
                            // the current value applied without stepping the spring.
                            if (lastFrameTime == 0) {
                                motion.lastFrameTime = uptimeMillis;
                                motion.applyValue(motion.value);
                            } else {
                                motion.lastFrameTime = uptimeMillis;
                                float durationScale = SpringMotion.getHandler().durationScale;
                                // Elapsed time is divided by the global duration scale, e.g. 16 ms
                                // at scale 0.5 gives a delta of 32 ms; a scale of 0 uses
                                // 2147483647 instead of dividing by zero.
                                long deltaTime = durationScale == 0.0f ? 2147483647L : (long) ((uptimeMillis - lastFrameTime) / durationScale);
                                int finished;
                                // skipToEnd jumps straight to the final position, adopting any
                                // pending final position first, and counts as finished with zero
                                // velocity.
                                if (motion.skipToEnd) {
                                    float pendingFinalPosition = motion.pendingFinalPosition;
                                    if (pendingFinalPosition != Float.MAX_VALUE) {
                                        motion.spring.finalPosition = pendingFinalPosition;
                                        motion.pendingFinalPosition = Float.MAX_VALUE;
                                    }
                                    motion.value = (float) motion.spring.finalPosition;
                                    motion.velocity = 0.0f;
                                    motion.skipToEnd = false;
                                    finished = 1;
                                } else {
                                    float pendingPosition = motion.pendingFinalPosition;
                                    // A pending final position, meaning any value other than
                                    // Float.MAX_VALUE, splits the step: half the delta toward the
                                    // old final position, then half toward the new one. Integer
                                    // halving drops an odd millisecond, so a delta of 33 runs as
                                    // 16 plus 16.
                                    if (pendingPosition != Float.MAX_VALUE) {
                                        SpringModel spring = motion.spring;
                                        double value = motion.value;
                                        double velocity = motion.velocity;
                                        long halfDelta = deltaTime / 2;
                                        SpringState halfState = spring.update(value, velocity, halfDelta);
                                        SpringModel nextSpring = motion.spring;
                                        nextSpring.finalPosition = pendingPosition;
                                        motion.pendingFinalPosition = Float.MAX_VALUE;
                                        SpringState fullState = nextSpring.update(halfState.value, halfState.velocity, halfDelta);
                                        motion.value = fullState.value;
                                        motion.velocity = fullState.velocity;
                                    } else {
                                        SpringState state = motion.spring.update(motion.value, motion.velocity, deltaTime);
                                        motion.value = state.value;
                                        motion.velocity = state.velocity;
                                    }
                                    // Infinite results are clamped to plus or minus
                                    // Float.MAX_VALUE.
                                    float max = Math.max(motion.value, -3.4028235E38f);
                                    motion.value = max;
                                    motion.value = Math.min(max, Float.MAX_VALUE);
                                    float currentVelocity = motion.velocity;
                                    SpringModel model = motion.spring;
                                    model.getClass();
                                    // The motion is at rest only when speed is under
                                    // velocityThreshold and distance to finalPosition under
                                    // valueThreshold; the value then snaps exactly to
                                    // finalPosition.
                                    if (Math.abs(currentVelocity) < model.velocityThreshold && Math.abs(motion.value - ((float) model.finalPosition)) < model.valueThreshold) {
                                        motion.value = (float) motion.spring.finalPosition;
                                        motion.velocity = 0.0f;
                                        finished = 1;
                                    } else {
                                        finished = 0;
                                    }
                                }
                                float min = Math.min(motion.value, Float.MAX_VALUE);
                                motion.value = min;
                                motion.value = Math.max(min, -3.4028235E38f);
                                // The clamped value is applied on every stepped frame, including
                                // the last one.
                                motion.applyValue(motion.value);
                                if (finished != 0) {
                                    // Finishing clears running, drops any delayed start entry and
                                    // nulls the callback slot instead of removing it, marking
                                    // listDirty so the outer loop's indices stay valid until
                                    // cleanup.
                                    motion.running = false;
                                    FrameCallbackHandler motionHandler = SpringMotion.getHandler();
                                    motionHandler.delayedStartTimes.remove(motion);
                                    ArrayList handlerCallbacks = motionHandler.callbacks;
                                    int indexOf = handlerCallbacks.indexOf(motion);
                                    if (indexOf >= 0) {
                                        handlerCallbacks.set(indexOf, null);
                                        motionHandler.listDirty = true;
                                    }
                                    // Resetting lastFrameTime to 0 makes a restarted motion take
                                    // the first-frame path again.
                                    motion.lastFrameTime = 0L;
                                    ArrayList endListeners = motion.endListeners;
                                    int listenerIndex = 0;
                                    while (true) {
                                        if (listenerIndex >= endListeners.size()) {
                                            break;
                                        }
                                        if (endListeners.get(listenerIndex) != null) {
                                            endListeners.get(listenerIndex).getClass();
                                            throw new ClassCastException();
                                        }
                                        listenerIndex++;
                                    }
                                    // Null entries are removed from the end backward so a removal
                                    // doesn't shift entries still to be checked.
                                    for (int size = endListeners.size() - 1; size >= 0; size--) {
                                        if (endListeners.get(size) == null) {
                                            endListeners.remove(size);
                                        }
                                    }
                                }
                            }
                        }
                        index++;
                    } else {
                        // After the pass, null slots left by finished motions are removed, back to
                        // front.
                        if (handler.listDirty) {
                            for (int size = callbacks.size() - 1; size >= 0; size--) {
                                if (callbacks.get(size) == null) {
                                    callbacks.remove(size);
                                }
                            }
                            // With no callbacks left on API 33 or later, the duration-scale
                            // listener held in scaleListenerSlot is unregistered and the slot
                            // cleared.
                            if (callbacks.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                                ListenerSlot slot = handler.scaleListenerSlot;
                                ValueAnimator.unregisterDurationScaleChangeListener((ScaleListener) slot.listener);
                                slot.listener = null;
                            }
                            handler.listDirty = false;
                        }
                        // Any motion still present gets another frame: a new FrameTick wrapping
                        // frameTask is posted to the Choreographer, so the loop stops on its own
                        // once every motion has finished.
                        if (callbacks.size() > 0) {
                            FrameSource frameSource = handler.frameSource;
                            frameSource.getClass();
                            FrameTick frameTick = new FrameTick(handler.frameTask);
                            ((Choreographer) frameSource.choreographer).postFrameCallback(frameTick);
                            return;
                        }
                        return;
                    }
                }
                */
            case 8:
                ((ComponentActivity) this.target).invalidateMenu();
                return;
            case 9:
                throw new UnsupportedOperationException("ComponentActivity's fully-drawn executor is private");
                /*
                j_2 runnableHolder = (j_2) this.target;
                Runnable runnable = runnableHolder.c;
                // Runs the stored runnable at most once: c is cleared only after run returns, so a
                // run that throws leaves it in place.
                if (runnable != null) {
                    runnable.run();
                    runnableHolder.c = null;
                    return;
                }
                return;
                */
            case 10:
                throw new UnsupportedOperationException("FullyDrawnReporter's report runnable is private");
                /*
                androidx.activity.k_2.a((androidx.activity.k_2) this.target);
                return;
                */
            case 11:
                throw new UnsupportedOperationException("EmojiCompat's font metadata loader is package-private");
                /*
                q loader = (q) this.target;
                Object lock = loader.d;
                synchronized (lock) {
                    // With no callback h set, the load is skipped entirely; h is checked under
                    // lock d, the same lock used when it is read again later.
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    // loader.d() runs outside the lock.
                    FontResult fontResult = loader.d();
                    int resultCode = fontResult.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // A non-zero resultCode throws, which the outer catch turns into onFailed on
                    // the callback followed by a call to b.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadata metadata;
                    try {
                        // Reading the field forces TraceHooks to be initialized.
                        Method buildTraceMethod = TraceHooks.traceMethod;
                        // Typeface and buffer creation run inside one trace section, with the
                        // metadata parse nested in a second one.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Typeface typeface = TypefaceFactory.impl.createTypeface(loader.a_3, new FontResult[]{fontResult}, 0);
                        MappedByteBuffer buffer = BufferUtil.mapFile(loader.a_3, fontResult.uri);
                        // Both the typeface and the mapped font file are required; either being
                        // null fails the load the same way.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            // Metadata pairs the typeface with what MetadataReader reads from the
                            // mapped buffer.
                            metadata = new EmojiMetadata(typeface, MetadataReader.read(buffer));
                        } catch (Throwable th) {
                            Method createTraceMethod = TraceHooks.traceMethod;
                            Trace.endSection();
                            throw th;
                        }
                        Trace.endSection();
                    } catch (Throwable th2) {
                        Method failedTraceMethod = TraceHooks.traceMethod;
                        Trace.endSection();
                        throw th2;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock and checked for null once more,
                    // since it was checked only at the start; b runs after either outcome.
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    loader.b();
                } catch (Throwable th3) {
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) {
                            callback.onFailed(th3);
                        }
                    }
                    loader.b();
                }
                return;
                */
            case 12:
                ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) this.target;
                // ON_PAUSE goes first when no activity is resumed, then ON_STOP when none is started.
                processLifecycleOwner.dispatchPauseIfNeeded$lifecycle_process_release();
                processLifecycleOwner.dispatchStopIfNeeded$lifecycle_process_release();
                return;
            case 13:
                throw new UnsupportedOperationException("AppIntro's internal lambda has no public counterpart");
                /*
                // Kinds 13 to 17 and 20 to 25 each pass the target to one static method of its
                // class and do nothing else here.
                AppIntroBase.e((AppIntroBase) this.target);
                return;
                */
            case 14:
                ((FirebaseInstallations) this.target).getId();
                return;
            case 15:
                AlbumActivity.hideActionBar((AlbumActivity) this.target);
                return;
            case 16:
                AdvancedSearchFragment.fetchAndRun((FragmentTask) this.target);
                return;
            case 17:
                ((HomeFragment) this.target).readAndPostHomeData();
                return;
            case 18:
                AppCompatActivity appCompatActivity = (AppCompatActivity) this.target;
                try {
                    // Glide's clearDiskCache must run off the main thread; any exception,
                    // including one from calling it there, is logged under UtilMedia and reported
                    // instead of rethrown.
                    Glide.get(appCompatActivity).clearDiskCache();
                    return;
                } catch (Exception e) {
                    Log.e("UtilMedia", "syncAll: ", e);
                    AppUtil.reportException(e);
                    return;
                }
            case 19:
                MediaSearchIndex mediaSearchIndex = (MediaSearchIndex) this.target;
                mediaSearchIndex.getClass();
                try {
                    // Opens the default Realm and closes it on both paths; if closing fails after
                    // an error, that failure is attached to the error as suppressed.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        RealmResults<MediaRO> findAll = realm.where(MediaRO.class).findAll();
                        if (findAll != null) {
                            // Null rows and null media objects are skipped.
                            for (MediaRO mediaRO : findAll) {
                                if (mediaRO != null) {
                                    Media mediaObject = mediaRO.getMediaObject();
                                    if (mediaObject != null) {
                                        // Each text is added with a weight: title 5, speaker name
                                        // 2, each tag 1.5, main category label 1, subject 0.75,
                                        // occasion title 0.5, location 0.25 and summary 0.2. The
                                        // title is always passed; the other fields are skipped
                                        // when null, and location and summary also when empty.
                                        mediaSearchIndex.addMedia(mediaObject, mediaObject.getTitle(), 5.0d);
                                        if (mediaObject.getSpeaker() != null && mediaObject.getSpeaker().getSpeakerName() != null) {
                                            mediaSearchIndex.addMedia(mediaObject, mediaObject.getSpeaker().getSpeakerName(), 2.0d);
                                        }
                                        if (mediaObject.getCategory() != null && mediaObject.getCategory().getMainCatLabel() != null) {
                                            mediaSearchIndex.addMedia(mediaObject, mediaObject.getCategory().getMainCatLabel(), 1.0d);
                                            // The subject is indexed only when a main label exists
                                            // and the subject differs from it, so a subject equal
                                            // to the main label is not added a second time at the
                                            // lower weight.
                                            if (mediaObject.getCategory() != null && mediaObject.getCategory().getSubject() != null && !mediaObject.getCategory().getSubject().equals(mediaObject.getCategory().getMainCatLabel())) {
                                                mediaSearchIndex.addMedia(mediaObject, mediaObject.getCategory().getSubject(), 0.75d);
                                            }
                                        }
                                        if (mediaObject.getOccasion() != null && mediaObject.getOccasion().getTitle() != null) {
                                            mediaSearchIndex.addMedia(mediaObject, mediaObject.getOccasion().getTitle(), 0.5d);
                                        }
                                        if (mediaObject.getTags() != null) {
                                            for (String tag : mediaObject.getTags()) {
                                                mediaSearchIndex.addMedia(mediaObject, tag, 1.5d);
                                            }
                                        }
                                        if (mediaObject.getLocation() != null && mediaObject.getLocation().length() > 0) {
                                            mediaSearchIndex.addMedia(mediaObject, mediaObject.getLocation(), 0.25d);
                                        }
                                        if (mediaObject.getSummary() != null && mediaObject.getSummary().length() > 0) {
                                            mediaSearchIndex.addMedia(mediaObject, mediaObject.getSummary(), 0.2d);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable error) {
                        if (realm != null) {
                            try {
                                realm.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                    realm.close();
                    return;
                } catch (Exception e) {
                    Log.e("UtilSearch", "loadMediaData: ", e);
                    AppUtil.reportException(e);
                    return;
                }
            case 20:
                throw new UnsupportedOperationException("Sentry ANR profiling lambda is private");
                /*
                AnrProfilingIntegration.a((AnrProfilingIntegration) this.target);
                return;
                */
            case 21:
                throw new UnsupportedOperationException("Sentry assets modules loader lambda is private");
                /*
                AssetsModulesLoader.a((AssetsModulesLoader) this.target);
                return;
                */
            case 22:
                throw new UnsupportedOperationException("Sentry NDK scope observer lambda is private");
                /*
                NdkScopeObserver.a((NdkScopeObserver) this.target);
                return;
                */
            case 23:
                throw new UnsupportedOperationException("Sentry replay capture strategy is internal");
                /*
                BaseCaptureStrategy.b((BaseCaptureStrategy) this.target);
                return;
                */
            case 24:
                throw new UnsupportedOperationException("Sentry logger batch lambda is private");
                /*
                LoggerBatchProcessor.a((LoggerBatchProcessor) this.target);
                return;
                */
            case 25:
                throw new UnsupportedOperationException("Sentry metrics batch lambda is private");
                /*
                MetricsBatchProcessor.a((MetricsBatchProcessor) this.target);
                return;
                */
            case 26:
                throw new UnsupportedOperationException("WorkManager is not on the class path");
                /*
                WorkController controller = (WorkController) this.target;
                controller.getClass();
                // Wraps the controller in a DelegatingCallback of kind 26 and hands it to the
                // controller's queue, which must be a TaskQueue or the cast fails.
                DelegatingCallback delegatingCallback = new DelegatingCallback(controller, 26);
                ((TaskQueue) controller.queue).enqueue(delegatingCallback);
                return;
                */
            default:
                throw new UnsupportedOperationException("MaterialButton's internal lambda has no public counterpart");
                /*
                // Every kind not matched above, not only 27, reaches MaterialButton.a.
                MaterialButton.a((MaterialButton) this.target);
                return;
                */
        }
    }
}

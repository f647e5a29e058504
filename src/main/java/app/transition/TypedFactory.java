/*
 * Implements several unrelated single-method callback interfaces in one class, with the variant
 * number chosen at construction deciding which branch format, construct, extract and then take.
 * The five static instances carry variants 0 to 4, and none of these matches a listed case. Each
 * of them therefore formats with volumeBoostLabel, constructs a TreeMap, extracts through
 * the target SDK version and continues with 403, while any other variant
 * needs the constructor. get, onApplyInsets and run behave the same for every variant.
 */
package app.transition;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.util.GlideSuppliers;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;
import com.bridenia.Api.ApiService;
import com.bridenia.View.dialog.AdjustAudioDialog;

import androidx.core.graphics.Insets;
import io.sentry.IScope;
import io.sentry.ScopeCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.material.slider.LabelFormatter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class TypedFactory implements LabelFormatter,
    GlideSuppliers.GlideSupplier,
    LibraryVersionComponent.VersionExtractor,
    Continuation,
    ObjectConstructor,
    ScopeCallback,
    ApiService.OnInfoProcessed,
    OnApplyWindowInsetsListener {
    public static final TypedFactory ALTERNATE_FACTORY;
    public static final TypedFactory DEFAULT_FACTORY;
    public static final TypedFactory FIFTH_FACTORY;
    public static final TypedFactory FOURTH_FACTORY;
    public static final TypedFactory THIRD_FACTORY;
    public final int variant;

    static {
        DEFAULT_FACTORY = new TypedFactory(0);
        ALTERNATE_FACTORY = new TypedFactory(1);
        THIRD_FACTORY = new TypedFactory(2);
        FOURTH_FACTORY = new TypedFactory(3);
        FIFTH_FACTORY = new TypedFactory(4);
    }

    /**
     * Only variant 25 formats as a speed label; every other variant uses the volume boost label.
     */
    @Override
    public String getFormattedValue(float value) {
        switch (this.variant) {
            default: {
                return AdjustAudioDialog.volumeBoostLabel(value);
            }
            case 25: 
        }
        return AdjustAudioDialog.formatSpeedLabel(value);
    }

    /**
     * Variants 16 to 23 pick a collection type, with 16 giving an ArrayList and 22 delegating to
     * a LinkedTreeMap. Any other variant yields a new TreeMap. Every branch except
     * variant 22 creates a new instance on each call.
     */
    @Override
    public Object construct() {
        switch (this.variant) {
            default: {
                return new TreeMap();
            }
            case 23: {
                return new LinkedHashMap();
            }
            case 22: {
                return new LinkedTreeMap();
            }
            case 21: {
                return new ArrayDeque();
            }
            case 20: {
                return new TreeSet();
            }
            case 19: {
                return new LinkedHashSet();
            }
            case 18: {
                return new ConcurrentSkipListMap();
            }
            case 17: {
                return new ConcurrentHashMap();
            }
            case 16: 
        }
        return new ArrayList();
    }

    /**
     * Variants 9, 10 and 11 give the platform, min SDK and installer respectively; all other
     * variants give the target SDK.
     */
    @Override
    public String extract(Object object) {
        switch (this.variant) {
            default: {
                return String.valueOf(((Context) object).getApplicationInfo().targetSdkVersion);
            }
            case 11: {
                return String.valueOf(((Context) object).getPackageManager().getInstallerPackageName(((Context) object).getPackageName()));
            }
            case 10: {
                return String.valueOf(((Context) object).getApplicationInfo().minSdkVersion);
            }
            case 9: 
        }
        return ((Context) object).getPackageManager().hasSystemFeature("android.hardware.type.watch") ? "watch" : "";
    }

    @Override
    public Object get() {
        throw new UnsupportedOperationException("Glide 4.16 has no gainmap decoder workaround");
    }

    /**
     * Left and right padding are always set to 0, replacing any existing horizontal padding, and
     * the snapshot is returned exactly as received.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View object, WindowInsetsCompat insetsSnapshot) {
        // Apply the top and bottom insets as vertical padding.
        Insets insetValues = insetsSnapshot.getInsets(7);
        object.setPadding(0, insetValues.top, 0, insetValues.bottom);
        return insetsSnapshot;
    }

    @Override
    public void onLoad(boolean ok) {
    }

    /**
     * Adds the same two tags to every scope it runs on; the version code is stored as the decimal
     * string of the int.
     */
    @Override
    public void run(IScope iScope) {
        iScope.setTag("app_version", "2.3.2");
        iScope.setTag("version_code", String.valueOf(20302));
    }

    /**
     * Variant 13 gives -1 (service started); every other variant gives 403 (fall back to bind).
     */
    @Override
    public Object then(Task task) {
        switch (this.variant) {
            default: {
                return 403;
            }
            case 13: 
        }
        return -1;
    }

    public TypedFactory(int n2) {
        this.variant = n2;
    }
}

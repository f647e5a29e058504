/*
 * One wrapper class plays many roles: the integer type set by each constructor decides what ref
 * holds, and each method casts ref to the object its feature needs. Examples are a ContentInfo
 * (type 10) or its Builder (type 9), a list of ConstraintController (type 6), a Bundle (type 24),
 * a node provider (type 15), an EdgeEffect (type 20) or a main-looper Handler. Views such as
 * NestedScrollView, NavigationBar, NavigationRailView and CoordinatorLayout are reached through
 * the (ref, type) constructor. Constructors must set type and ref together; calling a method that
 * does not match the constructed role throws ClassCastException. Companion helpers pick EdgeEffect
 * behavior by API level.
 */
package app.ui


import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EdgeEffect
import android.widget.EditText
import android.widget.TextView

import android.view.ViewConfiguration
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.view.menu.MenuBuilder
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ContentInfoCompat
import androidx.core.view.DifferentialMotionFlingTarget
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewConfigurationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.core.widget.NestedScrollView
import androidx.emoji2.viewsintegration.EmojiEditTextHelper
import androidx.emoji2.viewsintegration.EmojiTextViewHelper
import com.google.android.material.internal.ViewUtils

import com.google.android.material.navigationrail.NavigationRailView


import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Objects

/**
 * Lambda adapter class
 */
open class CompatWrapper : OnApplyWindowInsetsListener, MenuBuilder.Callback, ViewUtils.OnApplyWindowInsetsListener,
    DifferentialMotionFlingTarget {
    /**
     * Chooses the role of this wrapper; toString treats only type 10 specially.
     */
    @JvmField
    val type: Int

    /**
     * Holds the object the current role works on; it stays null when built through the (type,
     * flag) constructor.
     */
    @JvmField
    var ref: Any? = null

    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    companion object {
        @JvmStatic
        fun getDistance(effect: EdgeEffect): Float {
            // Below API 31 the effect reports no pull distance, so 0 is returned.
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.distance
            }
            return 0.0f
        }

        @JvmStatic
        fun collectionInfo(rowCount: Int, columnCount: Int, selectionMode: Int): CompatWrapper {
            // Wraps a platform CollectionInfo as type 14, always marked as not hierarchical.
            return CompatWrapper(AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false, selectionMode), 14)
        }

        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // On API 31 and later the platform returns how much of the pull it consumed; before
            // that onPull is applied and the full delta is reported as consumed. For example, a
            // delta of 0.2 returns 0.2.
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.onPullDistance(deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }
    }

    override fun startDifferentialMotionFling(velocity: Float): Boolean {
        // A zero velocity returns false and leaves any running fling untouched.
        if (velocity == 0.0f) {
            return false
        }
        // Stops any current fling before starting the new one, so two never overlap.
        stopDifferentialMotionFling()
        (ref as NestedScrollView).fling(velocity.toInt())
        return true
    }

    fun getFlags(): Int {
        return (ref as ContentInfo).flags
    }

    fun build(): ContentInfoCompat {
        // The built ContentInfo is wrapped as a ContentInfoCompat.
        return ContentInfoCompat.toContentInfoCompat((ref as ContentInfo.Builder).build())
    }

    fun getClip(): ClipData {
        return (ref as ContentInfo).clip
    }

    fun getWrapped(): ContentInfo {
        return ref as ContentInfo
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        // NavigationBarView keeps its item-selected listener private.
        throw UnsupportedOperationException("NavigationBarView's menu callback is internal")
        /*
        val listener = (ref as NavigationBar).selectedListener
        // Returns false when no listener is set; otherwise it returns the opposite of
        // handleNavigationItem's result.
        return listener != null && !MainActivity.handleNavigationItem((listener as MainInfoCallback).activity, item)
        */
    }

    fun setLinkUri(uri: Uri?) {
        (ref as ContentInfo.Builder).setLinkUri(uri)
    }

    fun getSource(): Int {
        return (ref as ContentInfo).source
    }

    override fun getScaledScrollFactor(): Float {
        // Returns the view's vertical scroll factor with its sign flipped.
        val v = ref as NestedScrollView
        return -ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(v.context), v.context)
    }

    /**
     * For each edge, the rail's nullable per-edge setting is used, and fitsSystemWindows is used
     * when it is null. A true result adds the system-bar inset to that edge's padding, and the end
     * padding is never changed.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat, padding: ViewUtils.RelativePadding): WindowInsetsCompat {
        val impl = insets
        val systemBars = impl.getInsets(7)
        val cutout = impl.getInsets(128)
        val rail = ref as NavigationRailView
        // The rail's per-edge settings are private; unset, each falls back to fitsSystemWindows.
        val fitTop: Boolean? = null
        if (fitTop ?: rail.fitsSystemWindows) {
            padding.top += systemBars.top
        }
        val fitBottom: Boolean? = null
        if (fitBottom ?: rail.fitsSystemWindows) {
            padding.bottom += systemBars.bottom
        }
        val fitStart: Boolean? = null
        if (fitStart ?: rail.fitsSystemWindows) {
            // Layout direction 1 is right-to-left, so the start edge is the right side. It takes
            // the larger of the bar and cutout insets: with left-to-right, left insets 0 and 48
            // and a start padding of 16, the start padding becomes 64.
            if (view.layoutDirection == 1) {
                val start = padding.start
                padding.start = Math.max(systemBars.right, cutout.right) + start
            } else {
                val start = padding.start
                padding.start = Math.max(systemBars.left, cutout.left) + start
            }
        }
        view.setPaddingRelative(padding.start, padding.top, padding.end, padding.bottom)
        return insets
    }

    override fun onMenuModeChange(menu: MenuBuilder) {}

    override fun stopDifferentialMotionFling() {
        // A zero-velocity fling stops the scroller where it is.
        (ref as NestedScrollView).fling(0)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val layout = ref as CoordinatorLayout
        // CoordinatorLayout's stored insets and status-bar flag are private.
        throw UnsupportedOperationException("CoordinatorLayout's insets listener is internal")
        /*
        // Work is skipped when the insets equal those already stored; Objects.equals also handles
        // a null stored value.
        if (!Objects.equals(layout.o, insets)) {
            layout.o = insets
            val top = insets.getTopInset()
            var i = 0
            val drawBackground: Boolean
            // A positive top inset sets the draw flag to true; a top inset of zero or less sets it
            // to false.
            if (top > 0) {
                drawBackground = true
            } else {
                drawBackground = false
            }
            layout.p = drawBackground
            // The layout skips drawing only when there is no top inset and no background, so
            // onDraw still runs whenever either one needs painting.
            layout.setWillNotDraw(!drawBackground && layout.background == null)
            val impl = insets.impl
            if (!impl.isConsumed()) {
                val childCount = layout.childCount
                while (i < childCount) {
                    val child = layout.getChildAt(i)
                    val animators = ViewTagStore.animatorMap
                    if (child.fitsSystemWindows && (child.layoutParams as ChildLayoutParams).behavior != null && impl.isConsumed()) {
                        break
                    }
                    i++
                }
            }
            // Layout is requested only when the insets changed.
            layout.requestLayout()
        }
        return insets
        */
    }

    fun setFlags(flags: Int) {
        (ref as ContentInfo.Builder).setFlags(flags)
    }

    // WorkManager (androidx.work) is not on the class path.
    /*
    /**
     * Collects every controller that reports the spec as constrained and logs their names with the
     * spec id. It returns true only when none of them does.
     */
    open fun getUnsatisfiedConstraints(spec: WorkSpec): Boolean {
        val tmp = ArrayList<ConstraintController>()
        for (obj in (ref as ArrayList<ConstraintController>)) {
            if (obj.isConstrained(spec)) {
                tmp.add(obj)
            }
        }
        if (tmp.isNotEmpty()) {
            WorkLogger.get().debug(
                ConstraintsTracker.TAG,
                "Work ${spec.id} constrained by " + ListUtils.joinToString(tmp, null, null, null, ControllerNamer.INSTANCE, 31)
            )
        }
        return tmp.isEmpty()
    }

    */
    /**
     * Default provider hooks give no node, no focus and no handled action; only subclasses supply
     * real behavior.
     */
    open fun createNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    open fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
        return null
    }

    fun setExtras(bundle: Bundle?) {
        (ref as ContentInfo.Builder).setExtras(bundle)
    }

    open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    override fun toString(): String {
        return when (type) {
            10 -> "ContentInfoCompat{" + (ref as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    /**
     * A key listed in the metadata key table with a registered type other than 1 throws; unlisted
     * keys are stored as a CharSequence.
     */
    open fun putText(key: String, value: String?) {
        // MediaMetadataCompat.Builder.putText checks the key's registered type.
        (ref as Bundle).putAll(MediaMetadataCompat.Builder().putText(key, value).build().bundle)
    }

    /**
     * A null ref does nothing. An editor view, or any view in edit mode, is focused and used
     * directly; otherwise the root's currently focused view is used, falling back to the content
     * view. The ViewRunnable is posted only when the chosen view has window focus.
     */
    open fun showSoftInput() {
        val target = ref as View?
        if (target != null) {
            var focused: View?
            if (!target.isInEditMode && !target.onCheckIsTextEditor()) {
                focused = target.rootView.findFocus()
            } else {
                target.requestFocus()
                focused = target
            }
            if (focused == null) {
                focused = target.rootView.findViewById(android.R.id.content)
            }
            if (focused != null && focused.hasWindowFocus()) {
                val shown: View = focused
                shown.post { (shown.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(shown, 0) }
            }
        }
    }

    // WorkManager (androidx.work) is not on the class path.
    /*
    /**
     * Keeps the controllers that have a constraint for the spec and tracks each one on
     * spec.constraints. The streams go through ListUtils.distinctList, are combined into one
     * CombinedFlow, and are wrapped by distinctFlow.
     */
    open fun observeMatching(spec: WorkSpec): StateStream {
        val tmp = ArrayList<ConstraintController>()
        for (obj in (ref as ArrayList<ConstraintController>)) {
            if (obj.hasConstraint(spec)) {
                tmp.add(obj)
            }
        }
        // The list capacity is sized from the number of matching controllers.
        val tmp1 = ArrayList<Stream>(SizeUtils.sizeOrDefault(tmp))
        for (obj in tmp) {
            tmp1.add(obj.track(spec.constraints))
        }
        val array = (ListUtils.distinctList(tmp1) as Collection<Stream>).toTypedArray()
        return WindowHost.distinctFlow(CombinedFlow(array, 0))
    }

    */
    constructor(ref: Any?, type: Int) {
        this.type = type
        this.ref = ref
    }

    /**
     * The list is wrapped as an unmodifiable view, so later changes to the passed list still show
     * through, but writes through ref throw.
     */
    constructor(list: ArrayList<*>) {
        type = 17
        ref = Collections.unmodifiableList(list)
    }

    /**
     * Type 15 makes an API-dependent node provider bound to this wrapper, and type 24 makes an
     * empty Bundle. Every other type gets an asynchronous Handler on the main looper.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            15 -> {
                // AccessibilityNodeProviderCompat picks the platform provider by API level itself.
                ref = object : AccessibilityNodeProviderCompat() {
                    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
                        return this@CompatWrapper.createNodeInfo(virtualViewId)
                    }

                    override fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
                        return this@CompatWrapper.findFocus(focus)
                    }

                    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
                        return this@CompatWrapper.performAction(virtualViewId, action, arguments)
                    }
                }
            }
            24 -> ref = Bundle()
            else -> {
                val mainLooper = Looper.getMainLooper()
                val handler: Handler
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = Handler.createAsync(mainLooper)
                } else {
                    // Below API 28 the async Handler constructor is looked up reflectively.
                    handler = try {
                        Handler::class.java
                            .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                            .newInstance(mainLooper, null, java.lang.Boolean.TRUE)
                    } catch (e: IllegalAccessException) {
                        // If the constructor cannot be found, accessed or instantiated, a warning
                        // is logged and a plain, non-async Handler is used instead.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // An exception thrown inside the Handler constructor is unwrapped: runtime
                        // exceptions and errors are rethrown as they are, and checked causes are
                        // wrapped in a RuntimeException.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                }
                ref = handler
            }
        }
    }

    constructor(view: View) {
        type = 13
        // On API 30 and later a SoftwareKeyboardControllerCompat wraps the view; earlier versions nest a type-12
        // wrapper around it.
        if (Build.VERSION.SDK_INT >= 30) {
            ref = SoftwareKeyboardControllerCompat(view)
        } else {
            ref = CompatWrapper(view, 12)
        }
    }

    constructor(context: Context) {
        type = 20
        ref = EdgeEffect(context)
    }

    // WorkManager (androidx.work) is not on the class path.
    /*
    /**
     * Builds the type-6 controller list that getUnsatisfiedConstraints and observeMatching
     * iterate. The network tracker is shared by four controllers, and the list order is the order
     * they are checked and logged in.
     */
    constructor(trackers: Trackers) {
        type = 6
        val chargingController = TrackerController(trackers.batteryCharging as ConstraintTracker, 0)
        val batteryController = TrackerController(trackers.batteryNotLow as BatteryTracker)
        val storageController = TrackerController(trackers.storageNotLow as ConstraintTracker, 4)
        val networkTracker = trackers.network as ConstraintTracker
        val networkStateController = TrackerController(networkTracker, 2)
        val networkTypeController = TrackerController(networkTracker, 3)
        val networkController = NetworkController(networkTracker)
        val networkStatusController = NetworkStatusController(networkTracker)
        val requestController: NetworkRequestController?
        if (Build.VERSION.SDK_INT >= 28) {
            val tag = ConstraintsTracker.TAG
            val context = trackers.context as Context
            val manager = context.getSystemService("connectivity") as ConnectivityManager
            requestController = NetworkRequestController(manager)
        } else {
            requestController = null
        }
        val list = ArrayUtils.filterNotNull(
            arrayOf<ConstraintController?>(
                chargingController,
                batteryController,
                storageController,
                networkStateController,
                networkTypeController,
                networkController,
                networkStatusController,
                requestController
            )
        )
        ref = list
    }

    */
    constructor(context: Context, uri: Uri) {
        type = 22
        ref = uri
    }

    constructor(view: TextView) {
        type = 27
        ref = EmojiTextViewHelper(view)
    }

    /**
     * EditText is a subclass of TextView, so an EditText argument picks this type-26 constructor
     * instead of the TextView one.
     */
    constructor(text: EditText) {
        type = 26
        ref = EmojiEditTextHelper(text)
    }

    constructor(uri: Uri, description: ClipDescription, linkUri: Uri) {
        type = 18
        // On API 25 and later the platform InputContentInfo holds the content; older versions use
        // InputContentInfoCompat.
        if (Build.VERSION.SDK_INT >= 25) {
            ref = InputContentInfo(uri, description, linkUri)
        } else {
            ref = InputContentInfoCompat(uri, description, linkUri)
        }
    }

    /**
     * The type-10 role is the one read by getFlags, getClip, getSource, getWrapped and toString.
     */
    constructor(info: ContentInfo) {
        type = 10
        ref = info
    }

    /**
     * The type-9 role holds a builder that setFlags, setLinkUri, setExtras and build work on;
     * build turns it into a type-10 wrapper.
     */
    constructor(data: ClipData, source: Int) {
        type = 9
        ref = ContentInfo.Builder(data, source)
    }
}

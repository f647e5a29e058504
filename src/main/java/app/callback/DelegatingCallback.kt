/*
 * Adapts one object to many callback interfaces. Each override casts target to the type it expects
 * and forwards to a static handler, so one class serves UI clicks, network replies, Realm
 * transactions, tracing scopes and event-store work. Where an interface has several meanings, kind
 * picks the branch in a when, and methods without a when ignore kind. runTask runs database jobs
 * on an EventStore inside transactions, and sendRequest posts a gzipped JSON log request and turns
 * the reply into a BackendResponse. A wrong pairing of kind and target fails only at the cast,
 * with ClassCastException.
 */
package app.callback

import android.content.ClipData
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.util.GlideSuppliers
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.ObjectConstructor
import com.bridenia.Api.ApiService
import com.bridenia.Api.SwitchingCallback
import com.bridenia.DataModel.ObjectModel.ActionLog
import com.bridenia.Notification.MyFirebaseMessagingService
import com.bridenia.View.activities.AlbumActivity
import com.bridenia.View.activities.AlbumListActivity
import com.bridenia.View.activities.BaseActivity
import com.bridenia.View.activities.ClearCacheActivity
import com.bridenia.View.activities.SalesPlanActivity
import com.bridenia.View.activities.UserProfileActivity
import com.bridenia.View.fragments.FilterTabFragment
import com.bridenia.View.misc.OnItemClickListener
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.realm.Realm
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.util.HintUtils
import io.sentry.util.LogUtils
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// One callback object for many interfaces; [kind] selects what is done with [target].
class DelegatingCallback(val target: Any, val kind: Int) : InputConnectionCompat.OnCommitContentListener, GlideSuppliers.GlideSupplier<Any>,
    ObjectConstructor<Any>, ApiService.OnInfoReceived, Realm.Transaction,
    OnItemClickListener.OnItemClickCallback, OnApplyWindowInsetsListener, TabLayoutMediator.TabConfigurationStrategy,
    OnCompleteListener<Any>, ScopeCallback,
    HintUtils.SentryHintFallback, Scope.IWithPropagationContext, SynchronizationGuard.CriticalSection<Any?> {
    /**
     * Forwards tab setup to the sales plan screen. Target must be a SalesPlanActivity whatever the
     * kind.
     */
    override fun onConfigureTab(
        tab: TabLayout.Tab,
        position: Int
    ) {
        SalesPlanActivity.onConfigureTab(target as SalesPlanActivity, tab, position)
    }

    /**
     * Propagation-context consumer; target must be the IScope that receives the context.
     */
    override fun accept(context: PropagationContext) {
        (target as IScope).setPropagationContext(PropagationContext())
    }

    // SQLiteEventStore's database, clock and config are package-private; its public methods run
    // the same transactions. The upload scheduler's fields are private.
    override fun execute(): Any? = when (kind) {
        23 -> (target as SQLiteEventStore).loadClientMetrics()
        24 -> (target as SQLiteEventStore).cleanUp()
        25 -> (target as ClientHealthMetricsStore).resetClientMetrics()
        else -> throw UnsupportedOperationException("datatransport's WorkInitializer is internal")
    }
    /*
    /**
     * Runs one of four store jobs chosen by kind, each in its own database transaction so that a
     * throw rolls back partial work. Kind 23 reads the dropped-event counters into a report, 24
     * purges events older than the age limit, 25 clears the counters and stamps the upload time,
     * and any other kind reschedules work. Returns the report, the deleted row count or null.
     */
    override fun runTask(): Any? {
        when (kind) {
            23 -> {
                val store = target as EventStore
                val defaultValue = MetricsReport.DEFAULT_VALUE
                // The builder's fields are reset before the cursor callback, which shares it and
                // the map, fills them while reading rows.
                val builder = PurchaseChecker()
                builder.window = null
                builder.entries = ArrayList()
                builder.summary = null
                builder.namespace = ""
                val map = HashMap<Any, Any>()
                val database = store.getDatabase()
                database.beginTransaction()
                val report: MetricsReport
                try {
                    // withCursor gives the cursor over log_source, reason and events_dropped_count
                    // to the callback, and its result is taken as the report.
                    report = EventStore.withCursor(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        SwitchingCallback(store, map, builder, 8)
                    ) as MetricsReport
                    // Marking success lets endTransaction commit; if anything above throws,
                    // endTransaction runs without it and the transaction rolls back.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return report
            }
            24 -> {
                val store = target as EventStore
                // Events with timestamp_ms below now minus maxEventAge are expired. For example,
                // time 1,000,000 and max age 600,000 give cutoff 400,000, so an event at 399,999
                // is removed and one at 400,000 is kept.
                val cutoff = store.clock.getTime() - store.config.maxEventAge
                val database = store.getDatabase()
                database.beginTransaction()
                val deleted: Int
                try {
                    // The same bound argument serves the count and the delete, so both statements
                    // use one cutoff inside one transaction.
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        // One row per transport. Each group's count is recorded as dropped with
                        // MESSAGE_TOO_OLD before the rows are deleted, so the loss is still
                        // counted after the events are gone.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        // Closed in finally, so the cursor is released even if recordDropped
                        // throws.
                        cursor.close()
                    }
                    // delete returns the number of removed rows, which becomes the job result; it
                    // is 0 when nothing is older than the cutoff.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            25 -> {
                // Kind 25 reaches the store through an UploadTask rather than taking it directly.
                val store = (target as UploadTask).store as EventStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    // Clearing the counters and updating last_metrics_upload_ms commit or roll
                    // back together, so the stored upload time matches the emptied table.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Any other kind fetches event contexts through the store's inTransaction query
                // and passes each one to the scheduler with the arguments 1 and false.
                val rescheduler = target as Rescheduler
                @Suppress("UNCHECKED_CAST")
                for (context in (rescheduler.eventStore as EventStore).inTransaction(QueryFunction(7)) as Iterable<EventContext>) {
                    rescheduler.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    */
    // datatransport's CctTransportBackend and its request type are package-private.
    /*
    /**
     * Posts one gzip-compressed JSON LogRequest to request.url and reduces the outcome to a
     * BackendResponse of status, redirect URL and wait time. Failures while writing become 500 for
     * connection errors and 400 for encoding or other I/O errors, without throwing. Errors while
     * reading the reply still propagate as IOException.
     */
    @Throws(IOException::class)
    fun sendRequest(request: ViewPostRunnable): BackendResponse {
        val backend = target as UploadBackend
        val r = WindowUtil.getTag("CctTransportBackend")
        // Tag level 4 is Log.INFO. The URL is formatted and logged only when that level is enabled
        // for the tag.
        val loggable = Log.isLoggable(r, 4)
        val url = request.url as URL
        if (loggable) {
            Log.i(r, String.format("Making request to: %s", url))
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30,000 ms; the read timeout comes from the backend.
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed here; a 301, 302 or 307 is handed back with its Location
        // below.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // The body is sent gzip-compressed, and a gzip reply is accepted and unwrapped when read.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is sent only when the request carries one.
        val str = request.apiKey as String?
        if (str != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", str)
        }

        try {
            // Writing the body is where the connection is actually opened, so connection failures
            // surface in the catches below.
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    backend.encoder.encode(request.body as LogRequest, BufferedWriter(OutputStreamWriter(gzipStream)))
                }
            }
        } catch (e: ConnectException) {
            WindowUtil.warn("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            WindowUtil.warn("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            WindowUtil.warn("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            // This catch has to stay after the two network catches: both of those exceptions
            // extend IOException and would otherwise be reported as 400.
            WindowUtil.warn("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }

        // Reading responseCode waits for the server's reply, and an IOException here is not
        // caught.
        val responseCode = httpURLConnection.responseCode
        val statusTag = WindowUtil.getTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }

        WindowUtil.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"))
        WindowUtil.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"))
        // Three outcomes: a redirect carries the Location URL, 200 carries the parsed wait time,
        // and any other status is returned bare with wait time 0.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return BackendResponse(responseCode, null, 0L)
            } else {
                httpURLConnection.inputStream.use { inputStream ->
                    val stream: InputStream = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                    stream.use {
                        // Only waitMillis is kept from the parsed body. For example, a parsed
                        // value of 5000 gives BackendResponse(200, null, 5000).
                        val waitMillis = ResponseParser.parse(BufferedReader(InputStreamReader(it))).waitMillis
                        return BackendResponse(responseCode, null, waitMillis)
                    }
                }
            }
        } else {
            val location = httpURLConnection.getHeaderField("Location")
            // The redirect target is returned as a URL with wait time 0.
            return BackendResponse(responseCode, URL(location), 0L)
        }
    }

    */
    /**
     * Kind 3 builds instances from a Constructor target; any other kind treats target as a Class.
     */
    override fun construct(): Any? {
        when (kind) {
            3 -> {
                return (target as Constructor<*>).newInstance()
            }
            else -> {
                return UnsafeAllocator.INSTANCE.newInstance(target as Class<*>)
            }
        }
    }

    /**
     * Wraps content committed by an input method as a content payload and offers it to the
     * target's receiver. Returns true when the view consumes all of it.
     */
    override fun onCommitContent(
        contentInfo: InputContentInfoCompat,
        flags: Int,
        extras: Bundle?
    ): Boolean {
        var bundle: Bundle? = extras
        // On API 25 and later, when the lowest bit of flags is set, read permission on the content
        // is requested first. If that throws, the content is refused by returning false.
        if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                contentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    e
                )
                return false
            }
            val parcelable = contentInfo.unwrap() as Parcelable
            // The caller's extras are copied rather than changed, and a new Bundle is made when
            // none were given. The wrapped content info is then added under the androidx key.
            bundle = if (bundle == null) {
                Bundle()
            } else {
                Bundle(bundle)
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val content = contentInfo
        val clipData = ClipData(content.description, ClipData.Item(content.contentUri))
        val builder: ContentInfoCompat.Builder
        // API 31 and later pass the clip to the builder, while older releases set it
        // field by field. Both get the same clip and source value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = ContentInfoCompat.Builder(clipData, 2)
        } else {
            val legacyBuilder = ContentInfoCompat.Builder(clipData, 2)
            builder = legacyBuilder
            legacyBuilder.setClip(clipData)
            legacyBuilder.setSource(2)
        }
        builder.setLinkUri(content.linkUri)
        builder.setExtras(bundle)
        val build = builder.build()
        return ViewCompat.performReceiveContent(target as View, build) == null
    }

    /**
     * Realm transaction body; target must be an AlbumActivity.
     */
    override fun execute(realm: Realm?) {
        AlbumActivity.deleteAlbumFromRealm(target as AlbumActivity, realm)
    }

    override fun get(): Any? {
        return (target as Glide).registry
    }

    /**
     * Insets are forwarded to the BaseActivity target, and its result replaces the insets.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return (target as BaseActivity).onApplyRootWindowInsets(view, insets)
    }

    /**
     * Here target is SharedPreferences, passed on with the finished token task.
     */
    override fun onComplete(task: Task<Any>) {
        @Suppress("UNCHECKED_CAST")
        MyFirebaseMessagingService.onTopicSubscribeComplete(target as SharedPreferences, task as Task<Void>)
    }

    /**
     * Kinds 7 and 9 select activity handlers. Every other kind goes to FilterTabFragment, so a
     * mismatched kind fails at that cast.
     */
    override fun onItemClicked(view: View?, position: Int, extra: Int) {
        when (kind) {
            7 -> AlbumListActivity.onFolderClick(target as AlbumListActivity, view, position, extra)
            9 -> (target as ClearCacheActivity).onItemClickHandler(view, position, extra)
            else -> FilterTabFragment.handleLabelClick(target as FilterTabFragment, view, position, extra)
        }
    }

    /**
     * Kind 5 passes the reply to ActionLog with an ArrayList target; other kinds expect a
     * UserProfileActivity.
     */
    override fun onReceived(success: Boolean, response: JSONObject?) {
        when (kind) {
            5 -> @Suppress("UNCHECKED_CAST") ActionLog.syncSentStatus(target as List<ActionLog>, success, response)
            else -> UserProfileActivity.onProfileSent(target as UserProfileActivity, success, response)
        }
    }

    /**
     * Kinds 15 to 18 each expect a different target type. Any other kind treats target as the
     * PropagationContext to apply with the scope.
     */
    override fun run(scope: IScope) {
        when (kind) {
            // Sentry's gesture-listener lambdas are private and its replay capture strategies internal.
            15, 16, 17, 18 -> throw UnsupportedOperationException("Sentry internal scope callback")
            /*
            15 -> SentryGestureListener.e(target as SentryGestureListener, scope)
            @Suppress("UNCHECKED_CAST")
            16 -> SentryGestureListener.d(target as Array<ITransaction>, scope)
            17 -> CaptureStrategy.Companion.a(target as kotlin.jvm.internal.q, scope)
            18 -> SessionCaptureStrategy.e(target as SessionCaptureStrategy, scope)
            */
            else -> scope.setPropagationContext(target as PropagationContext)
        }
    }

    /**
     * Kind 19 expects an ILogger target, and any other kind a SentryNullableConsumer; the hint and
     * class are passed on unchanged.
     */
    override fun accept(hint: Any?, clazz: Class<*>) {
        when (kind) {
            19 -> LogUtils.logNotInstanceOf(clazz, hint, target as ILogger)
            else -> @Suppress("UNCHECKED_CAST") (target as HintUtils.SentryNullableConsumer<Any?>).accept(hint)
        }
    }
}

/*
 * Routes many one-method callback interfaces through a single object that holds a target, an
 * integer tag and an argument. Each override casts target and argument to the types its interface
 * needs and forwards them to a static helper or a method on the target. The tag matters only where
 * one interface serves two jobs: executeUpdate with tag 9 deletes events and otherwise records
 * drops, and c with tag 1 takes a ForegroundRequest and otherwise a Block. The casts are checked
 * only when a callback fires, so a mismatched target and argument pair fails then with
 * ClassCastException.
 */
package app.transition

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.os.CancellationSignal

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.bridenia.Api.ApiService
import com.bridenia.View.activities.AlbumListActivity
import com.bridenia.View.activities.SendCommentActivity
import com.bridenia.View.misc.OnItemClickListener

import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback

import org.json.JSONObject


/**
 * Lambda adapter class
 */
class TaggedCallback(@JvmField val target: Any?, @JvmField val tag: Int, @JvmField val argument: Any?) :
    CancellationSignal.OnCancelListener, CallbackToFutureAdapter.Resolver<Any?>, OnItemClickListener.OnItemClickCallback, SendCommentActivity.SendMessageCallback,
    ApiService.OnInfoReceived, OnCompleteListener<Any?>, Scope.IWithTransaction, ScopeCallback,
    SynchronizationGuard.CriticalSection<Any?> {

    /**
     * Cancels the transition before running the argument, so the run always happens after the
     * cancel.
     */
    override fun onCancel() {
        // androidx.transition keeps Transition.cancel() protected.
        throw UnsupportedOperationException("Transition.cancel is not public")
        /*
        (target as AnimTransition).cancel()
        (argument as h).run()
        */
    }

    override fun accept(transaction: ITransaction?) {
        // Sentry's gesture-listener lambdas are private.
        throw UnsupportedOperationException("Sentry internal scope callback")
        /*
        SentryGestureListener.a(
            argument as IScope,
            transaction,
            target as SentryGestureListener
        )
        */
    }

    // datatransport's SQLiteEventStore.Function and its event loaders are package-private.
    /*
    /**
     * Loads up to maxEvents events for the context's priority, then fills the remaining room from
     * each other priority, then reads metadata rows for all loaded ids and folds them into the
     * event payloads. With maxEvents 100 and 70 events found for the first priority, the next
     * priority may add at most 30.
     */
    override fun apply(input: Any?): Any? {
        val database = input as SQLiteDatabase
        val store = target as EventStore
        val config = store.config
        val maxEvents = config.maxEvents
        val context = argument as EventContext
        val list = store.loadEvents(database, context, maxEvents)
        // Fill the remaining room with events of the other priorities.
        for (priority in Priority.values()) {
            if (priority != context.priority) {
                // The room left is recomputed from the current list size on every pass, so each
                // priority shrinks what the next may load; once the list is full the loop stops.
                val remaining = config.maxEvents - list.size
                if (remaining <= 0) break
                val builder = EventContext.builder()
                builder.setBackendName(context.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.priority = priority
                builder.extras = context.extras
                list.addAll(store.loadEvents(database, builder.build(), remaining))
            }
        }
        val hashMap = HashMap<Long, MutableSet<Metadata>>()
        // Builds a clause such as "event_id IN (4,7,9)" from the ids of every loaded event, across
        // all priorities.
        val stringBuilder = StringBuilder("event_id IN (")
        var i = 0
        while (i < list.size) {
            stringBuilder.append((list[i] as StoredEvent).id)
            // Puts a comma only between ids, so none trails the last one.
            if (i < list.size - 1) {
                stringBuilder.append(',')
            }
            i = i + 1
        }
        stringBuilder.append(')')
        // The projection order fixes the column indexes read below: 0 is event_id, 1 is name and 2
        // is value.
        database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            stringBuilder.toString(),
            null,
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val aLong = cursor.getLong(0)
                // Groups the metadata rows by event id, creating the set the first time an id is
                // seen.
                var set = hashMap[aLong]
                if (set == null) {
                    set = HashSet()
                    hashMap[aLong] = set
                }
                set!!.add(Metadata(cursor.getString(1), cursor.getString(2)))
            }
        }
        // Attach the loaded metadata to each event that has some.
        val listIterator = list.listIterator()
        while (listIterator.hasNext()) {
            val event = listIterator.next() as StoredEvent
            // Events with no metadata rows are left as the same object in the list.
            if (!hashMap.containsKey(event.id)) {
                continue
            }
            val eventBuilder = event.payload.toBuilder()
            val aLong = event.id
            for (item in hashMap.get(aLong)!!) {
                eventBuilder.addMetadata(item.name, item.value)
            }
            // Replaces the event in place, so list order, id and context stay the same and only
            // the payload gains the metadata.
            listIterator.set(StoredEvent(aLong, event.context, eventBuilder.build()))
        }
        return list
    }

    */
    override fun execute(): Any? {
        // datatransport's Uploader keeps its event and health stores private.
        throw UnsupportedOperationException("datatransport uploader callback is internal")
        /*
        when (tag) {
            9 -> {
                val store = (target as EventUploader).eventStore as EventStore
                val list = argument as Iterable<StoredEvent>
                // An empty list returns before any statement is built, so no DELETE runs.
                if (!list.iterator().hasNext()) return null
                val stringBuilder = "DELETE FROM events WHERE _id in " + EventStore.toIdList(list)
                store.getDatabase().compileStatement(stringBuilder).execute()
                return null
            }
            else -> {
                val uploader = target as EventUploader
                val hashMap = argument as HashMap<String, Int>
                // Each entry maps a key string to a count; the count is widened to Long and
                // recorded as dropped with one fixed reason.
                for (item in hashMap.entries) {
                    val intValue = item.value.toLong()
                    val reason = DropReason.INVALID_PAYLOD
                    val str = item.key as String
                    (uploader.healthStore as EventStore).recordDropped(intValue, reason, str)
                }
                return null
            }
        }
        */
    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // WorkManager (androidx.work) is not on the class path.
        throw UnsupportedOperationException("WorkManager foreground/block task")
        /*
        when (tag) {
            1 -> {
                // The same AtomicBoolean goes to both the FlagRunnable and the task, which ties
                // the listener and the work to one shared flag.
                val atomicBoolean = AtomicBoolean(false)
                val flagRunnable = FlagRunnable(atomicBoolean, 0)
                val executor = DirectExecutor.INSTANCE
                val cancellation = completer.c
                // The listener is added only when that value is non-null; otherwise the task still
                // runs, just without a listener.
                if (cancellation != null) {
                    cancellation.addListener(flagRunnable, executor)
                }
                val task = CacheMigrationTask(
                    atomicBoolean,
                    completer,
                    argument as ForegroundRequest,
                    0
                )
                (target as Executor).execute(task)
                return "setForegroundAsync"
            }
            else -> {
                // Same setup as tag 1, except that the FlagRunnable gets mode 1 and the task wraps
                // a Block run on an ExecutorService.
                val atomicBoolean = AtomicBoolean(false)
                val flagRunnable = FlagRunnable(atomicBoolean, 1)
                val executor = DirectExecutor.INSTANCE
                val cancellation = completer.c
                if (cancellation != null) {
                    cancellation.addListener(flagRunnable, executor)
                }
                val task = CacheMigrationTask(
                    atomicBoolean,
                    completer,
                    argument as Block
                )
                (target as ExecutorService).execute(task)
                return NoResult.INSTANCE
            }
        }
        */
    }

    override fun onComplete(task: Task<Any?>) {
        SendCommentActivity.attachFcmTokenAndRun(
            @Suppress("UNCHECKED_CAST") (target as Map<String, String>),
            argument as Runnable,
            @Suppress("UNCHECKED_CAST") (task as Task<String>)
        )
    }

    override fun onFinished(succeeded: Boolean) {
        (target as SendCommentActivity).onSendButtonReset(
            argument as MaterialButton,
            succeeded
        )
    }

    override fun onItemClicked(view: View, entry_: Int, uid_: Int) {
        AlbumListActivity.onAlbumClick(
            target as AlbumListActivity,
            argument as ArrayList<*>,
            view,
            entry_,
            uid_
        )
    }

    override fun onReceived(result: Boolean, response: JSONObject) {
        SendCommentActivity.postSendResult(
            target as Context,
            argument as SendCommentActivity.SendMessageCallback,
            result,
            response
        )
    }

    override fun run(scope: IScope) {
        // Sentry's gesture-listener lambdas are private.
        throw UnsupportedOperationException("Sentry internal scope callback")
        /*
        SentryGestureListener.c(
            scope,
            argument as ITransaction,
            target as SentryGestureListener
        )
        */
    }

    // WorkManager (androidx.work) is not on the class path.
    /*
    /**
     * Fixes the tag at 2, so c takes its non-1 branch and treats target as an ExecutorService and
     * argument as a Block.
     */
    constructor(executor: ExecutorService, block: Block) : this(executor, 2, block)
    */
}

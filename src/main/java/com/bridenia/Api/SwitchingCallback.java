/*
 * Serves as one callback object for several unrelated interfaces: the constructor captures three
 * objects and a kind, and each interface method casts them to the types it expects. storeEvent
 * builds a kind-6 instance over the event store and runs it through runInTransaction, so apply
 * receives the open SQLiteDatabase and writes one event. Kind 7 and the default kind of apply
 * instead consume a Cursor, either rebuilding stored events into a list or grouping drop counts
 * into an EventBatch. The accept, onErrorResponse and onReceived methods only forward the captured
 * objects to static handlers elsewhere.
 */
package com.bridenia.Api;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.fragments.SalesPlanListFragment;

import logging.WindowUtil;

import encoding.EncodingName;

import events.AppUtil;
import events.EventRecord;
import events.PurchaseChecker;
import events.ViewPostRunnable;

import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.Scope;
import io.sentry.android.core.internal.gestures.SentryGestureListener;

import metrics.DropReason;
import metrics.DroppedEvent;
import metrics.EventGroup;
import metrics.LogMetrics;
import metrics.LogMetricsSnapshot;
import metrics.StorageMetrics;
import metrics.StorageUsage;

import scheduling.Transport;

import persistence.DbFunction;
import persistence.EventStore;
import persistence.EventStoreConfig;
import persistence.PersistedEvent;

import guard.StoreCallable;

import batch.EventBatch;

import priority.PriorityMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Shared callback; {@code kind} selects which operation the callback performs.
public final class SwitchingCallback implements Response.ErrorListener, ApiService.OnInfoReceived, Scope.IWithTransaction, StoreCallable, DbFunction {
    /**
     * Chooses the branch in apply and onReceived; accept, storeEvent and onErrorResponse ignore
     * it.
     */
    public final int kind;
    /**
     * What owner, value and extra hold depends on the method and kind; every use casts them, so a
     * mismatched type fails with ClassCastException when the callback runs, not when it is built.
     */
    public final Object owner;
    public final Object value;
    public final Object extra;

    public SwitchingCallback(Object owner, Object value, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public void accept(ITransaction transaction) {
        // Forwards the three captured objects together with the transaction passed in by the
        // caller.
        SentryGestureListener.b((SentryGestureListener) this.owner, (IScope) this.value, (ITransaction) this.extra, transaction);
    }

    @Override
    public Object apply(Object obj) {
        // For kind 6 obj must be a SQLiteDatabase; for kind 7 and every other kind it must be a
        // Cursor.
        switch (this.kind) {
            case 6: {
                SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;
                EventStore store = (EventStore) this.owner;
                // Used size is page_count times page_size, read through store.getDatabase() rather
                // than the passed handle; for example 1000 pages of 4096 bytes give 4,096,000
                // bytes.
                long pageCount = store.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long pageSize = store.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong();
                long usedBytes = (pageSize * pageCount);
                EventStoreConfig eventStoreConfig = store.config;
                final long maxStorageSizeInBytes = eventStoreConfig.maxStorageSizeInBytes;

                final EventRecord eventRecord = (EventRecord) this.value;
                final String str = eventRecord.transportName;

                // Equality counts as full, so a store sitting exactly at its limit already rejects
                // new events.
                boolean isStorageLimitReached = usedBytes >= maxStorageSizeInBytes;

                // A rejected event writes no rows; it is only counted as a CACHE_FULL drop under
                // its transport name, and -1 is returned in place of a row id.
                if (isStorageLimitReached) {
                    store.recordDroppedEvent(1L, DropReason.CACHE_FULL, str);
                    return -1L;
                }
                final AppUtil appUtil = (AppUtil) this.extra;
                // An existing transport_contexts row for this context is reused; otherwise a new
                // row is inserted and its row id becomes the context_id of the event.
                Long existingContextId = EventStore.findTransportContextId(sQLiteDatabase, appUtil);
                long transportContextId;
                if (existingContextId != null) {
                    transportContextId = existingContextId;
                } else {
                    ContentValues contextValues = new ContentValues();
                    contextValues.put("backend_name", appUtil.backendName);
                    contextValues.put("priority", PriorityMapper.toInt(appUtil.priority));
                    // A newly created context starts with next_request_ms 0, and extras are
                    // written only when present, Base64-encoded with flag 0 (DEFAULT).
                    contextValues.put("next_request_ms", 0);
                    byte[] extras = appUtil.extras;
                    if (extras != null) {
                        contextValues.put("extras", Base64.encodeToString(extras, 0));
                    }
                    transportContextId = sQLiteDatabase.insert("transport_contexts", (String) null, contextValues);
                }
                ViewPostRunnable encoded = eventRecord.encodedPayload;
                byte[] encodedPayload = encoded.bytes;
                int blobLength = encodedPayload.length;
                int inlineSizeThreshold = eventStoreConfig.maxBlobByteSizePerRow;

                // The test is strictly greater, so a payload exactly at maxBlobByteSizePerRow is
                // still stored inline.
                boolean payloadOverLimit = blobLength > inlineSizeThreshold;
                ContentValues eventValues = new ContentValues();
                eventValues.put("context_id", transportContextId);
                eventValues.put("transport_name", str);
                eventValues.put("timestamp_ms", eventRecord.eventMillis);
                eventValues.put("uptime_ms", eventRecord.uptimeMillis);
                eventValues.put("payload_encoding", encoded.encoding.name);
                eventValues.put("code", eventRecord.code);
                eventValues.put("num_attempts", 0);
                // Chunked events keep an empty payload in the events row and inline false, which
                // is what kind 7 checks to decide where to read the bytes from.
                eventValues.put("inline", !payloadOverLimit);
                eventValues.put("payload", payloadOverLimit ? new byte[0] : encodedPayload);
                long eventRowId = sQLiteDatabase.insert("events", (String) null, eventValues);
                // Payloads above the inline limit are split across rows of event_payloads.
                if (payloadOverLimit) {
                    byte[] payloadBytes = encoded.bytes;
                    int totalLength = payloadBytes.length;
                    // With 2500 bytes and a threshold of 1000, blobCount is 3 and the chunks cover
                    // [0,1000), [1000,2000) and [2000,2500) with sequence_num 1, 2 and 3; the last
                    // chunk is clipped by Math.min.
                    int blobCount = (int) Math.ceil(totalLength / (double) inlineSizeThreshold);
                    for(int i=1; i<=blobCount; i++) {
                        int startIndex = (i-1) * inlineSizeThreshold;
                        int endIndex = Math.min((i * inlineSizeThreshold), payloadBytes.length);
                        byte[] payloadChunk = Arrays.copyOfRange(payloadBytes, startIndex, endIndex);
                        ContentValues values = new ContentValues();
                        values.put("event_id", eventRowId);
                        values.put("sequence_num", i);
                        values.put("bytes", payloadChunk);
                        sQLiteDatabase.insert("event_payloads", null, values);
                    }
                }
                // Each metadata entry becomes its own event_metadata row keyed by the new event
                // row id.
                Map<String, String> metadata = Collections.unmodifiableMap(eventRecord.metadata);
                for(Map.Entry<String, String> entry: metadata.entrySet()) {
                    ContentValues metaValues = new ContentValues();
                    metaValues.put("event_id", eventRowId);
                    metaValues.put("name", entry.getKey());
                    metaValues.put("value", entry.getValue());
                    sQLiteDatabase.insert("event_metadata", null, metaValues);
                }

                // This row id is the Long that storeEvent receives from runInTransaction.
                return eventRowId;
            }
            // Expects cursor columns in this order: 0 row id, 1 transport name, 2 timestamp, 3
            // uptime, 4 encoding, 5 inline payload, 6 code, 7 inline flag; value must be the
            // ArrayList that collects the rebuilt events and extra the context they share.
            case 7: {
                Cursor cursor = (Cursor) obj;
                EventStore eventStore = (EventStore) this.owner;
                eventStore.getClass();

                while(cursor.moveToNext()) {
                    // Any nonzero value in column 7 means the bytes are in column 5; zero means
                    // they live in event_payloads.
                    final boolean inlinePayload = cursor.getInt(7) != 0;
                    long eventId = cursor.getLong(0);
                    final PurchaseChecker builder = new PurchaseChecker();
                    HashMap metadata = new HashMap();
                    builder.metadata = metadata;
                    final String string = cursor.getString(1);
                    // A null transport name aborts the whole read with NullPointerException,
                    // leaving earlier rows already added to the list.
                    if (string == null) {
                        throw new NullPointerException("Null transportName");
                    } else {
                        builder.transportName = string;

                        long timestampMs = cursor.getLong(2);
                        builder.eventMillis = timestampMs;

                        long eventTimeMs = cursor.getLong(3);
                        builder.uptimeMillis = eventTimeMs;

                        if (inlinePayload) {
                            String encodingString = cursor.getString(4);
                            // A null encoding column falls back to EventStore.DEFAULT_ENCODING in
                            // both branches.
                            EncodingName encodingName = encodingString == null ? EventStore.DEFAULT_ENCODING : new EncodingName(encodingString);
                            builder.encodedPayload = new ViewPostRunnable(encodingName, cursor.getBlob(5));
                        } else {
                            String encodingString = cursor.getString(4);
                            EncodingName encodingName = encodingString == null ? EventStore.DEFAULT_ENCODING : new EncodingName(encodingString);
                            // Ordering by sequence_num puts the chunks back in the order case 6
                            // wrote them.
                            Cursor cursor2 = eventStore.getDatabase().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, (String) null, (String) null, "sequence_num");
                            try {
                                ArrayList arrayList = new ArrayList();
                                // Two passes: first collect chunks and sum their lengths, then
                                // copy each at a running offset into one exact-size array; chunks
                                // of 1000, 1000 and 500 bytes land at offsets 0, 1000 and 2000 of
                                // a 2500-byte payload.
                                int totalLength = 0;
                                while (cursor2.moveToNext()) {
                                    byte[] blob = cursor2.getBlob(0);
                                    arrayList.add(blob);
                                    totalLength += blob.length;
                                }
                                byte[] payload = new byte[totalLength];

                                int offset = 0;
                                for(int index=0; index<arrayList.size(); index++) {
                                    byte[] chunk = (byte[]) arrayList.get(index);
                                    System.arraycopy(chunk, 0, payload, offset, chunk.length);
                                    offset += chunk.length;
                                }

                                cursor2.close();
                                builder.encodedPayload = new ViewPostRunnable(encodingName, payload);
                            } catch (Throwable th) {
                                cursor2.close();
                                throw th;
                            }
                        }

                        // A null code column leaves the builder's code unset.
                        if (!cursor.isNull(6)) {
                            int intValue = cursor.getInt(6);
                            builder.code = intValue;
                        }

                        EventRecord recordReconstructedEvent = builder.build();

                        AppUtil appCtx = (AppUtil) this.extra;
                        // Pairs the database row id with the shared context from extra and the
                        // rebuilt record.
                        PersistedEvent persistedEvent = new PersistedEvent(eventId, appCtx, recordReconstructedEvent);
                        ((ArrayList) this.value).add(persistedEvent);
                    }
                }
                // Results are delivered only through the list in value.
                return null;
            }
            // Expects cursor rows of transport name, reason code and count; value is the HashMap
            // that groups drops by name and extra is the EventBatch that is filled and then turned
            // into the returned snapshot.
            default: {
                Cursor cursor = (Cursor) obj;
                EventStore eventStore = (EventStore) this.owner;
                eventStore.getClass();

                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    int reasonCode = cursor.getInt(1);

                    // Codes 1 to 6 map to named reasons; 0 becomes REASON_UNKNOWN silently, while
                    // any other code is logged with a warning and also becomes REASON_UNKNOWN.
                    DropReason dropReason = DropReason.REASON_UNKNOWN;
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            dropReason = DropReason.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            dropReason = DropReason.CACHE_FULL;
                        } else if (reasonCode == 3) {
                            dropReason = DropReason.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            dropReason = DropReason.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            dropReason = DropReason.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            dropReason = DropReason.SERVER_ERROR;
                        } else {
                            WindowUtil.warn("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", Integer.valueOf(reasonCode));
                        }
                    }


                    long eventCount = cursor.getLong(2);

                    Map map = (HashMap)value;
                    // The first row for a name creates its list, and later rows append, so rows
                    // ("a", 2, 5) and ("a", 6, 1) give "a" mapped to DroppedEvent(5, CACHE_FULL)
                    // and DroppedEvent(1, SERVER_ERROR).
                    if (!map.containsKey(string)) {
                        map.put(string, new ArrayList());
                    }
                    ((List) map.get(string)).add(new DroppedEvent(eventCount, dropReason));
                }

                Map<?, ?> map = (HashMap<?, ?>)value;
                // Every name becomes one EventGroup holding an unmodifiable view of its drop list;
                // groups are added in HashMap iteration order, not cursor order.
                for(final Map.Entry entry: map.entrySet()) {
                    int i = EventGroup.CLASS_MARKER;
                    final ArrayList dropped = new ArrayList();
                    List list = Collections.unmodifiableList((List) entry.getValue());
                    EventGroup eventGroup = new EventGroup((String) entry.getKey(), list);
                    ((ArrayList) ((EventBatch) this.extra).eventGroups).add(eventGroup);
                }

                // The current clock time is paired with the stored last_metrics_upload_ms to build
                // the LogMetrics.
                final long millis = eventStore.clock.getTime();
                final SQLiteDatabase database = eventStore.getDatabase();
                database.beginTransaction();
                LogMetrics logMetrics;
                try {
                    Cursor metricsCursor = database.rawQuery(

                            "SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                            new String[0]
                    );
                    try {
                        // The result of moveToNext is not checked, so global_log_event_state must
                        // already hold a row for getLong to succeed.
                        metricsCursor.moveToNext();
                        long lastUploadMs = metricsCursor.getLong(0);
                        logMetrics = new LogMetrics(lastUploadMs, millis);
                    } finally {
                        metricsCursor.close();
                    }
                    // Marked successful only after the read completes; endTransaction runs in
                    // every case.
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                ((EventBatch) this.extra).logMetrics = logMetrics;
                // Storage usage is recomputed as page_count times page_size, with the limit taken
                // from EventStoreConfig.DEFAULT.
                long pageCount = eventStore.getDatabase().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long pageSize = eventStore.getDatabase().compileStatement("PRAGMA page_size").simpleQueryForLong();
                long used = pageCount * pageSize;
                long max = EventStoreConfig.DEFAULT.maxStorageSizeInBytes;
                StorageUsage storageUsage = new StorageUsage(used, max);

                ((EventBatch) this.extra).storageMetrics = new StorageMetrics(storageUsage);

                ((EventBatch) this.extra).packageName = (String) eventStore.packageNameProvider.get();
                // The snapshot is assembled from the batch fields set just above, with the group
                // list wrapped as unmodifiable.
                return new LogMetricsSnapshot((LogMetrics) ((EventBatch) this.extra).logMetrics, Collections.unmodifiableList((ArrayList) ((EventBatch) this.extra).eventGroups), (StorageMetrics) ((EventBatch) this.extra).storageMetrics, (String) ((EventBatch) this.extra).packageName);
            }
        }
    }

    @Override
    public Object storeEvent() {

        Transport transport = (Transport) this.owner;
        EventStore eventStore = (EventStore) transport.eventStore;
        eventStore.getClass();

        AppUtil appUtil = (AppUtil) this.value;
        EventRecord eventRecord = (EventRecord) this.extra;
        String tag = WindowUtil.getTag("SQLiteEventStore");
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=" + appUtil.priority + ", name=" + eventRecord.transportName + " for destination " + appUtil.backendName);
        }
        // Passes the event store, event and context in the argument order that kind 6 of apply
        // reads back from owner, value and extra.
        SwitchingCallback enclosingObject = new SwitchingCallback(eventStore, eventRecord, appUtil, 6);
        ((Long) eventStore.runInTransaction(enclosingObject)).getClass();
        // Scheduling runs whether or not the event was stored.
        transport.scheduler.schedule(appUtil, 1, false);
        return null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Forwards the error with the captured service, listener and string.
        ApiService.onApiGetError((ApiService) this.owner, (ApiService.OnInfoReceived) this.value, (String) this.extra, error);
    }

    @Override
    public void onReceived(boolean b, JSONObject jsonObject) {
        // Kind 1 saves a user profile, kind 2 goes to the PIN handler of LoginActivity, and any
        // other kind goes to the sales plan response handler.
        switch (this.kind) {
            case 1: {
                AtomicReference atomicReference = (AtomicReference) this.extra;
                UserClient.persistUserProfile((Context) this.owner, (UserClient) this.value, atomicReference, b, jsonObject);
                break;
            }
            case 2: {
                View view = (View) this.value;
                LoginActivity.invokeOnPinVerified((LoginActivity) this.owner, view, (String) this.extra, b, jsonObject);
                break;
            }
            default: {
                ProgressDialog progressDialog = (ProgressDialog) this.value;
                SalesPlanListFragment.handleSalesPlanResponse((SalesPlanListFragment) this.owner, progressDialog, (View) this.extra, b, jsonObject);
                break;
            }
        }
    }
}

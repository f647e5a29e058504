/*
 * Stores user action logs in Realm, keeping the target type and action type as the enum constants'
 * strings and converting back through valueOf. AddLogToDB first rewrites album targets whose ids
 * fall in a virtual album range into occasion, speaker or category targets with Like/UnLike turned
 * into Follow/UnFollow. AddActionToDb then inserts the record unless one with the same eventDate
 * and targetObjId already exists. getActionLogObject rebuilds an ActionLog from a stored row.
 */
package com.bridenia.DataModel.RealmDTO;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.TargetType;

import app.update.AppUtil;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

public class ActionLogRO extends RealmObject {
    private final static String TAG = "ActionLogRO";
    /**
     * Both descriptions are written with toString() and read with valueOf(), so they round-trip
     * only while each enum's toString returns its constant name.
     */
    private String targetTypeDesc;
    private String actionTypeDesc;
    private String description;
    private int targetObjId;
    private Date eventDate;
    private boolean sendToServer;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public ActionLogRO() {
    }

    public ActionLogRO(ActionLog log) {
        this.FillFromActionLogObject(log);
    }

    /**
     * Duplicates are detected by eventDate and targetObjId alone, so a second action of another
     * type on the same target at the same instant is dropped. The try-with-resources closes the
     * Realm instance. Any failure, including a null type inside the log (which makes the
     * constructor throw), is logged with the log's Gson JSON and reported, and is not rethrown.
     */
    private static void AddActionToDb(ActionLog actionLog) {
        if (actionLog != null) {
            try {
                try (Realm realmDb = Realm.getDefaultInstance()) {
                    ActionLogRO oldLog = realmDb.where(ActionLogRO.class)
                            .equalTo("eventDate", actionLog.getEventDate())
                            .and()
                            .equalTo("targetObjId", actionLog.getTargetObjId())
                            .findFirst();
                    if (oldLog == null) {
                        ActionLogRO log = new ActionLogRO(actionLog);
                        if (log.isValidAction()) {
                            realmDb.beginTransaction();
                            // copyToRealm stores a managed copy; the local unmanaged object is not
                            // itself tracked by Realm.
                            realmDb.copyToRealm(log);
                            realmDb.commitTransaction();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AddActionToDb: "+ new Gson().toJson(actionLog), e);
                AppUtil.reportException(e);
            }
        }
    }

    public static void AddLogToDB(ActionLog log) {
        if (log != null) {
            // Virtual album ids are mapped back to their occasion, speaker or category target
            if (log.getTargetType() == TargetType.Album) {
                // An id is remapped only if it exceeds virtualAlbumsIdRange and lies within [base,
                // base + range]. The occasion, speaker and category ranges are tried in that
                // order, and the first match wins. For example, occasionAlbumsBaseId + 7 becomes
                // Occasion id 7.
                if (log.getTargetObjId() > BaseInfoParser.virtualAlbumsIdRange &&
                        log.getTargetObjId() >= BaseInfoParser.occasionAlbumsBaseId &&
                        (log.getTargetObjId() <= (BaseInfoParser.occasionAlbumsBaseId +
                                BaseInfoParser.virtualAlbumsIdRange))) {
                    // This mutates the caller's ActionLog, so the caller sees the remapped id,
                    // target type and action type after the call.
                    log.setTargetObjId(log.getTargetObjId() - BaseInfoParser.occasionAlbumsBaseId);
                    log.setTargetType(TargetType.Occasion);
                    // Only Like and UnLike change to Follow and UnFollow; any other action type is
                    // kept. Album ids outside all three ranges stay Album targets.
                    if (log.getActionType() == ActionType.Like) {
                        log.setActionType(ActionType.Follow);
                    } else if (log.getActionType() == ActionType.UnLike) {
                        log.setActionType(ActionType.UnFollow);
                    }
                } else if (log.getTargetObjId() > BaseInfoParser.virtualAlbumsIdRange &&
                        log.getTargetObjId() >= BaseInfoParser.speakerAlbumsBaseId &&
                        (log.getTargetObjId() <= (BaseInfoParser.speakerAlbumsBaseId +
                                BaseInfoParser.virtualAlbumsIdRange))) {
                    log.setTargetObjId(log.getTargetObjId() - BaseInfoParser.speakerAlbumsBaseId);
                    log.setTargetType(TargetType.Speaker);
                    if (log.getActionType() == ActionType.Like) {
                        log.setActionType(ActionType.Follow);
                    } else if (log.getActionType() == ActionType.UnLike) {
                        log.setActionType(ActionType.UnFollow);
                    }
                } else if (log.getTargetObjId() > BaseInfoParser.virtualAlbumsIdRange &&
                        log.getTargetObjId() >= BaseInfoParser.categoryAlbumsBaseId &&
                        (log.getTargetObjId() <= (BaseInfoParser.categoryAlbumsBaseId +
                                BaseInfoParser.virtualAlbumsIdRange))) {
                    log.setTargetObjId(log.getTargetObjId() - BaseInfoParser.categoryAlbumsBaseId);
                    log.setTargetType(TargetType.Category);
                    if (log.getActionType() == ActionType.Like) {
                        log.setActionType(ActionType.Follow);
                    } else if (log.getActionType() == ActionType.UnLike) {
                        log.setActionType(ActionType.UnFollow);
                    }
                }
            }
            ActionLogRO.AddActionToDb(log);
        }
    }

    /**
     * Skips the album remapping and stores the page name as the description of an Application/Open
     * log.
     */
    public static void AddOpenPageLog(int targetObjId, String fragmentPage) {
        ActionLogRO.AddActionToDb(new ActionLog(TargetType.Application,
                ActionType.Open,
                fragmentPage,
                targetObjId));
    }

    /**
     * A null log, or a null target or action type, throws here because of the dereference and the
     * toString calls.
     */
    public void FillFromActionLogObject(ActionLog log) {
        this.saveTargetType(log.getTargetType());
        this.saveActionType(log.getActionType());
        this.description = log.getDescription();
        this.targetObjId = log.getTargetObjId();
        this.eventDate = log.getEventDate();
        this.setSendToServer(log.getSendToServer());
    }

    public ActionLog getActionLogObject() {
        return new ActionLog(this.getTargetType(),
                this.getActionType(),
                this.getDescription(),
                this.getTargetObjId(),
                this.getEventDate(),
                this.getSendToServer());
    }

    /**
     * valueOf throws for a null or unknown stored name, so rows written with other enum names
     * cannot be read back.
     */
    public ActionType getActionType() {
        return ActionType.valueOf(this.actionTypeDesc);
    }

    public String getDescription() {
        return this.description;
    }

    public Date getEventDate() {
        return this.eventDate;
    }

    public boolean getSendToServer() {
        return this.sendToServer;
    }

    public void setSendToServer(boolean sendToServerStatus) {
        this.sendToServer = sendToServerStatus;
    }

    public int getTargetObjId() {
        return this.targetObjId;
    }

    public TargetType getTargetType() {
        return TargetType.valueOf(this.targetTypeDesc);
    }

    /**
     * Both strings must be set; FillFromActionLogObject sets them whenever it completes.
     */
    public boolean isValidAction() {
        return (this.targetTypeDesc != null &&
                this.actionTypeDesc != null);
    }

    public void saveActionType(ActionType actionType) {
        this.actionTypeDesc = actionType.toString();
    }

    public void saveTargetType(TargetType type) {
        this.targetTypeDesc = type.toString();
    }

}

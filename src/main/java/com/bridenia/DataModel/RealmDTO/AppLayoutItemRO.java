/*
 * Stores one app layout item in Realm and copies its fields to and from an AppLayoutItem: one
 * constructor takes an item and getAppLayoutItemObject builds a new one.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.AppLayoutItem;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class AppLayoutItemRO extends RealmObject {
    /**
     * Realm primary key. Items copied in with the same id identify the same stored row.
     */
    @PrimaryKey
    private long  id;
    /**
     * The boxed Integer fields can hold null, so a missing value in the AppLayoutItem is carried
     * through as null instead of becoming 0.
     */
    private Integer contentItemId;
    private String contentLabel;
    private Integer layoutContentType;
    private Integer layoutType;
    private Integer order;
    private Date startDate;
    private Integer durationHours;
    private String link;

    public AppLayoutItemRO(){}

    /**
     * Copies every field one to one; no value is checked or changed.
     */
    public AppLayoutItemRO(AppLayoutItem item) {
        this.id = item.getId();
        this.contentItemId = item.getContentItemId();
        this.contentLabel = item.getContentLabel();
        this.layoutContentType = item.getLayoutContentType();
        this.layoutType = item.getLayoutType();
        this.order = item.getOrder();
        this.startDate = item.getStartDate();
        this.durationHours = item.getDurationHours();
        this.link = item.getLink();
    }

    /**
     * Builds a new object on each call, so changes to the result do not reach the stored row.
     */
    public AppLayoutItem getAppLayoutItemObject() {
        AppLayoutItem appLayoutItem = new AppLayoutItem();
        appLayoutItem.setId(id);
        appLayoutItem.setContentItemId(contentItemId);
        appLayoutItem.setContentLabel(contentLabel);
        appLayoutItem.setLayoutContentType(layoutContentType);
        appLayoutItem.setLayoutType(layoutType);
        appLayoutItem.setOrder(order);
        appLayoutItem.setStartDate(startDate);
        appLayoutItem.setDurationHours(durationHours);
        appLayoutItem.setLink(link);
        return appLayoutItem;
    }

    public Integer getLayoutType() {
        return layoutType;
    }
}

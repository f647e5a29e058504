/*
 * Stores a category in Realm and converts between it and a Category object. Both directions copy
 * id, image, labels, follower count and follow flag, but neither copies order. Order stays at 0
 * until setOrder is called and is never passed back into the Category.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Category;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CategoryRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String mainCatLabel;
    private String subject;
    private String imageUrl;
    private int followerCount;
    private boolean followByCurrentUser;
    private int order;

    public CategoryRO(){}

    /**
     * followerCount is assigned directly here, so the non-negative check in setFollowerCount does
     * not apply to copied values.
     */
    public CategoryRO(Category category) {
        this.id = category.getId();
        this.imageUrl = category.getImageUrl();
        this.mainCatLabel = category.getMainCatLabel();
        this.subject = category.getSubject();
        this.followerCount = category.getFollowerCount();
        setFollowByCurrentUser(category.isFollowByCurrentUser());
    }

    /**
     * Builds a new Category on each call; order is left out of the copy.
     */
    public Category getCategoryObject() {
        Category category = new Category();
        category.setId(getId());
        category.setImageUrl(getImageUrl());
        category.setMainCatLabel(getMainCatLabel());
        category.setSubject(getSubject());
        category.setFollowerCount(getFollowerCount());
        category.setFollowByCurrentUser(isFollowByCurrentUser());
        return category;
    }

    public int getId() {
        return id;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getOrder() {
        return order;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMainCatLabel() {
        return mainCatLabel;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }
    /**
     * A negative count is ignored and the previous value stays.
     */
    public void setFollowerCount(int followerCount) {
        if(followerCount>=0)
        this.followerCount = followerCount;
    }
    public void setOrder(int order) {
        this.order = order;
    }
}

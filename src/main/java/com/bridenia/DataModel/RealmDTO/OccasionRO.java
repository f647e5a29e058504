/*
 * Stores an occasion in Realm keyed by id and maps it to and from the plain Occasion model.
 * Conversion in both directions copies id, title, orderIndex, imageUrl and followByCurrentUser.
 * The separate order field is never part of the mapping and is changed only through setOrder.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Occasion;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class OccasionRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String title;
    private int orderIndex;
    private String imageUrl;
    private boolean followByCurrentUser;
    /**
     * Distinct from orderIndex: a record built from an Occasion starts with order 0 until setOrder
     * is called.
     */
    private int order;


    public int getId() {
        return id;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public Occasion getOccasionObject() {
        Occasion o = new Occasion();
        o.setId(id);
        o.setTitle(title);
        o.setOrderIndex(orderIndex);
        o.setImageUrl(imageUrl);
        o.setFollowByCurrentUser(followByCurrentUser);
        return o;
    }

    public int getOrder() {
        return order;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public String getTitle() {
        return title;
    }


    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public OccasionRO(){}

    /**
     * title, imageUrl and orderIndex have no setters here, so this constructor is the only way to
     * set them.
     */
    public OccasionRO(Occasion occasion) {
        id = occasion.getId();
        title = occasion.getTitle();
        orderIndex = occasion.getOrderIndex();
        imageUrl = occasion.getImageUrl();
        followByCurrentUser = occasion.isFollowByCurrentUser();
    }
}

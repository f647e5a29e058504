/*
 * Stores a speaker in Realm keyed by id and converts it to and from the plain Speaker model. Both
 * conversions copy seven fields. order is kept only on the record, set through setOrder and read
 * through getOrder, and is never passed to or taken from Speaker.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Speaker;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class SpeakerRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String speakerName;
    private String imageUrl;
    private int followerCount;
    /**
     * May be null; getSpeakerObject passes it to Speaker as is.
     */
    private Date deadTime;
    private String description;
    private boolean followByCurrentUser;
    private int order;


    public Date getDeadTime() {
        return deadTime;
    }

    public String getDescription() {
        return description;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrder() {
        return order;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public Speaker getSpeakerObject() {
        Speaker s = new Speaker();
        s.setId(id);
        s.setSpeakerName(speakerName);
        s.setImageUrl(imageUrl);
        s.setFollowerCount(followerCount);
        s.setDeadTime(deadTime);
        s.setDescription(description);
        s.setFollowByCurrentUser(followByCurrentUser);
        return s;
    }

    public boolean isFollowByCurrentUser() {
        return followByCurrentUser;
    }

    public void setFollowByCurrentUser(boolean followByCurrentUser) {
        this.followByCurrentUser = followByCurrentUser;
    }

    /**
     * Negative counts are ignored, e.g. setFollowerCount(-3) on a count of 8 leaves 8.
     */
    public void setFollowerCount(int followerCount) {
        if (followerCount >= 0) {
            this.followerCount = followerCount;
        }
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public SpeakerRO(){}

    /**
     * Copies followerCount directly, so the non-negative check in setFollowerCount does not apply
     * here; order starts at 0.
     */
    public SpeakerRO(Speaker speaker) {
        id = speaker.getId();
        speakerName = speaker.getSpeakerName();
        imageUrl = speaker.getImageUrl();
        followerCount = speaker.getFollowerCount();
        deadTime = speaker.getDeadTime();
        description = speaker.getDescription();
        followByCurrentUser = speaker.isFollowByCurrentUser();
    }
}

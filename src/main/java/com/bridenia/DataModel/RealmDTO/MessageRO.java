/*
 * Holds a message in Realm with no primary key and converts it to a plain Message by copying all
 * five fields through setters. It has no constructor that takes a Message, so callers fill it
 * through the setters.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Message;

import io.realm.RealmObject;

import java.util.Date;

public class MessageRO extends RealmObject {
    private String title;
    private String body;
    private Date date;
    private String imageUrl;
    private boolean check;

    public MessageRO() {
    }

    public String getBody() {
        return body;
    }

    public Date getDate() {
        return date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Builds a new Message on each call, so calling setters on the returned object never changes
     * the stored record.
     */
    public Message getMessageObject() {
        Message m = new Message();
        m.setTitle(title);
        m.setBody(body);
        m.setDate(date);
        m.setCheck(check);
        m.setImageUrl(imageUrl);
        return m;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCheck() {
        return check;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

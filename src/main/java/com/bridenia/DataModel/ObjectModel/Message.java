/*
 * Models a message with a title, body, image URL, date and read flag, and offers static helpers
 * that work on the default Realm. checkMessage and delete look up the stored MessageRO whose
 * title, body, imageUrl and date all equal the given message's. They then mark that record read or
 * remove it inside a write transaction. getUnreadMessageCount counts the stored records that are
 * still unread. Each helper opens its own Realm and closes it through try-with-resources.
 */
package com.bridenia.DataModel.ObjectModel;

import android.util.Log;

import com.google.gson.Gson;
import com.bridenia.DataModel.RealmDTO.MessageRO;

import app.update.DateUtils;
import app.update.AppUtil;
import app.update.DigitNormalizer;

import io.realm.Realm;

import java.util.Date;

public class Message {

    private String title;
    private String body;
    private String imageUrl;
    private Date date;
    private boolean check;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isCheck() {
        return check;
    }


    /**
     * Returns true at once when the message is already marked read; otherwise it marks the first
     * matching stored record read. Null input, or an exception, gives false. Only the stored
     * record changes; the check field of the passed object is left as it was.
     */
    public static boolean checkMessage(Message message) {

        if (message != null) {

            if (message.isCheck()) {
                return true;
            } else {

                try (Realm realm = Realm.getDefaultInstance()) {

                    MessageRO messageRO = realm.where(MessageRO.class)
                            .equalTo("title", message.getTitle())
                            .equalTo("body", message.getBody())
                            .equalTo("imageUrl", message.getImageUrl())
                            .equalTo("date", message.getDate()).findFirst();

                    // When no record matches, nothing is written, yet the method still returns
                    // true below.
                    if (messageRO != null) {
                        realm.beginTransaction();
                        messageRO.setCheck(true);
                        realm.commitTransaction();
                    }
                    return true;
                } catch (Exception e) {
                    Log.e("MessageRO", "checkMessage: " + new Gson().toJson(message), e);
                    AppUtil.reportException(e);
                }
            }
        }
        return false;
    }

    /**
     * Any failure is logged, reported and turned into 0, so callers always get a count.
     */
    public static int getUnreadMessageCount() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return (int) realm.where(MessageRO.class)
                    .equalTo("check", false)
                    .count();
        } catch (Exception e) {
            Log.e("Message", "getUnreadMessageCount: ", e);
            AppUtil.reportException(e);
            return 0;
        }
    }

    /**
     * Matches on the same four fields as checkMessage and removes only the first hit. Null input
     * or no match does nothing.
     */
    public static void delete(Message message) {

        if (message != null) {

            try (Realm realm = Realm.getDefaultInstance()) {

                MessageRO messageRO = realm.where(MessageRO.class)
                        .equalTo("title", message.getTitle())
                        .equalTo("body", message.getBody())
                        .equalTo("imageUrl", message.getImageUrl())
                        .equalTo("date", message.getDate()).findFirst();

                if (messageRO != null) {
                    realm.beginTransaction();
                    messageRO.deleteFromRealm();
                    realm.commitTransaction();
                }
            } catch (Exception e) {
                Log.e("MessageRO", "delete: " + new Gson().toJson(message), e);
                AppUtil.reportException(e);
            }
        }
    }

    public int getId() {
        // The key joins the title, the formatted date with its digits normalized (empty when date
        // is null) and the imageUrl; the body takes no part. A null part joins as the text null,
        // so title "Hi" with no date and no image hashes "Hinull". Distinct strings can share a
        // hash.
        return (title + (date == null ? "" : DigitNormalizer.normalize(DateUtils.formatDate(date))) + imageUrl).hashCode();
    }
}

/*
 * Records one download parsed from a JSON object and resolves its media id against the MediaRO
 * records stored in the default Realm; isValid reports whether that lookup found a record.
 */
package com.bridenia.DataModel.ObjectModel;

import com.bridenia.DataModel.RealmDTO.MediaRO;

import app.update.AppUtil;

import io.realm.Realm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem {

    Long date;
    int mediaId;
    String device;
    Media media;

    public DownloadItem(JSONObject jsonObject) {
        try {
            if (jsonObject.has("D")) {
                date = jsonObject.getLong("D");
            }

            if (jsonObject.has("C")) {
                mediaId = jsonObject.getInt("C");
            }

            if (jsonObject.has("Desc")) {
                device = jsonObject.getString("Desc");
            }


            // Runs even when "C" is absent, then querying for id 0; the Realm instance is closed
            // when the block ends.
            try (Realm realm = Realm.getDefaultInstance()) {

                MediaRO mediaRO = realm.where(MediaRO.class).equalTo("id", mediaId).findFirst();
                if (mediaRO != null) {
                    media = mediaRO.getMediaObject();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtil.reportException(e);
        }
    }

    public Date getDate() {
        // date is unboxed here, so "D" must have been present in the JSON.
        return new Date(date);
    }

    public String getDeviceName() {
        return device;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isValid() {
        return media != null;
    }
}

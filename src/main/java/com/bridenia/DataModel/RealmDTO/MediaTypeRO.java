/*
 * Persists a media type in Realm keyed by id and copies its three fields to and from the plain
 * MediaType model, one field per setter or getter.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.MediaType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MediaTypeRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String mediaTypeName;
    private String description;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getMediaTypeName() {
        return mediaTypeName;
    }

    public MediaType getMediaTypeObject() {
        MediaType m = new MediaType();
        m.setId(id);
        m.setMediaTypeName(mediaTypeName);
        m.setDescription(description);
        return m;
    }


    public MediaTypeRO() {
    }

    /**
     * Copies id, name and description from the model; the id becomes the Realm primary key.
     */
    public MediaTypeRO(MediaType mediaType) {
        id = mediaType.getId();
        mediaTypeName = mediaType.getMediaTypeName();
        description = mediaType.getDescription();
    }
}

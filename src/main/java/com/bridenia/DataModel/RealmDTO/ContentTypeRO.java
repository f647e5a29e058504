/*
 * Stores a content type's id, name and description in Realm and copies them to and from a
 * ContentType object.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.ContentType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ContentTypeRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String contentTypeName;
    private String description;

    public ContentTypeRO (){}

    public String getContentTypeName() {
        return contentTypeName;
    }

    /**
     * Copies the three fields with no checks.
     */
    public ContentTypeRO(ContentType contentType) {
        this.id = contentType.getId();
        this.contentTypeName = contentType.getContentTypeName();
        this.description = contentType.getDescription();
    }

    /**
     * Builds a new ContentType on each call using this object's getters.
     */
    public ContentType getContentTypeObject() {
        ContentType contentType = new ContentType();
        contentType.setId(getId());
        contentType.setContentTypeName(getContentTypeName());
        contentType.setDescription(getDescription());
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }
}

/*
 * Holds a content type's id, name and description, built either through setters or from a JSON
 * object whose ContentTypeId, ContentTypeName and Description keys map onto those fields.
 */
package com.bridenia.DataModel.ObjectModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentType implements Serializable {

    private int id;
    private String contentTypeName;
    private String description;

    public ContentType() {
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }


    /**
     * Each key is optional and leaves its default when missing; a JSONException is printed, not
     * thrown, so a partly filled object is still returned.
     */
    public ContentType(JSONObject jsonObject) {
        try {
            if (jsonObject.has("ContentTypeId")) {
                id = jsonObject.getInt("ContentTypeId");
            }

            if (jsonObject.has("ContentTypeName")) {
                contentTypeName = jsonObject.getString("ContentTypeName");
            }

            if (jsonObject.has("Description")) {
                description = jsonObject.getString("Description");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}

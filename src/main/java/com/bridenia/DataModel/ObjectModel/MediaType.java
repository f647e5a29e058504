/*
 * Holds a media type's id, name and description, set through setters or filled from a JSON object
 * whose MediaTypeId, MediaTypeName and Description keys are each read only when present.
 */
package com.bridenia.DataModel.ObjectModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaType implements Serializable {

    private int id;
    private String mediaTypeName;
    private String description;

    public MediaType() {
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getMediaTypeName() {
        return mediaTypeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMediaTypeName(String mediaTypeName) {
        this.mediaTypeName = mediaTypeName;
    }

    /**
     * A missing key leaves its field at 0 or null. A value that getInt cannot turn into a number
     * throws JSONException, which is printed; the keys after it are then skipped and keep their
     * defaults.
     */
    public MediaType(JSONObject objectMediaType) {
        try {
            if (objectMediaType.has("MediaTypeId"))
                this.id = objectMediaType.getInt("MediaTypeId");

            if (objectMediaType.has("MediaTypeName"))
                this.mediaTypeName = objectMediaType.getString("MediaTypeName");

            if (objectMediaType.has("Description"))
                this.description = objectMediaType.getString("Description");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

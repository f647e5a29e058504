/*
 * Upgrades the app's Realm schema one step at a time, starting from the stored version. Each block
 * handles a range of old versions and moves oldVersion forward, so one call can run several blocks
 * in a row. A database at version 0 passes through all three blocks.
 */
package com.bridenia.DataModel;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

public class MyMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // From version 0: add systemCode to AlbumRO and create FolderRO
        if (oldVersion == 0) {
            schema.get("AlbumRO")
                    .addField("systemCode", int.class);

            schema.create("FolderRO").addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("systemCode", int.class)
                    .addField("title", String.class)
                    .addField("imageUrl", String.class)
                    .addRealmListField("albumList", schema.get("AlbumRO"))
                    .addField("description", String.class)
                    .addField("favoriteCount", int.class)
                    .addField("likeByCurrentUser", boolean.class)
                    .addField("order", int.class);

            // Raising 0 to 1 lets the next block, which accepts any version up to 2, run in this
            // same call.
            oldVersion++;
        }

        // A database at version 1 or 2 gets the link column here. Setting oldVersion to 3 then
        // lets the version-4 block run too.
        if (oldVersion <= 2) {
            schema.get("AppLayoutItemRO")
                    .addField("link", String.class);
            oldVersion = 3L;
        }

        // The MediaRO schema is looked up without assuming it exists. If it is missing, the whole
        // step is skipped.
        if (oldVersion < 4) {
            RealmObjectSchema mediaSchema = schema.get("MediaRO");
            if (mediaSchema != null) {
                // Each hasField check lets this step run without error when a column is already
                // present. Adding a column that already exists would throw.
                if (!mediaSchema.hasField("speakerId")) {
                    mediaSchema.addField("speakerId", int.class);
                }
                if (!mediaSchema.hasField("categoryId")) {
                    mediaSchema.addField("categoryId", int.class);
                }
                if (!mediaSchema.hasField("occasionId")) {
                    mediaSchema.addField("occasionId", int.class);
                }

                // Populate new int fields from existing relationships
                RealmResults<DynamicRealmObject> mediaList = realm.where("MediaRO").findAll();
                // The new id columns are filled by copying the id of each linked speakerRO,
                // categoryRO and occasionRO object. A media row with no link keeps the column's
                // default value.
                for (DynamicRealmObject media : mediaList) {
                    DynamicRealmObject speaker = media.getObject("speakerRO");
                    if (speaker != null) {
                        media.setInt("speakerId", speaker.getInt("id"));
                    }
                    DynamicRealmObject category = media.getObject("categoryRO");
                    if (category != null) {
                        media.setInt("categoryId", category.getInt("id"));
                    }
                    DynamicRealmObject occasion = media.getObject("occasionRO");
                    if (occasion != null) {
                        media.setInt("occasionId", occasion.getInt("id"));
                    }
                }
            }
        }
    }
}

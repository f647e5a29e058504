/*
 * Exercises the Realm-backed data layer without any activity: likes, action logs, the packed
 * server format, track lists, settings and messages. Each test seeds rows in the default Realm,
 * calls the models' static helpers, then opens a Realm again to read back what they wrote. Every
 * Realm opened here is closed by try-with-resources.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.ObjectModel.TargetType;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.DataModel.RealmDTO.TrackListRO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes all objects in one transaction. copyToRealmOrUpdate needs a class with a primary key,
     * and it overwrites a row that already has that key instead of adding a second one.
     */
    private static void store(Object... objects) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (Object o : objects) realm.copyToRealmOrUpdate((io.realm.RealmObject) o);
            realm.commitTransaction();
        }
    }

    @Test
    public void likingMediaTogglesItInTheFavouritesAlbumAndLogsIt() {
        // The favourites album must exist first, because a like adds the media to its list.
        store(new AlbumRO(BaseInfoParser.userFavoriteAlbumsBaseId));
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.createObject(MediaRO.class, 7));
        }
        Media media = MediaRO.getMedia(7);

        // The first like returns TRUE: the media joins favourites, is flagged as liked by the
        // current user, and one Like log row is written.
        assertEquals(Boolean.TRUE, MediaRO.like(media));
        try (Realm realm = Realm.getDefaultInstance()) {
            AlbumRO favourites = realm.where(AlbumRO.class).equalTo("id", BaseInfoParser.userFavoriteAlbumsBaseId).findFirst();
            assertTrue(favourites.getMediaList().stream().anyMatch(m -> m.getId() == 7));
            assertTrue(realm.where(MediaRO.class).equalTo("id", 7).findFirst().isLikeByCurrentUser());
            assertEquals(1, realm.where(ActionLogRO.class).equalTo("actionTypeDesc", "Like").count());

            // A second like toggles back to FALSE, and the managed favourites album, still open,
            // shows the removal live.
            assertEquals(Boolean.FALSE, MediaRO.like(media));
            assertFalse(favourites.getMediaList().stream().anyMatch(m -> m.getId() == 7));
        }
        // A Media with no stored row gets null, not a toggle result.
        assertNull("no stored row, no like", MediaRO.like(new Media()));
    }

    @Test
    public void likingAVirtualSpeakerAlbumIsLoggedAsFollowingTheSpeaker() {
        // A Like on the speaker album base id plus 7 is expected to be stored as a Follow of
        // Speaker 7. The Like on plain album 12 keeps its Album target.
        ActionLogRO.AddLogToDB(new ActionLog(TargetType.Album, ActionType.Like, null, BaseInfoParser.speakerAlbumsBaseId + 7));
        ActionLogRO.AddLogToDB(new ActionLog(TargetType.Album, ActionType.Like, null, 12, new Date(1000), false));
        try (Realm realm = Realm.getDefaultInstance()) {
            ActionLogRO speaker = realm.where(ActionLogRO.class).equalTo("targetObjId", 7).findFirst();
            assertEquals("Speaker", speaker.getActionLogObject().getTargetType().toString());
            assertEquals(ActionType.Follow, speaker.getActionLogObject().getActionType());
            assertEquals(TargetType.Album, realm.where(ActionLogRO.class).equalTo("targetObjId", 12).findFirst().getActionLogObject().getTargetType());
        }
    }

    @Test
    public void packedActionCodeRoundTripsThroughTheServerFormat() throws Exception {
        // Album, Like and target 5 pack into one long under key C; the test pins that value and
        // parses it back field by field.
        ActionLog log = new ActionLog(TargetType.Album, ActionType.Like, "d", 5);
        JSONArray json = ActionLog.getActionLogJsonFormat(context, Collections.singletonList(log), true);
        assertEquals(1315, json.getJSONObject(0).getLong("C"));
        ActionLog back = new ActionLog(json.getJSONObject(0));
        assertEquals(TargetType.Album, back.getTargetType());
        assertEquals(ActionType.Like, back.getActionType());
        assertEquals(5, back.getTargetObjId());
        // A log parsed from the server JSON is expected to be left out when exported again with
        // the same flag.
        assertEquals(0, ActionLog.getActionLogJsonFormat(context, Collections.singletonList(back), true).length());
    }

    @Test
    public void addingAMediaToATrackListTwiceRemovesItAgain() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.createObject(MediaRO.class, 3));
        }
        // Both calls return true, but the second, with the same title and media, removes it again,
        // so the lookup by media ends empty.
        assertTrue(TrackListRO.AddMediaToTrackList(context, "سفر", 3));
        assertEquals(Collections.singletonList("سفر"), TrackListRO.GetTrackListContainMedia(3));
        assertTrue(TrackListRO.AddMediaToTrackList(context, "سفر", 3));
        assertTrue(TrackListRO.GetTrackListContainMedia(3).isEmpty());
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        SettingsDto settings = SettingsDto.getSetting(context);
        // Inverting the stored flag first makes the check prove that a write happened, whatever
        // the default is.
        settings.setShowSeekingBtnInPlayer(!settings.isShowSeekingBtnInPlayer());
        boolean expected = settings.isShowSeekingBtnInPlayer();
        assertTrue(SettingsDto.saveSettings(context, settings));
        assertEquals(expected, SettingsDto.getSetting(context).isShowSeekingBtnInPlayer());
    }

    @Test
    public void readingAMessageLowersTheUnreadCountAndDeleteRemovesIt() {
        Date date = new Date(5000);
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            for (String title : new String[]{"a", "b"}) {
                // createObject without a key only works if MessageRO has no primary key. The two
                // rows differ only in title.
                MessageRO m = realm.createObject(MessageRO.class);
                m.setTitle(title);
                m.setBody("متن");
                m.setDate(date);
            }
            realm.commitTransaction();
        }
        assertEquals(2, Message.getUnreadMessageCount());
        // An unmanaged copy of row a by title, body and date. checkMessage marks it read, taking
        // the unread count from 2 to 1, and delete then removes only that row.
        Message first = new Message();
        first.setTitle("a");
        first.setBody("متن");
        first.setDate(date);
        assertTrue(Message.checkMessage(first));
        assertEquals(1, Message.getUnreadMessageCount());
        Message.delete(first);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNotNull(realm.where(MessageRO.class).equalTo("title", "b").findFirst());
            assertNull(realm.where(MessageRO.class).equalTo("title", "a").findFirst());
        }
    }
}

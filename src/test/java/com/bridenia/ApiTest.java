/*
 * Robolectric tests that load the base catalogue into the default Realm through BaseInfoParser,
 * using the local server from AppHost.Server. Each parser made by parser() adds the result of each
 * finished load to loads as a Boolean. awaitLoad settles the looper until the first result
 * arrives. The tests check what the Realm then holds: media linked to speakers and categories,
 * albums with media, folders with albums, layout items and the favourites album. They also check
 * how an incomplete answer treats stored media, and that a refused request reports false and
 * stores no media.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridenia.Api.ApiService;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.AppLayoutItemRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;
import com.bridenia.DataModel.RealmDTO.MediaRO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.update.AppConfig;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Boolean> loads = new ArrayList<>();

    private BaseInfoParser parser() {
        return new BaseInfoParser(ok -> loads.add(ok), context);
    }

    private void awaitLoad() {
        // This gives up after about 15 s; if nothing has been reported by then, the asserts that
        // follow fail on an empty list.
        AppHost.settleUntil(() -> !loads.isEmpty());
    }

    private static long count(Class<? extends io.realm.RealmObject> cls) {
        // try-with-resources closes this Realm instance, which was opened on the test thread,
        // before the count is returned.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(cls).count();
        }
    }

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Test
    public void baseInfoFromTheServerFillsTheCatalogue() {
        new ApiService(context).getBaseInfo(parser(), null);
        awaitLoad();
        assertEquals(List.of(true), loads);
        try (Realm realm = Realm.getDefaultInstance()) {
            MediaRO media = realm.where(MediaRO.class).equalTo("id", 101).findFirst();
            assertNotNull(media);
            assertNotNull(media.getSpeakerRO());
            assertNotNull(media.getCategoryRO());
            assertNotNull(realm.where(MediaRO.class).equalTo("speakerRO.id", media.getSpeakerRO().getId()).findFirst());
            AlbumRO album = realm.where(AlbumRO.class).lessThan("id", BaseInfoParser.occasionAlbumsBaseId).findFirst();
            assertFalse(album.getMediaList().isEmpty());
            assertTrue(realm.where(FolderRO.class).findAll().stream().anyMatch(f -> !f.getAlbumList().isEmpty()));
            assertTrue(realm.where(AppLayoutItemRO.class).count() > 0);
            assertNotNull("the favourites album", realm.where(AlbumRO.class).equalTo("id", BaseInfoParser.userFavoriteAlbumsBaseId).findFirst());
        }
    }

    @Test
    public void aShortAnswerKeepsTheStoredMediaAndANearlyWholeOnePrunes() throws Exception {
        String url = AppConfig.serverUrl + "/api/BaseInfo/";
        JSONObject full;
        // The raw answer comes from the same endpoint that the app calls, so the test can pass
        // edited copies straight to onReceived.
        try (InputStream in = new URL(url).openStream()) {
            full = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        parser().onReceived(true, full);
        awaitLoad();
        long stored = count(MediaRO.class);
        assertTrue(stored >= 10);

        JSONArray mediae = full.getJSONArray("mediae");
        // Copying through toString gives a separate object, so replacing mediae in the copy leaves
        // full unchanged.
        JSONObject shortAnswer = new JSONObject(full.toString());
        shortAnswer.put("mediae", new JSONArray().put(mediae.get(0)));
        loads.clear();
        parser().onReceived(true, shortAnswer);
        awaitLoad();
        assertEquals(List.of(true), loads);
        // A one-item answer leaves the count unchanged, so media missing from such a short answer
        // are kept.
        assertEquals(stored, count(MediaRO.class));

        // mediae is taken from full, so removing its last element also shrinks full. With 10
        // stored media, the reload below is expected to leave 9.
        mediae.remove(mediae.length() - 1);
        loads.clear();
        parser().onReceived(true, full);
        awaitLoad();
        assertEquals(stored - 1, count(MediaRO.class));
    }

    @Test
    public void aRefusedRequestEndsInAFailedLoad() {
        AppHost.stopServer();
        new ApiService(context).getBaseInfo(parser(), null);
        awaitLoad();
        assertEquals(List.of(false), loads);
        // The failed request should leave no media stored.
        assertEquals(0, count(MediaRO.class));
    }
}

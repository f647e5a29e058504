/*
 * Tests playback against Robolectric's media player. Each test starts the app from the splash,
 * opens an album, taps a media row, and waits until PlayerActivity is prepared and the proxy has
 * cached the whole file. setUp stores a signed-up user with a full profile, so taps reach the
 * player instead of sign-in. Static player state and the proxy outlive a test, so tearDown
 * releases and clears them before the next one.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.Notification.MediaNotifService;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.SplashActivity;
import com.bridenia.View.player.PlayerActivity;
import com.bridenia.View.player.PlayerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.update.MediaUtil;
import app.update.ProxyCacheFactory;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Before
    public void setUp() throws Exception {
        // Robolectric's player "plays" any source it is told about: 5 s, as the stand-in serves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Granted up front so the app can post the playback notification checked in the last test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A signed-up user with a filled profile, as sign-in and the profile screen leave them.
        app.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isShowAppIntro", true).putBoolean("hasSignedUp", true)
                .putString("user", "{\"PhoneNumber\":\"09120000000\",\"AliasName\":\"a\",\"BirthYear\":1370,\"City\":\"c\"}")
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        // The player and the PlayerBase instance live in static fields that survive into the next
        // test; the old player is released before its field is nulled.
        MediaPlayer player = (MediaPlayer) reset(PlayerActivity.class, "mMediaPlayer");
        if (player != null) player.release();
        reset(PlayerBase.class, "instance");
        // Stops the proxy so the next test does not find it still running.
        ProxyCacheFactory.shutdownProxyQuietly();
    }

    /**
     * Swaps a static field to null and returns its old value. get(null) and set(null, null) work
     * only on static fields.
     */
    private static Object reset(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    /** The album screen as the app opens it after its start (splash, catalogue, main screen). */
    private Activity album(int albumId) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits both for the splash to start its next activity and for the catalogue to know the
        // album, so gotoAlbumActivity has data to open.
        AppHost.settleUntil(() -> shadowOf(app).peekNextStartedActivity() != null && MediaUtil.findAlbumById(albumId) != null);
        MediaUtil.gotoAlbumActivity(AppHost.next(), albumId);
        return AppHost.next();
    }

    /** Taps the album row of the media, then builds whatever the app started. */
    private Activity tapRow(Activity album, int mediaId) throws Exception {
        String title = MediaUtil.findMediaById(mediaId).getTitle();
        RecyclerView rows = album.findViewById(R.id.rv_album);
        // Rows are scrolled into view one by one and the looper idled, so each holder exists
        // before its title is read. With no match, nothing is tapped and next() may return null.
        for (int p = 0; p < rows.getAdapter().getItemCount(); p++) {
            rows.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View row = rows.findViewHolderForAdapterPosition(p).itemView;
            if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                row.findViewById(R.id.container).performClick();
                break;
            }
        }
        return AppHost.next();
    }

    private PlayerActivity play(Activity album, int mediaId) throws Exception {
        PlayerActivity player = (PlayerActivity) tapRow(album, mediaId);
        // Until the player is prepared and the proxy has the whole file.
        AppHost.settleUntil(() -> player.isPlayerPrepared() && cached(player, mediaId).exists());
        return player;
    }

    private static File cached(Activity player, int mediaId) {
        return new File(ProxyCacheFactory.getCacheDirPath(player), Integer.toString(mediaId));
    }

    @Test
    public void aFreeMediaPlaysThroughTheProxyAndPauses() throws Exception {
        // Album 201 holds free 101 and 102 and paid 103 and 104, as the tests below rely on.
        PlayerActivity player = play(album(201), 101);
        String url = MediaUtil.buildClientMediaUrl(player, MediaUtil.findMediaById(101));
        // The player reads through the local proxy's URL, not from the server URL itself.
        assertEquals(DataSource.toDataSource(ProxyCacheFactory.proxyServer.getProxyUrl(url, false)),
                shadowOf(player.getMediaPlayer()).getDataSource());
        assertTrue("the proxy cached the stand-in's audio", cached(player, 101).length() > 64 * 1024);
        // Prepared but not started: the first pause-button press starts playback and the second
        // pauses it.
        assertFalse(player.isPlaying());

        player.findViewById(R.id.pause).performClick();
        assertTrue(player.getMediaPlayer().isPlaying());
        player.findViewById(R.id.pause).performClick();
        assertFalse(player.getMediaPlayer().isPlaying());
    }

    @Test
    public void nextSkipsLockedMediaAndWrapsAroundTheAlbum() throws Exception {
        PlayerActivity player = play(album(201), 101);
        TextView title = player.findViewById(R.id.mediaTitle);
        player.findViewById(R.id.next).performClick();
        assertEquals(MediaUtil.findMediaById(102).getTitle(), title.getText().toString());
        // 103 and 104 are paid and locked, so the next after 102 is 101 again.
        player.findViewById(R.id.next).performClick();
        assertEquals(MediaUtil.findMediaById(101).getTitle(), title.getText().toString());
    }

    @Test
    public void theStoredPositionIsResumed() throws Exception {
        Activity album = album(201);
        PlayerActivity player = play(album, 101);
        // The position saved on finish is restored on the next open. Since the file is now fully
        // cached, the player reads it straight from disk.
        player.seekTo(2500);
        player.finish();
        PlayerActivity again = play(album, 101);
        assertEquals(2500, again.getMediaPlayer().getCurrentPosition());
        assertEquals("played from the cached file", DataSource.toDataSource(cached(again, 101).getPath()),
                shadowOf(again.getMediaPlayer()).getDataSource());
    }

    @Test
    public void aPaidMediaWithoutCreditIsRefusedWithThePlanSnackbar() throws Exception {
        Activity album = album(201);
        // A locked paid media starts no activity. The looper is then idled so the snackbar shows,
        // and its action opens SalesPlanActivity.
        assertNull(tapRow(album, 103));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.click(album.getWindow().getDecorView(), "خرید طرح"));
        assertEquals(SalesPlanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationPlayButtonPausesThePlayer() throws Exception {
        PlayerActivity player = play(album(201), 101);
        player.play();
        assertTrue(player.isPlaying());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Applying the notification's RemoteViews inflates its layout so the play button can be
        // clicked. The click only queues a service start, which is run here by building
        // MediaNotifService with that intent.
        shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notif_play).performClick();
        Robolectric.buildService(MediaNotifService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertFalse(player.isPlaying());
        assertFalse(player.getMediaPlayer().isPlaying());
    }
}

/*
 * Robolectric tests of sign-in, profile sync, push messages and comments, run against the local
 * HTTP server that the AppHost.Server rule starts before each test and stops after it. Each test
 * drives real activities by typing into EditTexts and clicking buttons through submit, which lets
 * the looper and background requests run for about 1.5 s. The tests then check the activity state,
 * the shared preferences, UserClient and what the server recorded. signedIn fakes an earlier
 * sign-in by writing to the preference file, and tearDown deletes every FirebaseApp so none is
 * left over for the next test.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.Notification.MyFirebaseMessagingService;
import com.bridenia.View.activities.InboxMessageActivity;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SendCommentActivity;
import com.bridenia.View.activities.UserProfileActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PHONE = "09120000001";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests read and write user, hasSignedUp and changeUserData in this file, so it has to be
     * the same preference file the app code uses.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE);

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @After
    public void tearDown() {
        for (FirebaseApp app : FirebaseApp.getApps(context)) app.delete();
    }

    /** Types `text` into `field`, taps `button` and lets the server answer. */
    private static <A extends Activity> A submit(A activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        // 1500 ms is enough for the request to reach the server and for its callback to be posted
        // back and run on the main looper.
        AppHost.settle(1500);
        return activity;
    }

    private LoginActivity askPin(Activity login) {
        return submit((LoginActivity) login, R.id.et_phone, PHONE, R.id.btn_send_phone);
    }

    private void signedIn() {
        // Writing only PhoneNumber into the user JSON is enough for these tests to count as signed
        // in. commit writes synchronously, so an activity launched straight after sees the values.
        prefs.edit().putString("user", "{\"PhoneNumber\":\"" + PHONE + "\"}").putBoolean("hasSignedUp", true).commit();
    }

    @Test
    public void signInWithTheIssuedPinShowsTheSignedInToolbar() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // While signed out this button starts LoginActivity. AppHost.next then builds that
        // activity from the recorded intent.
        main.get().findViewById(R.id.imageButton2).performClick();
        LoginActivity login = askPin(AppHost.next());
        // pinFor gives the pin the server issued for PHONE when askPin sent the number.
        submit(login, R.id.et_pin, AppHost.server.pinFor(PHONE), R.id.btn_verify_pin);
        assertTrue(login.isFinishing());
        assertEquals(PHONE, UserClient.getUserClient(context).getPhoneNumber());
        assertTrue(prefs.getBoolean("hasSignedUp", false));
        // Pausing and resuming reruns the resume path, where the toolbar is expected to hide
        // imageButton2 and show imageButton3 once a user is stored.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.imageButton2).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.imageButton3).getVisibility());
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        LoginActivity login = askPin(AppHost.launch(LoginActivity.class));
        // Putting an extra digit in front makes the pin one digit longer than the issued one, so
        // it can never match, whatever the pin is.
        submit(login, R.id.et_pin, "9" + AppHost.server.pinFor(PHONE), R.id.btn_verify_pin);
        assertFalse(login.isFinishing());
        assertNotNull(((EditText) login.findViewById(R.id.et_pin)).getError());
        assertNull(UserClient.getUserClient(context).getPhoneNumber());
    }

    @Test
    public void aSavedProfileReachesTheServer() throws Exception {
        signedIn();
        Activity profile = AppHost.launch(UserProfileActivity.class);
        ((EditText) profile.findViewById(R.id.alias_val)).setText("Sara");
        ((EditText) profile.findViewById(R.id.city_val)).setText("Tabriz");
        // The year is typed last because submit also taps exit_button, which saves the form and
        // sends it to the server.
        submit(profile, R.id.year_val, "1370", R.id.exit_button);
        assertTrue(profile.isFinishing());
        assertEquals("Sara", AppHost.server.profile(PHONE).get("aliasName").getAsString());
        assertTrue(UserClient.getUserClient(context).isFillNecessaryInfo());
    }

    @Test
    public void aSyncedProfileStaysPendingUntilTheServerTakesIt() throws Exception {
        signedIn();
        // With the server down the first send fails, and changeUserData stays true to mark the
        // profile as pending. startServer opens the server on a new free port and points AppConfig
        // at it, so the second send reaches it and clears the flag.
        AppHost.stopServer();
        UserClient.sendUserProfile(context, UserClient.getUserClient(context));
        AppHost.settle(1000);
        assertTrue(prefs.getBoolean("changeUserData", false));
        AppHost.startServer();
        UserClient.sendUserProfile(context, UserClient.getUserClient(context));
        AppHost.settle(1000);
        assertFalse(prefs.getBoolean("changeUserData", true));
        assertNotNull(AppHost.server.profile(PHONE));
    }

    @Test
    public void aPushMessageIsUnreadInTheInboxUntilOpened() throws Exception {
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Hello");
        push.putString("title", "Hello");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // get(0) expects the service to have posted at least one notification.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        InboxMessageActivity inbox = (InboxMessageActivity) AppHost.launch(InboxMessageActivity.class);
        // The inbox title is expected to include the unread count, which is 1 here.
        assertTrue(((TextView) inbox.findViewById(R.id.tv_title)).getText().toString().contains("1"));
        RecyclerView list = inbox.findViewById(R.id.recycler_view_inbox);
        // The RecyclerView has no size until it is laid out. Laying it out at 1000 by 1000 binds
        // the first row, so findViewHolderForAdapterPosition(0) returns a holder.
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_item_container).performClick();
        AppHost.settle(300);
        assertEquals(0, Message.getUnreadMessageCount());
        assertNotNull(inbox.getSupportFragmentManager().findFragmentByTag("FragContainer"));
    }

    @Test
    public void aNewPushTokenReachesTheServer() throws Exception {
        signedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        AppHost.settle(1000);
        assertEquals("token-1", AppHost.server.fcmToken(PHONE));
    }

    @Test
    public void aSentCommentReachesTheServer() throws Exception {
        signedIn();
        Activity send = submit(AppHost.launch(SendCommentActivity.class), R.id.comment, "Thanks", R.id.btnSend);
        assertEquals("Thanks", AppHost.server.messages().get(0).get("Body").getAsString());
        assertTrue(send.isFinishing());
    }

    @Test
    public void aCommentWithoutASignedInPhoneIsNotSent() throws Exception {
        Activity send = submit(AppHost.launch(SendCommentActivity.class), R.id.comment, "Hi", R.id.btnSend);
        // Without a signed-in phone nothing is posted, and the send button stays enabled so the
        // user can try again.
        assertTrue(AppHost.server.messages().isEmpty());
        assertTrue(send.findViewById(R.id.btnSend).isEnabled());
    }
}

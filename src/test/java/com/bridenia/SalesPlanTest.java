/*
 * Robolectric tests of the sales-plan screen, run against a local server held by the
 * AppHost.Server rule. Each test reaches SalesPlanActivity in one of two ways: it signs in through
 * LoginActivity with a phone number and the PIN the server issued for it, or it writes a complete
 * UserClient straight into storage; it then passes through SplashActivity to the main screen and
 * taps into the plans. Helpers collect the text of a view tree, pull the next ACTION_VIEW intent
 * Robolectric recorded, and switch the ViewPager2 to a page and return that page's fragment view.
 * setUp stores the intro flag before anything launches, so the splash leads straight to the main
 * screen.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.View.activities.LoginActivity;
import com.bridenia.View.activities.SalesPlanActivity;
import com.bridenia.View.activities.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import app.update.MediaUtil;
import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SalesPlanTest {
    /**
     * The same number signs in and goes into the stored user's PhoneNumber, so pinFor(PHONE) finds
     * the code the server sent during signIn.
     */
    private static final String PHONE = "09120000012";
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Before
    public void setUp() throws Exception {
        // Without this flag the splash opens the intro first (see StartTest), and startMain's
        // next() would return the intro instead of the main screen.
        prefs().putBoolean("isShowAppIntro", true).commit();
    }

    private SharedPreferences.Editor prefs() {
        // The preferences file the app reads its start-up flags from, as the other test classes
        // also use; callers commit, which writes synchronously, so the next launch already sees
        // the value.
        return context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit();
    }

    /**
     * Signs in through the UI: the phone goes into the phone field and is sent, then the PIN the
     * server holds for PHONE goes into the PIN field and is verified. The settle after each click
     * lets that request finish before the next step reads its result.
     */
    private void signIn() throws Exception {
        Activity login = AppHost.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        login.findViewById(R.id.btn_send_phone).performClick();
        AppHost.settle(1000);
        ((EditText) login.findViewById(R.id.et_pin)).setText(AppHost.server.pinFor(PHONE));
        login.findViewById(R.id.btn_verify_pin).performClick();
        AppHost.settle(1000);
    }

    /** A user with the profile the purchase asks for, stored as the app stores it. */
    private void storeFullUser() throws Exception {
        // The alias, sex, birth year and city are what this user has and signIn's user lacks;
        // together with hasSignedUp they decide whether a plan tap goes on to the pay link
        // (compare aPlanTapWithAnIncompleteProfileSendsNoRequest).
        new UserClient(new JSONObject().put("PhoneNumber", PHONE).put("AliasName", "Ali").put("IsMale", true)
                .put("BirthYear", 1370).put("City", "Qom")).saveUserClient(context);
        prefs().putBoolean("hasSignedUp", true).commit();
    }

    private SalesPlanActivity plans(Activity main) throws Exception {
        // performClick returns true only when a click listener ran, so the assert checks that the
        // buy row is wired before next() takes the activity it started.
        assertTrue(main.findViewById(R.id.buyPlanLayout).performClick());
        SalesPlanActivity plans = (SalesPlanActivity) AppHost.next();
        AppHost.settle(1500);
        return plans;
    }

    private Activity startMain() throws Exception {
        // After 3000 ms of settling the splash has started its next activity, which is the main
        // screen here because setUp stored the intro flag.
        AppHost.launch(SplashActivity.class);
        AppHost.settle(3000);
        return AppHost.next();
    }

    /**
     * Depth-first walk that joins the text of every TextView under view, one per line; a view that
     * is neither a TextView nor a ViewGroup adds nothing. For a layout holding two plan rows the
     * result holds both titles, so contains() can check each.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        String all = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all += texts(((ViewGroup) view).getChildAt(i));
        return all;
    }

    /**
     * Drains Robolectric's queue of started activities until it reaches an ACTION_VIEW intent,
     * skipping others such as the start of SalesPlanActivity itself; it returns null once the
     * queue is empty, which is what the incomplete-profile test asserts.
     */
    private static Intent nextViewIntent() {
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    /**
     * setCurrentItem without smooth scrolling, followed by a settle, lets the adapter create the
     * page. FragmentStateAdapter tags its fragments "f" plus the item id, which equals the
     * position while the adapter keeps its default ids; requireView throws if the page was never
     * created.
     */
    private View page(SalesPlanActivity plans, int position) {
        ((ViewPager2) plans.findViewById(R.id.sales_plan_pager)).setCurrentItem(position, false);
        AppHost.settle(1500);
        return plans.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    @Test
    public void thePlanListShowsTheServersPlans() throws Exception {
        signIn();
        SalesPlanActivity plans = plans(startMain());
        ViewGroup options = plans.findViewById(R.id.options_layout);
        // One option row per plan the server returns: two rows, and both plan titles must appear
        // in their text.
        assertEquals(2, options.getChildCount());
        assertTrue(texts(options).contains("طرح یک\u200cماهه") && texts(options).contains("طرح سه\u200cماهه"));
        // the list asks for the credit again on resume and is left before the answer arrives
        ActivityController<SalesPlanActivity> screen = Robolectric.buildActivity(SalesPlanActivity.class).setup();
        AppHost.settle(1500);
        // Pausing and resuming asks for the credit again. The "f0" page is then removed at once
        // with commitNow, before the settle lets the reply arrive, so the test passes only if the
        // late reply throws nothing.
        screen.pause().resume();
        screen.get().getSupportFragmentManager().beginTransaction()
                .remove(screen.get().getSupportFragmentManager().findFragmentByTag("f0")).commitNow();
        AppHost.settle(1500);
    }

    @Test
    public void aPurchaseRequestOpensTheLinkAndLeavesTheCreditEmpty() throws Exception {
        storeFullUser();
        Activity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.actionSettings);
        AppHost.settle(500);
        main.findViewById(R.id.sales_plan_layout).performClick();
        SalesPlanActivity plans = (SalesPlanActivity) AppHost.next();
        AppHost.settle(1500);
        ((ViewGroup) plans.findViewById(R.id.options_layout)).getChildAt(0).performClick();
        AppHost.settle(1500);
        // Tapping the first option with a complete profile must start an ACTION_VIEW whose link
        // carries the plan as a PlanId query parameter.
        assertTrue(nextViewIntent().getDataString().contains("/pay/?PlanId="));
        assertEquals(View.GONE, plans.findViewById(R.id.credit_layout).getVisibility());
        // isShown is true only when the label and every ancestor are visible.
        assertTrue("a user without a plan sees the placeholder", plans.findViewById(R.id.no_credit_lbl).isShown());
    }

    @Test
    public void aPlanTapWithAnIncompleteProfileSendsNoRequest() throws Exception {
        // signIn alone leaves the profile without the fields storeFullUser adds; the null below
        // means no ACTION_VIEW intent was queued at all.
        signIn();
        SalesPlanActivity plans = plans(startMain());
        ((ViewGroup) plans.findViewById(R.id.options_layout)).getChildAt(0).performClick();
        AppHost.settle(1000);
        assertNull(nextViewIntent());
    }

    @Test
    public void theDownloadHistoryListsAMediaDownloadedFromTheServer() throws Exception {
        signIn();
        Activity main = startMain();
        Media media;
        try (Realm realm = Realm.getDefaultInstance()) {
            // Media 101 is expected in Realm's default database once the main screen has loaded.
            // The test fetches the URL MediaUtil builds for it, so the server records a download
            // by the signed-in user.
            media = realm.where(MediaRO.class).equalTo("id", 101).findFirst().getMediaObject();
        }
        // the media request as the app builds it
        HttpURLConnection download = (HttpURLConnection) new URL(MediaUtil.buildClientMediaUrl(context, media)).openConnection();
        assertTrue(download.getInputStream().readAllBytes().length > 0);
        // Page 2 of the plans pager must then list exactly that one media.
        View history = page(plans(main), 2);
        RecyclerView list = history.findViewById(R.id.recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("درس اول اخلاق"));
    }

    @Test
    public void withNoUserTheDownloadHistorySpinnerStops() throws Exception {
        // Opened directly with no signed-in or stored user: the history page must stop its refresh
        // spinner and never set an adapter.
        SalesPlanActivity plans = (SalesPlanActivity) AppHost.launch(SalesPlanActivity.class);
        View history = page(plans, 2);
        assertFalse(((SwipeRefreshLayout) history.findViewById(R.id.summary_view_swipe_layout)).isRefreshing());
        assertNull(((RecyclerView) history.findViewById(R.id.recyclerview)).getAdapter());
    }
}

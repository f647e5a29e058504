/*
 * Robolectric tests of app start: which activity the manifest launches, the first-run path from
 * splash through the intro to the main screen, and going straight to the main screen once the
 * intro flag is stored. They also check that a recreated main screen keeps its selected tab and
 * that starting offline shows a dialog. launcher() asks the package manager for the launch intent
 * and builds that activity, so the tests follow the manifest instead of naming SplashActivity. A
 * local server from the AppHost.Server rule runs during each test.
 */
package com.bridenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.MainActivity;
import com.bridenia.View.activities.SplashActivity;
import com.bridenia.View.fragments.BookmarkFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Activity launcher() throws Exception {
        // getLaunchIntentForPackage gives null when no activity declares MAIN with the LAUNCHER
        // category, and the assert reports that case.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Rule
    public final AppHost.Server server = new AppHost.Server();

    @Test
    public void launcherIsTheSplashShowingItsLayout() throws Exception {
        Activity splash = launcher();
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(((ImageView) splash.findViewById(R.id.ivSplashLogo)).getDrawable());
    }

    @Test
    public void firstRunGoesFromSplashThroughTheIntroToTheMainScreen() throws Exception {
        launcher();
        AppHost.settle(3000);
        Activity intro = AppHost.next();
        assertTrue(String.valueOf(intro), intro instanceof AppIntroActivity);
        // finishIntro must report success, and the intro must then start MainActivity.
        assertTrue(AppHost.finishIntro(intro));
        Activity main = AppHost.next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // The bottom navigation must hold four tabs.
        assertEquals(4, nav.getMenu().size());
        AppHost.settle(300);
        View bar = main.findViewById(R.id.app_bar_layout);
        // getLocationOnScreen fills each array with x and y; the container's top must not be above
        // the bar's bottom. For example, a bar at y 0 with height 56 needs the page at y 56 or
        // lower.
        int[] barAt = new int[2], pageAt = new int[2];
        bar.getLocationOnScreen(barAt);
        main.findViewById(R.id.main_container).getLocationOnScreen(pageAt);
        assertTrue("the page starts below the action bar", pageAt[1] >= barAt[1] + bar.getHeight());
    }

    @Test
    public void aStoredIntroFlagGoesStraightToTheMainScreen() throws Exception {
        context.getSharedPreferences("com.bridenia_preferences", Context.MODE_PRIVATE).edit().putBoolean("isShowAppIntro", true).commit();
        launcher();
        AppHost.settle(3000);
        assertTrue(AppHost.next() instanceof MainActivity);
    }

    @Test
    public void aRecreatedMainScreenShowsTheTabThatWasSelected() throws Exception {
        // Built directly, with no splash, so only the tab selection and recreation are under test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.actionBookmarks);
        AppHost.settle(300);
        // recreate destroys the activity and builds a new one from its saved state; activeFrag is
        // read from the new instance and must be the visible bookmarks fragment.
        controller.recreate();
        AppHost.settle(300);
        assertTrue(String.valueOf(controller.get().activeFrag), controller.get().activeFrag instanceof BookmarkFragment);
        assertTrue(controller.get().activeFrag.isVisible());
    }

    @Test
    public void offlineWithoutACatalogueShowsTheConfirmDialog() throws Exception {
        // With no active network the app sees no connection, and a fresh app has no catalogue
        // stored, so a dialog must be showing after the splash settles.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launcher();
        AppHost.settle(1000);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

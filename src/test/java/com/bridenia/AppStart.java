package com.bridenia;

import android.app.Activity;

import com.bridenia.View.activities.AppIntroActivity;
import com.bridenia.View.activities.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in its host (README): the stand-in server, then the launcher activity as Android
 * starts it; each activity that the app opens is followed, named and saved as a PNG under
 * target/screens. Not part of the test run: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int shots;

    private void show(Activity activity, String name) throws Exception {
        File file = new File("target/screens/" + (++shots) + "-" + name + ".png");
        AppHost.screenshot(activity, file);
        System.out.println("screen: " + activity.getClass().getName() + " -> " + file);
    }

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        try {
            Activity activity = AppHost.launch(SplashActivity.class);
            while (activity != null) {
                AppHost.settle(3000);
                show(activity, activity.getClass().getSimpleName());
                Activity next = AppHost.next();
                // the intro waits for its user: the start taps Done as a first-time user would
                if (next == null && activity instanceof AppIntroActivity && AppHost.finishIntro(activity)) {
                    next = AppHost.next();
                }
                if (next == null) {
                    BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
                    for (int i = 0; nav != null && i < nav.getMenu().size(); i++) {
                        nav.setSelectedItemId(nav.getMenu().getItem(i).getItemId());
                        AppHost.settle(1500);
                        show(activity, activity.getClass().getSimpleName() + "-tab" + i);
                    }
                }
                activity = next;
            }
        } finally {
            AppHost.stopServer();
        }
    }
}

package com.bridenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.update.AppConfig;
import stubs.server.StandInServer;

/** Test host: the stand-in server, the main looper run until it settles, the activities that the app starts. */
public final class AppHost {
    public static StandInServer server;

    public static void startServer() throws Exception {
        server = new StandInServer();
        AppConfig.setServer("http://127.0.0.1:" + server.start(0));
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** The stand-in server for each test of a class: {@code @Rule public final AppHost.Server server = new AppHost.Server();} */
    public static final class Server extends org.junit.rules.ExternalResource {
        @Override
        protected void before() throws Exception {
            startServer();
        }

        @Override
        protected void after() {
            stopServer();
        }
    }

    /** Settles in steps until `done` holds, for at most about 15 s of real time. */
    public static void settleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 75 && !done.getAsBoolean(); i++) settle(200);
    }

    /** Runs the main looper (and its delayed tasks) while background threads answer, for about `millis` of real time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The next activity that the app started, built and resumed as Android would; null when none. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Clicks the first view whose text is `text`, as a tap would; false when none shows it. */
    public static boolean click(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())
                && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Pages through the intro as its user would, then taps Done. */
    public static boolean finishIntro(Activity intro) {
        View root = intro.getWindow().getDecorView();
        for (int page = 0; page < 10; page++) {
            if (click(root, "DONE")) return true;
            if (!click(root, "NEXT")) return false;
            settle(300);
        }
        return false;
    }

    public static Activity launch(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * The application class named in the manifest. It extends NotificationCenter, so the notification
 * channels are created at start as before, and it first sets up what the rest of the code expects
 * to be ready: the application context, the default Realm with its migration, ViewPump, and the
 * default FirebaseApp (which Firebase's start-up provider makes on a device).
 */
package com.bridenia.View.misc;

import android.content.Context;

import com.bridenia.DataModel.MyMigration;
import com.bridenia.Notification.NotificationCenter;

import com.google.firebase.FirebaseApp;

import io.github.inflationx.viewpump.ViewPump;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MyAppInit extends NotificationCenter {
    /**
     * The schema version that MyMigration brings older stores up to.
     */
    private static final long SCHEMA_VERSION = 4;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new MyMigration())
                .build();
        Realm.setDefaultConfiguration(config);
        ViewPump.init(ViewPump.builder().build());
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}

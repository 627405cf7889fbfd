/*
 * Runs once when the app process starts: it applies the app's setup, initialises Firebase,
 * subscribes to a fixed messaging topic, and initialises the connectivity, user and time
 * preference singletons with the application context.
 */
package com.valneza.akomedia;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import network.ConnectivityHelper;
import app.settings.TimePrefs;
import app.settings.UserPrefs;
import setup.AppSetup;

public class AkoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // AppSetup.apply runs first, before Firebase and the singletons are initialised.
        AppSetup.apply(this);
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseMessaging.getInstance().subscribeToTopic("ako2020_msg");
        ConnectivityHelper.getInstance().init(getApplicationContext());
        UserPrefs.getInstance().init(getApplicationContext());
        TimePrefs.getInstance().init(getApplicationContext());

    }
}

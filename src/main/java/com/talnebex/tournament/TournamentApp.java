/*
 * The app's process start: sets up the default Firebase app from the google_* resource strings
 * and installs FancyText, which starts the translator and styles every screen's text.
 */
package com.talnebex.tournament;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.talnebex.tournament.util.FancyText;

public class TournamentApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
        FancyText.install(this);
    }
}

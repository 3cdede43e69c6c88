/*
 * Base of every screen: applies the chosen language and the screen-fit adjustments to the
 * context, runs the maintenance/update gate on each resume, and rebuilds the screen when the
 * language changed while it was in the background.
 */
package com.talnebex.tournament;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.LanguageManager;
import com.talnebex.tournament.util.ScreenFit;

public class BaseActivity extends AppCompatActivity {

    /** The language version this screen was built with. */
    private int languageVersion;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(ScreenFit.wrap(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        languageVersion = LanguageManager.version();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (languageVersion != LanguageManager.version()) {
            recreate();
            return;
        }
        AppStatus.gate(this);
    }

    @Override
    protected void onPause() {
        AppStatus.paused(this);
        super.onPause();
    }
}

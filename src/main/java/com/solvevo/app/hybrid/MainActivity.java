/*
 * Loads the Cordova launch page after GLogMng.instance.load restores the saved log, and saves that
 * log again each time the activity pauses.
 */
package com.solvevo.app.hybrid;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLogMng.instance.load(this);
        loadUrl(launchUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GLogMng.instance.save(this);
    }
}

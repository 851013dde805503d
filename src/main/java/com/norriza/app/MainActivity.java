/*
 * Shows the main layout, then starts SecurityGuard's continuous watchdog on this activity once its
 * content view is set.
 */
package com.norriza.app;

import android.app.Activity;
import android.os.Bundle;

import com.norriza.app.security.SecurityGuard;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SecurityGuard.startContinuousWatchdog(this);
    }
}

/*
 * Robolectric tests of app launch. One checks that the main layout and theme are in place. The
 * other drives the main looper to show that the watchdog does nothing in a plain environment but,
 * once a proxy system property appears, finishes the activity, wipes SecureStorage and kills the
 * process. KeyStoreRule supplies the keystore provider that SecureStorage needs.
 */
package com.norriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.os.Looper;
import android.os.Process;

import com.norriza.app.security.SecureStorage;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The app's start in its host: registers the keystore stand-in and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final KeyStoreRule keyStore = new KeyStoreRule();

    @Test
    public void startsWithRootContainerUnderItsTheme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.rootContainer));
        // Resolves colorPrimary through the activity's theme; a missing attribute yields the
        // default 0 and fails the comparison unless the brand color is also 0.
        TypedArray colors = activity.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        assertEquals(activity.getColor(R.color.brand_primary), colors.getColor(0, 0));
        colors.recycle();
        System.out.println("MainActivity is up: " + activity.getTitle() + ", rootContainer shown");
    }

    @Test
    public void watchdogStaysQuietUntilAProxyAppearsThenWipesAndKills() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SecureStorage.putEncrypted(activity, "jwt_token", "abc");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // Five quiet seconds on the looper with no proxy property set must leave the activity
        // running.
        looper.idleFor(Duration.ofSeconds(5));
        assertFalse(activity.isFinishing());

        // The proxy property is cleared in finally so that later tests never inherit it, even when
        // an assertion or interrupt escapes.
        System.setProperty("http.proxyHost", "localhost");
        try {
            looper.idleFor(Duration.ofSeconds(5));
            // Polls up to 250 rounds of 20 ms sleep, about 5 s of real time, running queued
            // main-looper tasks each round and stopping as soon as the activity is finishing.
            for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
                looper.idle();
            }
        } finally {
            System.clearProperty("http.proxyHost");
        }
        // All three effects are required: the activity finishes, the stored token reads back as
        // null, and ShadowProcess records a kill of this process.
        assertTrue(activity.isFinishing());
        assertNull(SecureStorage.getDecrypted(activity, "jwt_token"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

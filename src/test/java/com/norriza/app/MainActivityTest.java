package com.norriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.TypedArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host: registers the keystore stand-in and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final KeyStoreRule keyStore = new KeyStoreRule();

    @Test
    public void startsWithRootContainerUnderItsTheme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.rootContainer));
        TypedArray colors = activity.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        assertEquals(activity.getColor(R.color.brand_primary), colors.getColor(0, 0));
        colors.recycle();
        System.out.println("MainActivity is up: " + activity.getTitle() + ", rootContainer shown");
    }
}

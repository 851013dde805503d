/*
 * Tests MatlobaApiClient's stored settings and its request guard. The auth token and active
 * country persist per application context. Both setters report false when the AndroidKeyStore
 * provider is absent. A request made while an https proxy property is set is answered with a 403
 * rasp_violation response, and otherwise it surfaces a connection failure as status 0.
 */
package com.norriza.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norriza.app.KeyStoreRule;

import java.security.Security;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatlobaApiClientTest {
    @Rule
    public final KeyStoreRule keyStore = new KeyStoreRule();

    @Test
    public void authTokenRoundTripsAndBlankStoresEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(MatlobaApiClient.setAuthToken(context, "jwt.payload.sig"));
        assertEquals("jwt.payload.sig", MatlobaApiClient.getAuthToken(context));

        // A null token is stored as blank and reads back as the empty string, not null.
        MatlobaApiClient.setAuthToken(context, null);
        assertEquals("", MatlobaApiClient.getAuthToken(context));

        // With the provider gone, both setters return false rather than throwing.
        Security.removeProvider("AndroidKeyStore");
        assertFalse(MatlobaApiClient.setAuthToken(context, "jwt.next"));
        assertFalse(MatlobaApiClient.setActiveCountry(context, "SA"));
    }

    @Test
    public void activeCountryTakesOnlyAllowedCodes() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored yet, the country reads as the empty string.
        assertEquals("", MatlobaApiClient.getActiveCountry(context));
        for (String code : new String[] {"SA", "AE", "EG"}) {
            MatlobaApiClient.setActiveCountry(context, code);
            assertEquals(code, MatlobaApiClient.getActiveCountry(context));
        }
        // US is not among the allowed codes, so the call is ignored and the last accepted value,
        // EG, stays.
        MatlobaApiClient.setActiveCountry(context, "US");
        assertEquals("EG", MatlobaApiClient.getActiveCountry(context));
    }

    @Test
    public void requestIsRefusedBehindAProxyAndOtherwiseReachesTheConnection() {
        Context context = RuntimeEnvironment.getApplication();
        // Any https.proxyHost value is enough; it is cleared in finally so that the second request
        // below runs without a proxy.
        System.setProperty("https.proxyHost", "localhost");
        try {
            MatlobaApiClient.ApiResponse refused = MatlobaApiClient.get(context, "/v1/accounts");
            assertEquals(403, refused.statusCode);
            assertEquals("{\"error\":\"rasp_violation\"}", refused.body);
        } finally {
            System.clearProperty("https.proxyHost");
        }

        // The base URL is hidden in this build, so the request ends in the connection error.
        MatlobaApiClient.ApiResponse failed = MatlobaApiClient.post(context, "/v1/transfers", "{}");
        // Status 0 with ok false is how the client reports that no HTTP response arrived.
        assertEquals(0, failed.statusCode);
        assertFalse(failed.ok);
    }
}

/*
 * Checks SecureStorage against the in-memory keystore. Values round-trip, while the preference
 * file holds something other than the plaintext. Keys never written read as null, and
 * emergencyWipe leaves earlier values unreadable.
 */
package com.norriza.app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.norriza.app.KeyStoreRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    @Rule
    public final KeyStoreRule keyStore = new KeyStoreRule();

    @Test
    public void storesEncryptedAndReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        SecureStorage.putEncrypted(context, "pin", "secret-pin-4321");

        assertEquals("secret-pin-4321", SecureStorage.getDecrypted(context, "pin"));
        // Reads the raw preference under the same key to confirm that what is persisted is not the
        // plaintext.
        String stored = context.getSharedPreferences("norriza_bank_vault_v2", Context.MODE_PRIVATE)
                .getString("pin", "");
        // Passes only if a value was written under that key and it does not contain the plaintext.
        assertFalse(stored.isEmpty() || stored.contains("secret-pin-4321"));
        // An absent key gives null, not an empty string.
        assertNull(SecureStorage.getDecrypted(context, "never_stored"));
    }

    @Test
    public void emergencyWipeLeavesNothingReadable() {
        Context context = RuntimeEnvironment.getApplication();
        SecureStorage.putEncrypted(context, "pin", "1234");
        SecureStorage.putEncrypted(context, "jwt_token", "abc");

        // After the wipe both keys read back as null, the same as keys that were never stored.
        SecureStorage.emergencyWipe(context);

        assertNull(SecureStorage.getDecrypted(context, "pin"));
        assertNull(SecureStorage.getDecrypted(context, "jwt_token"));
    }
}

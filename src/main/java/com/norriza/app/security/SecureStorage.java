/*
 * Encrypts strings with an AES-256-GCM key held in the Android Keystore and stores each one in a
 * single private SharedPreferences file as base64(IV) + ":" + base64(ciphertext). putEncrypted and
 * getDecrypted both look up the key on every call and create it when absent, so the first write
 * creates it. If the key is later missing, a new one is generated and older entries fail
 * authentication and read as null. emergencyWipe clears WebView cookies, WebView storage and the
 * preferences file, but leaves the Keystore key in place.
 */
package com.norriza.app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStorage {
    private static final String PREFS_FILE = "norriza_bank_vault_v2";
    private static final String KEY_ALIAS = "norriza_aes256_gcm_master";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    private SecureStorage() {}

    /**
     * An alias whose entry comes back null falls through to generation under the same alias. The
     * key allows only GCM without padding, matching the cipher string used in both methods.
     */
    private static SecretKey getOrCreateHardwareKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            if (entry != null) {
                return entry.getSecretKey();
            }
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
        );

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();

        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    public static boolean putEncrypted(Context context, String keyName, String value) {
        try {
            SecretKey secretKey = getOrCreateHardwareKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // The Keystore chooses a random IV at init, so it is read back here and stored beside
            // the ciphertext; GCM appends its authentication tag to the doFinal output.
            byte[] iv = cipher.getIV();
            byte[] encryptedBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            String ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP);
            String encBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            String payload = ivBase64 + ":" + encBase64;

            SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            // apply writes asynchronously, so true means the change was queued; a null value
            // throws on getBytes and returns false.
            sp.edit().putString(keyName, payload).apply();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String getDecrypted(Context context, String keyName) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String payload = sp.getString(keyName, null);
            // Base64 output never contains a colon, so a split limited to two parts separates
            // exactly the IV and the ciphertext; a payload without a colon counts as absent.
            if (payload == null || !payload.contains(":")) return null;

            String[] parts = payload.split(":", 2);
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encryptedBytes = Base64.decode(parts[1], Base64.NO_WRAP);

            SecretKey secretKey = getOrCreateHardwareKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting; a tampered payload
            // or a different key makes doFinal throw, and the catch returns null.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each step has its own try, so a failure in one does not skip the others; commit is
     * synchronous, so the preferences are cleared before the caller continues, for example before
     * SecurityGuard kills the process.
     */
    public static void emergencyWipe(Context context) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable ignored) {}

        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Throwable ignored) {}

        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            sp.edit().clear().commit();
        } catch (Throwable ignored) {}
    }
}

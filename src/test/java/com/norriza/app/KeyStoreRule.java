/*
 * JUnit rule that registers the in-memory AndroidKeyStore provider before each test and
 * unregisters it by name afterwards, so SecureStorage code finds a keystore under Robolectric.
 */
package com.norriza.app;

import java.security.Security;

import org.junit.rules.ExternalResource;

import keystore.AndroidKeyStoreProvider;

/** Registers the keystore stand-in as the device would have it, and removes it afterwards. */
public final class KeyStoreRule extends ExternalResource {
    @Override
    protected void before() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Override
    protected void after() {
        // Removal by name is a no-op if a test already removed the provider itself, as
        // MatlobaApiClientTest does.
        Security.removeProvider("AndroidKeyStore");
    }
}

/*
 * Exercises SecurityGuard under Robolectric. It checks environment and debugger detection on a
 * default app and after planting a root package and the debuggable flag. It checks that the
 * signature check reports a mismatch, and it rebuilds the attestation token independently to
 * compare it byte for byte.
 */
package com.norriza.app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityGuardTest {
    @Test
    public void reportsDebuggableAppAndRootManagerButNotACleanEnvironment() {
        Context context = RuntimeEnvironment.getApplication();
        // The default Robolectric app, with no root package installed, yields null, which is how a
        // clean result is reported.
        assertNull(SecurityGuard.inspectEnvironment(context));

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        // Installing a package with that name into the shadow package manager is enough for a
        // root_package report that names it.
        shadowOf(context.getPackageManager()).installPackage(magisk);
        assertEquals("root_package:com.topjohnwu.magisk", SecurityGuard.inspectEnvironment(context));

        // Setting FLAG_DEBUGGABLE on the app's own ApplicationInfo makes detectDebugger return
        // debuggable_build.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("debuggable_build", SecurityGuard.detectDebugger(context));
    }

    @Test
    public void signatureCheckReportsMismatchWhileTheVaultIsHidden() {
        // The test asserts only that some mismatch message is returned, not its text.
        assertNotNull(SecurityGuard.verifyApkSignatureAndPackage(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void attestationTokenIsHmacOfTimestampAndPath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The key is the attest key, a colon, then the signing certificate's SHA-256 string; the
        // message is timestamp, a pipe, then path, here 1700000000000|/v1/accounts.
        String key = StringVault.getAttestKey() + ":" + SecurityGuard.getSigningCertSha256(context);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal("1700000000000|/v1/accounts".getBytes(StandardCharsets.UTF_8))) {
            // %02x gives two lowercase hex digits per byte, so the 32-byte MAC becomes a
            // 64-character token.
            expected.append(String.format("%02x", b));
        }

        assertEquals(expected.toString(),
                SecurityGuard.computeAttestationToken(context, "/v1/accounts", "1700000000000"));
    }
}

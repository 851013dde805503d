/*
 * Detects runtime tampering (hooking libraries mapped into the process, su binaries, test-keys
 * builds, known root-tool packages, debuggers, JVM proxy settings) and signs requests with an HMAC
 * keyed by a StringVault secret joined to the app's signing-certificate digest. inspectEnvironment
 * runs four detectors in a fixed order and returns the first short reason or null;
 * MatlobaApiClient.request and the watchdog both call it. The watchdog repeats the check every
 * five seconds on the main thread, and its first hit hands off to triggerTamperResponseAndCrash,
 * which reports in the background, then wipes storage and kills the process.
 * verifyApkSignatureAndPackage is not part of inspectEnvironment.
 */
package com.norriza.app.security;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityGuard {
    private SecurityGuard() {}

    /**
     * The key is the attest secret plus ":" plus the certificate hex, or "unsigned" when the
     * certificate cannot be read, so a server checking the token needs the same digest. The result
     * is 64 lowercase hex characters, and any failure returns a fixed string instead.
     */
    public static String computeAttestationToken(Context context, String endpointPath, String timestamp) {
        try {
            String signingCertSha256 = getSigningCertSha256(context);
            String combinedKey = StringVault.getAttestKey() + ":" + signingCertSha256;
            
            // سلسلة الرسالة هي: timestamp|endpointPath
            String data = timestamp + "|" + endpointPath;
            
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(combinedKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);
            byte[] hashBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            
            return bytesToHex(hashBytes);
        } catch (Throwable t) {
            return "0000000000000000000000000000000000000000000000000000000000000000";
        }
    }

    /**
     * Uses the legacy GET_SIGNATURES flag and hashes only the first signature; a null context, an
     * empty signature list or any exception gives "unsigned".
     */
    public static String getSigningCertSha256(Context context) {
        if (context == null) return "unsigned";
        try {
            PackageManager pm = context.getPackageManager();
            @SuppressWarnings("deprecation")
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(signature.toByteArray());
                return bytesToHex(hash);
            }
        } catch (Throwable ignored) {}
        return "unsigned";
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Masking with 0xFF stops negative bytes from sign-extending: byte -89 becomes v = 0xA7,
     * giving HEX_ARRAY[10] and HEX_ARRAY[7], "a7"; without the mask v >>> 4 would be far out of
     * range.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su"
    };
    // Also listed in the manifest's <queries>, so that Android 11+ lets the app see them.
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "me.weishu.kernelsu", "org.lsposed.manager", "com.chelpus.lackypatch"
    };
    private static final long WATCHDOG_INTERVAL_MS = 5000;

    public static String detectDynamicInstrumentation() {
        // /proc/self/maps lists every file mapped into this process, so a loaded hooking library
        // shows up by its path; lowercasing with Locale.ROOT keeps matching independent of the
        // device locale. A read error falls through to the class check.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.contains("frida") || lower.contains("xposed") || lower.contains("substrate")) {
                    return "hook_library_mapped";
                }
            }
        } catch (Throwable ignored) {}
        try {
            // Loading succeeds only if the hooking framework's bridge class is visible to this
            // app's class loader.
            Class.forName("de.robv.android.xposed.XposedBridge");
            return "xposed_bridge_loaded";
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The checks run in order (fixed su paths, Build.TAGS, then package lookups) and the first hit
     * wins. NameNotFoundException means a package is not installed; any other exception abandons
     * the remaining checks and returns null.
     */
    public static String detectActiveRootAndPatchers(Context context) {
        try {
            for (String path : SU_PATHS) {
                if (new File(path).exists()) return "su_binary:" + path;
            }
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return "test_keys_build";
            PackageManager pm = context.getPackageManager();
            for (String pkg : ROOT_PACKAGES) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    return "root_package:" + pkg;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static String detectDebugger(Context context) {
        try {
            // Reports when a debugger is attached or pending, and separately whenever the build is
            // flagged debuggable, so a debuggable build is reported even with no debugger
            // attached.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return "debugger_attached";
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return "debuggable_build";
        } catch (Throwable ignored) {}
        return null;
    }

    public static String detectMitmProxy() {
        try {
            // Only JVM system properties are read; a non-empty host under either key is reported.
            for (String key : new String[] {"http.proxyHost", "https.proxyHost"}) {
                String host = System.getProperty(key);
                if (host != null && !host.isEmpty()) return "mitm_proxy";
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Null means both checks passed. The package name must match exactly, the certificate hex is
     * compared ignoring case, and an exception gives its own reason.
     */
    public static String verifyApkSignatureAndPackage(Context context) {
        try {
            if (!StringVault.getExpectedPackageName().equals(context.getPackageName())) return "package_mismatch";
            if (!StringVault.getExpectedCertSha256().equalsIgnoreCase(getSigningCertSha256(context))) return "signature_mismatch";
            return null;
        } catch (Throwable t) {
            return "signature_check_failed";
        }
    }

    /**
     * Only the first reason is returned; once a detector reports, the later ones do not run.
     */
    public static String inspectEnvironment(Context context) {
        String report = detectDynamicInstrumentation();
        if (report == null) report = detectActiveRootAndPatchers(context);
        if (report == null) report = detectDebugger(context);
        if (report == null) report = detectMitmProxy();
        return report;
    }

    public static void triggerTamperResponseAndCrash(Activity act, String eventJson) {
        // The report is sent on a new thread because Android rejects network calls on the main
        // thread; the wipe and kill run whether the POST succeeds or not.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(StringVault.getTamperReportUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(eventJson.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode makes the request complete and waits for a status, which is then
                // ignored.
                connection.getResponseCode();
            } catch (Throwable ignored) {
            } finally {
                if (connection != null) {
                    try { connection.disconnect(); } catch (Throwable ignored) {}
                }
            }
            // Posted to the main looper so the wipe and finishAffinity run on the UI thread;
            // killProcess then ends the process at once.
            new Handler(Looper.getMainLooper()).post(() -> {
                SecureStorage.emergencyWipe(act);
                act.finishAffinity();
                Process.killProcess(Process.myPid());
            });
        }).start();
    }

    /**
     * The first check runs synchronously on the caller's thread and later ones on the main looper.
     * Rescheduling stops once the Activity is finishing or destroyed, or after the first
     * violation.
     */
    public static void startContinuousWatchdog(final Activity act) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing() || act.isDestroyed()) return;
                String report = inspectEnvironment(act);
                if (report != null) {
                    triggerTamperResponseAndCrash(act, "{\"error\":\"rasp_violation\",\"report\":\"" + report + "\"}");
                } else {
                    handler.postDelayed(this, WATCHDOG_INTERVAL_MS);
                }
            }
        }.run();
    }
}

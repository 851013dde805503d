package com.norriza.app.security;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityGuard {
    private SecurityGuard() {}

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
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String detectDynamicInstrumentation() {
        return null;
    }

    public static String detectActiveRootAndPatchers(Context context) {
        return null;
    }

    public static String detectDebugger(Context context) {
        return null;
    }

    public static String detectMitmProxy() {
        return null;
    }

    public static String verifyApkSignatureAndPackage(Context context) {
        return null;
    }

    public static String inspectEnvironment(Context context) {
        return null;
    }

    public static void triggerTamperResponseAndCrash(Activity act, String eventJson) { }

    public static void startContinuousWatchdog(final Activity act) {
    }
}

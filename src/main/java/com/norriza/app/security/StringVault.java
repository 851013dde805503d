/*
 * Holds each configured string as an int array and rebuilds it as UTF-8 on every getter call by
 * XORing with MASK; no getter caches its result. The getters supply the base URL and header names
 * to MatlobaApiClient, and the report URL, expected package, certificate digest and attest secret
 * to SecurityGuard.
 */
package com.norriza.app.security;

import java.nio.charset.StandardCharsets;

public final class StringVault {
    private StringVault() {}

    private static final int[] MASK = new int[0];
    private static final int[] BASE_URL = new int[0];
    private static final int[] TAMPER_REPORT_URL = new int[0];
    private static final int[] EXPECTED_PKG = new int[0];
    private static final int[] EXPECTED_CERT_SHA256 = new int[0];
    private static final int[] ALLOWED_HOST = new int[0];
    private static final int[] ATTEST_KEY = new int[0];
    private static final int[] HEADER_PLATFORM = new int[0];
    private static final int[] HEADER_INTEGRITY = new int[0];
    private static final int[] HEADER_TS = new int[0];

    /**
     * Element i is XORed with MASK[i % MASK.length], so the mask repeats: with three mask entries,
     * index 4 uses MASK[1]. Only the low 8 bits of each element are kept, so every element yields
     * one byte and a multi-byte UTF-8 character spans several elements.
     */
    private static String decode(int[] encoded) {
        byte[] out = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int keyByte = MASK[i % MASK.length];
            int originalByte = encoded[i] ^ keyByte;
            out[i] = (byte) (originalByte & 0xff);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    public static String getBaseUrl() {
        return decode(BASE_URL);
    }

    public static String getTamperReportUrl() {
        return decode(TAMPER_REPORT_URL);
    }

    public static String getExpectedPackageName() {
        return decode(EXPECTED_PKG);
    }

    public static String getExpectedCertSha256() {
        return decode(EXPECTED_CERT_SHA256);
    }

    public static String getAllowedHost() {
        return decode(ALLOWED_HOST);
    }

    public static String getAttestKey() {
        return decode(ATTEST_KEY);
    }

    public static String getHeaderPlatform() {
        return decode(HEADER_PLATFORM);
    }

    public static String getHeaderIntegrity() {
        return decode(HEADER_INTEGRITY);
    }

    public static String getHeaderTimestamp() {
        return decode(HEADER_TS);
    }
}

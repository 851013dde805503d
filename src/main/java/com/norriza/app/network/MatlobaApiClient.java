/*
 * Sends JSON HTTP requests to a base URL taken from StringVault and wraps every outcome in an
 * ApiResponse, while storing the country code and bearer token through SecureStorage. Each request
 * first runs SecurityGuard.inspectEnvironment and only opens a connection when no report comes
 * back; it then adds a time-based HMAC header from SecurityGuard.computeAttestationToken, the
 * stored country and, if present, the token. Errors of any kind return as an ApiResponse instead
 * of an exception, so callers branch on statusCode and ok.
 */
package com.norriza.app.network;

import android.content.Context;

import com.norriza.app.security.SecureStorage;
import com.norriza.app.security.SecurityGuard;
import com.norriza.app.security.StringVault;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class MatlobaApiClient {
    private MatlobaApiClient() {}

    /**
     * Only the three accepted codes pass; a missing, undecryptable or other stored value yields an
     * empty string, which request still sends as an empty X-Country-Code header.
     */
    public static String getActiveCountry(Context context) {
        String secureCountry = SecureStorage.getDecrypted(context, "country_code");
        if (secureCountry != null && 
            ("SA".equals(secureCountry) || "AE".equals(secureCountry) || "EG".equals(secureCountry))) {
            return secureCountry;
        }
        return "";
    }

    /**
     * Anything other than the three codes, including null, returns false and leaves storage
     * untouched; true means SecureStorage encrypted the value and queued the write.
     */
    public static boolean setActiveCountry(Context context, String country) {
        if ("SA".equals(country) || "AE".equals(country) || "EG".equals(country)) {
            return SecureStorage.putEncrypted(context, "country_code", country);
        }
        return false;
    }

    /**
     * Null when nothing is stored or decryption fails; request treats null, empty and
     * whitespace-only tokens alike and omits the Authorization header.
     */
    public static String getAuthToken(Context context) {
        return SecureStorage.getDecrypted(context, "jwt_token");
    }

    /**
     * A null or empty token overwrites the entry with an encrypted empty string instead of
     * removing it, so later reads return "" and no Authorization header is sent.
     */
    public static boolean setAuthToken(Context context, String token) {
        if (token != null && !token.isEmpty()) {
            return SecureStorage.putEncrypted(context, "jwt_token", token);
        } else {
            return SecureStorage.putEncrypted(context, "jwt_token", "");
        }
    }

    public static final class ApiResponse {
        public final int statusCode;
        public final String body;
        public final boolean ok;

        public ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
            // Only 2xx counts as ok; a 3xx status still has its body read from the input stream by
            // request, but ok stays false.
            this.ok = statusCode >= 200 && statusCode < 300;
        }
    }

    public static ApiResponse get(Context context, String endpointPath) {
        return request(context, "GET", endpointPath, null);
    }

    public static ApiResponse post(Context context, String endpointPath, String jsonBody) {
        return request(context, "POST", endpointPath, jsonBody);
    }

    public static ApiResponse put(Context context, String endpointPath, String jsonBody) {
        return request(context, "PUT", endpointPath, jsonBody);
    }

    public static ApiResponse delete(Context context, String endpointPath) {
        return request(context, "DELETE", endpointPath, null);
    }

    public static ApiResponse request(Context context, String method, String endpointPath, String body) {
        HttpURLConnection connection = null;
        try {
            // 1. فحص البيئة قبل الاتصال
            String tamperReport = SecurityGuard.inspectEnvironment(context);
            // A local 403 is returned before any URL is built or network traffic occurs, so the
            // server never sees a request from a flagged environment.
            if (tamperReport != null) {
                return new ApiResponse(403, "{\"error\":\"rasp_violation\"}");
            }

            String baseUrl = StringVault.getBaseUrl();
            String fullUrlStr = baseUrl + (endpointPath.startsWith("/") ? endpointPath : "/" + endpointPath);
            URL url = new URL(fullUrlStr);

            // 2. بناء رؤوس الأمان الديناميكية (Dynamic Obfuscated Headers + HMAC Token)
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The HMAC covers the path as the caller passed it, before the slash is added, so
            // "users" and "/users" sign differently while reaching the same URL.
            String hmacToken = SecurityGuard.computeAttestationToken(context, endpointPath, timestamp);
            // تركيب الرأس الأمني: timestamp:hmacToken
            String dynamicIntegrity = timestamp + ":" + hmacToken;
            String activeCountry = getActiveCountry(context);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Expiry of either 12-second timeout throws and ends in the status-0 response.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Country-Code", activeCountry);
            connection.setRequestProperty(StringVault.getHeaderPlatform(), "android-hardened-v2");
            connection.setRequestProperty(StringVault.getHeaderIntegrity(), dynamicIntegrity);
            connection.setRequestProperty(StringVault.getHeaderTimestamp(), timestamp);

            String jwt = getAuthToken(context);
            if (jwt != null && !jwt.trim().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + jwt.trim());
            }

            // GET and DELETE never send a body, and POST or PUT with a null body are sent without
            // one.
            if (body != null && ("POST".equals(method) || "PUT".equals(method))) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                    os.flush();
                }
            }

            int responseCode = connection.getResponseCode();
            // 2xx and 3xx are read from the input stream and other codes from the error stream,
            // which can be null when the server sends no body, leaving the body empty.
            InputStream is = (responseCode >= 200 && responseCode < 400) ?
                    connection.getInputStream() : connection.getErrorStream();

            StringBuilder responseText = new StringBuilder();
            if (is != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so a multi-line response is joined with
                        // no newlines.
                        responseText.append(line);
                    }
                }
            }
            return new ApiResponse(responseCode, responseText.toString());
        } catch (Throwable t) {
            // Every Throwable, from a malformed URL to a timeout, becomes status 0 with a fixed
            // Arabic JSON message asking the user to check the internet connection.
            return new ApiResponse(0, "{\"error\":\"تعذر الاتصال بالخادم، يرجى التحقق من اتصال الإنترنت\"}");
        } finally {
            if (connection != null) {
                try { connection.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }
}

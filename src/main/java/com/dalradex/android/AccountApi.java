/*
 * Holds the signed-in session for the account API and performs every HTTPS call against ORIGIN.
 * The session cookie is kept in a SecureStore and restored at startup, and the CSRF token is kept
 * only in memory, fetched by restore and login and sent with every non-GET call. All methods
 * synchronize on the instance, so calls run one at a time. Errors arrive as Failure, whose
 * revoked() decides when the stored session is discarded.
 */
package com.dalradex.android;

import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AccountApi {
    static final String ORIGIN = "https://brightdock.example";
    private final SecureStore store;
    final String installation;
    /**
     * cookie is updated only from a qualifying Set-Cookie header in request, and an empty cookie
     * means no session is held.
     */
    private String cookie = "", csrf = "";

    AccountApi(SecureStore store, String installation) {
        this.store = store;
        this.installation = installation;
    }

    /**
     * Returns false when nothing is stored, the stored cookie is malformed or the server has
     * revoked it. Other failures, such as network errors, are rethrown and the stored cookie is
     * kept for a later try.
     */
    synchronized boolean restore() throws Exception {
        String raw = store.load();
        if (raw == null) return false;
        cookie = new JSONObject(raw).optString("cookie");
        if (!cookie.matches("[A-Za-z0-9_-]{43}")) {
            forget();
            return false;
        }
        try {
            // A GET sends no CSRF header, so the session check works before the token is known.
            csrf = request("GET", "auth/session", null).getString("csrf");
            return true;
        } catch (Failure e) {
            // Only drop the stored session once the server has revoked it.
            if (e.revoked()) forget();
            else throw e;
            return false;
        }
    }

    synchronized void login(String email, String password) throws Exception {
        // Clearing first means the login call carries no stale cookie and the new one can come
        // only from the response.
        forget();
        csrf = request("POST", "auth/login", new JSONObject()
                .put("email", email.trim()).put("password", password)
                .put("installation_id", installation)).getString("csrf");
        // A login that returns a CSRF token but no acceptable session cookie is treated as a
        // malformed response.
        if (cookie.isEmpty()) throw new Failure("invalid_response", 0);
        // Only the cookie is persisted; the CSRF token is fetched again by restore.
        store.save(new JSONObject().put("cookie", cookie).toString());
    }

    synchronized void logout() throws Exception {
        try {
            if (!cookie.isEmpty()) request("POST", "auth/logout", new JSONObject());
        } catch (Failure e) {
            // A revoked session counts as already logged out.
            if (!e.revoked()) throw e;
        }
        // forget runs only after a successful or already-revoked logout. Any other failure
        // propagates first and leaves the stored session in place.
        forget();
    }

    synchronized void forget() {
        cookie = ""; csrf = ""; store.clear();
    }

    synchronized void heartbeat() throws Exception {
        try {
            // The device name uses at most the first 45 characters of Build.MODEL.
            request("POST", "me/devices/heartbeat", new JSONObject()
                    .put("installation_id", installation)
                    .put("name", "Android · " + Build.MODEL.substring(0, Math.min(45, Build.MODEL.length())))
                    .put("client", "dalradex-android")
            );
        } catch (Failure e) {
            // A 400 invalid_request from this endpoint is reported as platform_not_enabled; other
            // failures pass through unchanged.
            if (e.status == 400 && e.code.equals("invalid_request")) throw new Failure(
                    "platform_not_enabled", 400);
            throw e;
        }
    }

    synchronized JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Only letters, digits, slashes, underscores and hyphens pass, so a path cannot carry a
        // query string, dots or other characters. Status 0 marks failures found locally.
        if (!path.matches("[a-zA-Z0-9/_-]+")) throw new Failure("invalid_request", 0);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                ORIGIN + "/api/v1/" + path).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, and any 3xx answer becomes redirect_blocked below, so the
        // session cookie is never sent to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "DalraDex-Android/0.1.0");
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Connection", "close");
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", "dalradex_session=" + cookie);
        try {
            // A 20-second cap on the whole exchange, checked only while the response body is read,
            // on top of the per-connect and per-read timeouts.
            long deadline = SystemClock.elapsedRealtime() + 20000;
            if (!method.equals("GET")) {
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // A null body is sent as an empty JSON object; the bytes are overwritten once
                // written.
                byte[] payload = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try {
                    try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
                } finally {
                    Arrays.fill(payload, (byte) 0);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new Failure("redirect_blocked", status);
            }
            // A declared length over 2 MiB is rejected up front. An unknown length reports -1 and
            // relies on the limit inside the read loop.
            if (connection.getContentLengthLong() > 2 * 1024 * 1024)
                throw new Failure("invalid_response", status);
            JSONObject data = new JSONObject();
            // For error statuses the body comes from the error stream, which can be null, leaving
            // data as an empty object.
            try (InputStream source = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (source != null) {
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        if (response.size() + read > 2 * 1024 * 1024
                                || SystemClock.elapsedRealtime() > deadline) {
                            throw new Failure("invalid_response", 0);
                        }
                        response.write(buffer, 0, read);
                    }
                    try { data = new JSONObject(response.toString(StandardCharsets.UTF_8.name())); }
                    catch (JSONException e) {
                        // An unparseable success body is an error, but an unparseable error body
                        // just falls back to the generic code.
                        if (status < 400) throw new Failure("invalid_response", status);
                        data = new JSONObject();
                    }
                }
            }
            if (status >= 400) {
                JSONObject error = data.optJSONObject("error");
                String code = error == null ? "request_failed" : error.optString("code", "request_failed");
                // The server's error code is used only if it is 1 to 64 lowercase letters or
                // underscores. For example, 403 with {"error":{"code":"account_suspended"}}
                // becomes Failure("account_suspended", 403).
                throw new Failure(code.matches("[a-z_]{1,64}") ? code : "request_failed", status);
            }
            // Cookies are read only from successful responses, since error statuses have already
            // thrown.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String value : header.getValue()) {
                    for (HttpCookie parsed : HttpCookie.parse(value)) {
                        // Only a Secure dalradex_session cookie with a 43-character URL-safe base64
                        // value replaces the current one; others are ignored.
                        if (parsed.getName().equals("dalradex_session") && parsed.getSecure()
                                && parsed.getValue().matches("[A-Za-z0-9_-]{43}")) cookie = parsed.getValue();
                    }
                }
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * code is the server's or a local error name, and status is the HTTP status, or 0 when the
     * failure was detected before or while reading.
     */
    static final class Failure extends Exception {
        final String code;
        final int status;

        Failure(String code, int status) {
            super(code);
            this.code = code;
            this.status = status;
        }

        /**
         * A 401, a suspended account or a device mismatch means the server no longer accepts this
         * session, so callers drop it rather than retry.
         */
        boolean revoked() {
            return status == 401 || code.equals("account_suspended") || code.equals("device_session_mismatch");
        }
    }
}

/*
 * Holds the state that every screen and the VPN service share: the account API with its stored
 * session, the signed-in account, the busy flag that keeps account calls one at a time, the last
 * error code and the VPN state. Calls to the account service run on the single worker thread, and
 * notifyUi redraws the shown activity on the main thread afterwards.
 */
package com.dalradex.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DalraDexApp extends Application {
    interface Job { void run() throws Exception; }

    SharedPreferences preferences;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    AccountApi api;
    Updates updates;
    /** The answer of GET me, or null while signed out. */
    volatile JSONObject account;
    volatile boolean busy;
    /** "" or an error code for Texts.error; state is the VPN state for Texts.state. */
    volatile String error = "", state = "idle";
    /** The activity in front, the one notifyUi redraws. */
    MainActivity shown;

    @Override public void onCreate() {
        super.onCreate();
        // Texts reads the same file, so the language choice applies to every lookup.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String installation = preferences.getString("installation_id", "");
        if (installation.isEmpty()) preferences.edit().putString("installation_id", installation = UUID.randomUUID().toString()).apply();
        api = new AccountApi(new SecureStore(this), installation);
        updates = new Updates(this);
        background(() -> { if (api.restore()) account = api.request("GET", "me", null); });
    }

    void notifyUi() { main.post(() -> { if (shown != null) shown.render(); }); }

    /** Runs an account call on the worker with busy set, and turns its failure into error. */
    void background(Job job) {
        busy = true; error = ""; notifyUi();
        worker.execute(() -> {
            try { job.run(); } catch (Exception failure) { handle(failure); }
            finally { busy = false; notifyUi(); }
        });
    }

    void refresh() { background(() -> account = api.request("GET", "me", null)); }

    void handle(Exception failure) {
        if (failure instanceof AccountApi.Failure) {
            error = ((AccountApi.Failure) failure).code;
            // The server no longer takes this session: forget it and show the sign-in form.
            if (((AccountApi.Failure) failure).revoked()) { api.forget(); account = null; }
        } else if (failure instanceof IOException) error = "network_unavailable";
        else if (failure instanceof GeneralSecurityException) error = "storage_unavailable";
        else error = "request_failed";
        notifyUi();
    }
}

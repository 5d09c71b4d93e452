/*
 * Finds a newer build in a JSON update feed, downloads the matching APK into private storage,
 * verifies it and hands it to the system installer through the provider's content URI. check runs
 * parse on the single worker thread and stores the normalized record in available. download
 * streams to update.part, verifies it, renames it to update.apk and sets verified, and install
 * verifies it again before launching. present and poll show dialogs on the main thread, busy keeps
 * the three background jobs from overlapping, and changed publishes status keys to the UI.
 */
package com.dalradex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Updates {
    static final String FEED = "https://updates.example/downloads/android/update.json";
    /**
     * Supplies the raw feed; check always reads through the source field, which defaults to fetch.
     */
    interface Source { JSONObject get() throws Exception; }
    final DalraDexApp app;
    Source source = Updates::fetch;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written on the worker and read on the main thread, hence volatile; available holds only the
     * fields parse copied out.
     */
    volatile JSONObject available;
    /**
     * True only after verify passed for update.apk against the current available record.
     */
    volatile boolean verified;
    volatile boolean busy;
    volatile String status = "update_check";
    /**
     * Millisecond timestamps that drive the six-hour check throttle and the 60-second gap between
     * automatic download attempts.
     */
    private long lastCheck, lastAttempt;
    /**
     * Version names already prompted as available and as ready; starting empty lets each new
     * version prompt once in each state.
     */
    private String prompted = "", readyPrompted = "";
    Updates(DalraDexApp app) { this.app = app; }
    /**
     * Returns null when the feed's version_code is not above installed. The version must look like
     * "1.2.3" or "1.2.3-preview.4", and min_sdk must lie between 26 and the device SDK, otherwise
     * it throws.
     */
    static JSONObject parse(JSONObject root, String abi, long installed) throws Exception {
        int code = root.getInt("version_code");
        String version = root.getString("version");
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-preview\\.[0-9]+)?") || code < 1 ||
                root.getInt("min_sdk") < 26 || root.getInt("min_sdk") > Build.VERSION.SDK_INT) throw new IOException("invalid update");
        if (code <= installed) return null;
        // A feed without an entry for this ABI throws JSONException, which check reports as a
        // failed check.
        JSONObject variant = root.getJSONObject("packages").getJSONObject(abi);
        // For version 1.2.3 and ABI arm64-v8a, the url must be exactly
        // .../android/1.2.3/DalraDex-Android-1.2.3-arm64-v8a.apk.
        String expectedUrl = "https://updates.example/downloads/android/" + version + "/DalraDex-Android-" +
                version + "-" + abi + ".apk";
        long bytes = variant.getLong("bytes");
        if (!expectedUrl.equals(variant.getString("url")) ||
                !variant.getString("sha256").matches("[0-9a-f]{64}") ||
                bytes < 1 || bytes > 256L * 1024L * 1024L) throw new IOException("invalid update");
        return new JSONObject().put("version", version).put("version_code", code).put("url", expectedUrl)
                .put("sha256", variant.getString("sha256")).put("bytes", bytes);
    }
    /**
     * Long.MAX_VALUE on lookup failure makes parse treat every feed version as not newer.
     */
    long installed() { try { return version(app.getPackageManager().getPackageInfo(app.getPackageName(), 0)); }
        catch (Exception e) { return Long.MAX_VALUE; } }
    static long version(PackageInfo info) {
        // API 28 and above use the long version code; older releases only have the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }
    @SuppressWarnings("deprecation") static JSONObject fetch() throws Exception {
        HttpsURLConnection connection = connection(new URL(FEED), null);
        try {
            // Redirects are disabled in connection(), so any 3xx response fails here instead of
            // being followed.
            if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) throw new IOException("feed unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The 65,536-byte limit is checked before writing, so an oversized feed is
                    // never fully buffered.
                    if (out.size() + read > 65_536) throw new IOException("feed too large");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    static String hex(byte[] bytes) { StringBuilder out = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, and the lowercase output
        // matches the [0-9a-f]{64} pattern parse enforces.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString(); }
    // Automatic downloads only run over validated Wi-Fi that is neither cellular nor VPN.
    static boolean automaticNetwork(boolean wifi, boolean cellular, boolean vpn, boolean validated) {
        return wifi && !cellular && !vpn && validated;
    }
    static boolean isWifi(NetworkCapabilities capabilities) {
        // Null capabilities, as when there is no active network, count as not Wi-Fi.
        return capabilities != null && automaticNetwork(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }
    static HttpsURLConnection connection(URL url, Network network) throws Exception {
        // A null network uses default routing; otherwise the socket is bound to the given network.
        // Both skip any proxy.
        HttpsURLConnection connection = (HttpsURLConnection) (network == null ? url.openConnection(Proxy.NO_PROXY) :
                network.openConnection(url, Proxy.NO_PROXY));
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000); connection.setUseCaches(false);
        return connection;
    }
    /**
     * Returns the active network only when it passes automaticNetwork; null means unsuitable for
     * automatic downloads.
     */
    Network wifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        return isWifi(manager.getNetworkCapabilities(network)) ? network : null;
    }
    /**
     * Automatic Wi-Fi downloads are on unless the preference was explicitly set false.
     */
    boolean wifiEnabled() { return app.preferences.getBoolean("update_wifi", true); }
    File file() { return new File(app.getFilesDir(), "update.apk"); }
    /**
     * The UI is notified only when the status key actually changes.
     */
    void changed(String key) { if (!status.equals(key)) { status = key; app.notifyUi(); } }
    /**
     * Manual checks skip the six-hour (21,600,000 ms) throttle, while automatic calls inside it
     * only poll. busy is set before queuing, so overlapping calls return at once.
     */
    void check(Activity activity, boolean manual) {
        if (busy) return;
        if (!manual && System.currentTimeMillis() - lastCheck < 6L * 60L * 60L * 1000L) {
            poll(activity); return;
        }
        busy = true; changed("update_checking");
        worker.execute(() -> {
            try {
                String abi = null;
                // Takes the first of the two supported ABIs in the device's preference order; a
                // device listing x86_64 before arm64-v8a gets x86_64.
                for (String supported : Build.SUPPORTED_ABIS)
                    if (supported.equals("arm64-v8a") || supported.equals("x86_64")) { abi = supported; break; }
                if (abi == null) throw new IOException("unsupported ABI");
                JSONObject next = parse(source.get(), abi, installed());
                // Recorded only after parsing succeeds, so a failed check does not start a new
                // six-hour wait.
                lastCheck = System.currentTimeMillis();
                // Nothing newer: clear state and remove any leftover APK.
                if (next == null) { available = null; verified = false; file().delete(); changed("update_current");
                    if (manual) message(activity, "update_current"); return; }
                available = next; verified = false;
                // An APK kept from an earlier run is reused if it verifies against the new record;
                // otherwise it is deleted so it will be downloaded again.
                if (file().exists()) {
                    try { verify(file(), next); verified = true; } catch (Exception invalid) { file().delete(); }
                }
                changed(verified ? "update_ready" : "update_available");
                // Dialogs must be shown on the main thread, and a manual check forces the prompt
                // past the per-version memory.
                app.main.post(() -> { if (alive(activity)) present(activity, manual); });
            } catch (Exception failure) { changed("update_failed");
                // Allow the next automatic check one minute from now.
                lastCheck = System.currentTimeMillis() - 21_540_000L;
                if (manual) message(activity, "update_failed");
            } finally { busy = false; app.notifyUi(); }
        });
    }
    private boolean alive(Activity activity) {
        // Also requires window focus, so dialogs are skipped while another window covers the
        // activity.
        return !activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus();
    }
    private void message(Activity activity, String key) {
        app.main.post(() -> { if (alive(activity))
            new AlertDialog.Builder(activity).setMessage(Texts.get(activity, key))
                .setPositiveButton(Texts.get(activity, "close"), null).show(); });
    }
    /**
     * Without force, each version prompts once as available and once more when ready. ready is
     * captured so the button keeps the action matching the state at show time.
     */
    void present(Activity activity, boolean force) {
        if (available == null || !alive(activity)) return;
        String versionName = available.optString("version");
        if (!force && (verified ? versionName.equals(readyPrompted) : versionName.equals(prompted))) return;
        if (verified) readyPrompted = versionName; else prompted = versionName; boolean ready = verified;
        new AlertDialog.Builder(activity).setTitle(Texts.get(activity, ready ? "update_ready" : "update_available")
                + " · " + versionName)
                .setMessage(Texts.get(activity, "update_consent"))
                .setNegativeButton(Texts.get(activity, "close"), null)
                .setPositiveButton(Texts.get(activity, ready ? "update_install" : "update_download"),
                        (dialog, which) -> { if (ready) install(activity); else manualDownload(activity); }).show();
    }
    /**
     * Downloads at once over qualifying Wi-Fi; otherwise it warns first and downloads on
     * confirmation, using default routing since automatic is false.
     */
    void manualDownload(Activity activity) {
        if (wifi() != null) { download(activity, false); return; }
        new AlertDialog.Builder(activity).setMessage(Texts.get(activity, "update_mobile"))
            .setNegativeButton(Texts.get(activity, "close"), null)
            .setPositiveButton(Texts.get(activity, "update_download"),
                    (dialog, which) -> download(activity, false)).show();
    }
    void poll(Activity activity) {
        // Shows any pending prompt, then starts an automatic download if it is allowed, on Wi-Fi
        // and more than 60 s since the last attempt.
        if (busy || available == null) return; present(activity, false);
        if (!verified && wifiEnabled() && wifi() != null &&
                System.currentTimeMillis() - lastAttempt > 60_000L) download(activity, true);
    }
    void download(Activity activity, boolean automatic) {
        if (busy || available == null || verified) return;
        Network network = automatic ? wifi() : null;
        if (automatic && (network == null || !wifiEnabled())) return;
        // The record is snapshotted so a later check replacing available cannot change what this
        // download is checked against.
        JSONObject target = available; busy = true; lastAttempt = System.currentTimeMillis();
        changed("update_downloading");
        worker.execute(() -> {
            // Data goes to update.part so update.apk appears only after verification; finally
            // deletes the part file in every outcome.
            File temporary = new File(app.getFilesDir(), "update.part");
            HttpsURLConnection connection = null;
            try {
                connection = connection(new URL(target.getString("url")), network);
                if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) throw new IOException("download unavailable");
                long expected = target.getLong("bytes");
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[64 * 1024]; long total = 0; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked on every chunk, so an automatic download stops if the preference
                        // is turned off or the active network changes.
                        if (automatic && (!wifiEnabled() || !network.equals(wifi())))
                            throw new IOException("Wi-Fi lost");
                        // Oversize data aborts mid-stream; a short file is caught by the size
                        // check in verify.
                        total += read; if (total > expected) throw new IOException("oversize download");
                        output.write(buffer, 0, read);
                    }
                    // Flushed to disk before hashing and renaming.
                    output.getFD().sync();
                }
                verify(temporary, target);
                // The old file is removed first because File.renameTo may fail when the target
                // exists.
                if (file().exists() && !file().delete()) throw new IOException("existing file");
                if (!temporary.renameTo(file())) throw new IOException("rename failed");
                verified = true; changed("update_ready"); app.main.post(() -> present(activity, false));
            } catch (Exception failure) {
                // Automatic failures stay silent and show update_waiting, so poll can retry after
                // 60 s.
                changed(automatic ? "update_waiting" : "update_failed");
                if (!automatic) message(activity, "update_failed");
            }
            finally { if (connection != null) connection.disconnect(); temporary.delete(); busy = false; app.notifyUi(); }
        });
    }
    /**
     * Throws unless the APK matches the record's size and SHA-256, has this app's package name, a
     * version code equal to the record's and above the installed one, the recorded version name,
     * and the same single signer as the installed app.
     */
    void verify(File apk, JSONObject expected) throws Exception {
        if (apk.length() != expected.getLong("bytes")) throw new IOException("size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(expected.getString("sha256"))) throw new IOException("checksum mismatch");
        PackageManager manager = app.getPackageManager();
        int signingFlag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlag);
        PackageInfo current = manager.getPackageInfo(app.getPackageName(), signingFlag);
        if (downloaded == null || !app.getPackageName().equals(downloaded.packageName) ||
                version(downloaded) != expected.getLong("version_code") ||
                version(downloaded) <= version(current) || !expected.getString("version").equals(downloaded.versionName)) {
            throw new IOException("package mismatch");
        }
        @SuppressWarnings("deprecation")
        Signature[] currentSigners = Build.VERSION.SDK_INT >= 28 ? current.signingInfo.getApkContentsSigners() : current.signatures;
        @SuppressWarnings("deprecation")
        Signature[] downloadedSigners = Build.VERSION.SDK_INT >= 28 ? downloaded.signingInfo.getApkContentsSigners() : downloaded.signatures;
        // Exactly one signer is required on each side, so APKs with several signers are rejected
        // even if one matches.
        if (currentSigners.length != 1 || downloadedSigners.length != 1 ||
                !Arrays.equals(currentSigners[0].toByteArray(), downloadedSigners[0].toByteArray()))
            throw new IOException("signer mismatch");
    }
    void install(Activity activity) {
        if (busy || !verified) return;
        // Installing is allowed only in the idle or error app state; otherwise the user is told to
        // disconnect first.
        if (!app.state.equals("idle") && !app.state.equals("error")) { message(activity, "update_disconnect"); return; }
        // Without install permission the user is sent to the system setting and has to tap install
        // again afterwards.
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setMessage(Texts.get(activity, "update_permission"))
                .setNegativeButton(Texts.get(activity, "close"), null)
                .setPositiveButton(Texts.get(activity, "continue"), (dialog, which) -> {
                    try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.getPackageName()))); }
                    catch (Exception failure) { message(activity, "update_failed"); }
                }).show();
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                // Verified again because the file may have changed since download; failure clears
                // verified and deletes the file.
                verify(file(), available);
                // The state is checked again on the main thread because it may have changed during
                // verification.
                app.main.post(() -> { if (alive(activity) && (app.state.equals("idle") || app.state.equals("error"))) try {
                    // This string must exactly match the one UpdateFileProvider.file accepts, and
                    // the read grant lets the installer open it.
                    Uri uri = Uri.parse("content://" + app.getPackageName() + ".updates/update.apk");
                    activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                            "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Exception failure) { message(activity, "update_failed"); } });
            }
            catch (Exception failure) { verified = false; file().delete(); changed("update_failed");
                message(activity, "update_failed");
            }
            finally { busy = false; app.notifyUi(); }
        });
    }
}

/*
 * Checks the in-app updater end to end under Robolectric. The tests cover checking the feed, the
 * mobile-data warning before a download, and automatic download on validated Wi-Fi unless the
 * setting is off. They also cover the install-permission detour, refusal and deletion of a
 * tampered APK, and the read-only content provider that hands the APK to the installer. The
 * download helper leaves a finished download that the install tests build on. Updates.parse is
 * also tested directly against broken copies of the fetched feed.
 */
package com.dalradex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The only URI the app's provider serves; the installer intent must point here rather than at
     * the file path.
     */
    static final Uri APK = Uri.parse("content://com.dalradex.android.updates/update.apk");

    /** From the settings tab: check, then download over mobile data after the warning. */
    static MainActivity download() throws Exception {
        // Host.start has already dismissed the update prompt from the launch check, so the
        // settings tab is reached with no dialog in front.
        MainActivity activity = Host.start();
        assertTrue(Host.click(activity, "Settings"));
        assertTrue(Host.click(activity, "Check for updates"));
        Host.settle();
        assertTrue(Host.screen(activity), Host.screen(activity).contains("Update available · 0.2.0"));
        assertTrue(Host.click(activity, "Download update"));
        // The first tap only warns, because Robolectric's network is not validated Wi-Fi by
        // default; the second tap accepts the warning and downloads anyway.
        assertTrue(Host.screen(activity).contains("No usable Wi-Fi connection."));
        assertTrue(Host.click(activity, "Download update"));
        // The download runs on the updates worker, and settle waits for it before the caller reads
        // the file.
        Host.settle();
        return activity;
    }

    @Test public void aVerifiedUpdateGoesToTheInstaller() throws Exception {
        MainActivity activity = download();
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("Ready to install\nCheck for updates") && screen.contains("Ready to install · 0.2.0"));
        // Without the install permission Android's setting opens first.
        assertTrue(Host.click(activity, "Install update"));
        assertTrue(Host.screen(activity).contains("Allow DalraDex to install apps"));
        assertTrue(Host.click(activity, "Continue"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is granted as if the user came back from the settings page, and install
        // is called again directly instead of through a second tap.
        activity.app.updates.install(activity);
        Host.settle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(APK, installer.getData());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider must return exactly the downloaded bytes; column 0 of the query is the
        // display name and column 1 is the size in bytes.
        try (InputStream read = activity.getContentResolver().openInputStream(APK); Cursor query = activity.getContentResolver().query(APK, null, null, null, null)) {
            assertArrayEquals(Files.readAllBytes(activity.app.updates.file().toPath()), read.readAllBytes());
            assertTrue(query.moveToFirst());
            assertEquals("DalraDex-update.apk " + activity.app.updates.file().length(), query.getString(0) + " " + query.getLong(1));
        }
    }

    @Test public void onWifiTheUpdateDownloadsByItselfUnlessTurnedOff() throws Exception {
        MainActivity activity = Host.start();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // These steps make the active network validated Wi-Fi, the only case in which the download
        // may start by itself.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        assertTrue(Host.click(activity, "Settings"));
        assertTrue(Host.click(activity, "Auto-download on Wi-Fi only"));
        assertFalse(activity.app.preferences.getBoolean("update_wifi", true));
        // What onResume runs: inside six hours of the last check it only polls.
        activity.app.updates.check(activity, false);
        Host.settle();
        assertEquals("update_available", activity.app.updates.status);
        // The return value is not checked, since there may be no dialog left to close.
        Host.click(activity, "Close");
        assertTrue(Host.click(activity, "Auto-download on Wi-Fi only"));
        // With the setting back on and the network still on Wi-Fi, the same check now downloads
        // without any tap.
        activity.app.updates.check(activity, false);
        Host.settle();
        assertTrue(Host.screen(activity), Host.screen(activity).contains("Ready to install · 0.2.0"));
    }

    @Test public void aChangedApkIsRefusedAndDeleted() throws Exception {
        MainActivity activity = download();
        byte[] apk = Files.readAllBytes(activity.app.updates.file().toPath());
        // XOR with 1 flips the lowest bit of the middle byte, so 0x41 would become 0x40. The file
        // keeps its size but its content no longer matches what was downloaded.
        apk[apk.length / 2] ^= 1;
        Files.write(activity.app.updates.file().toPath(), apk);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.app.updates.install(activity);
        Host.settle();
        assertTrue(Host.screen(activity).contains("Update failed. Please retry.\nCheck for updates"));
        assertFalse(activity.app.updates.file().exists());
    }

    @Test public void aFeedThatIsNotNewerIsCurrent() throws Exception {
        MainActivity activity = Host.start();
        JSONObject feed = Updates.fetch();
        // The feed is fetched once and then served again on every check with version_code forced
        // to 1, which is not newer than this build.
        activity.app.updates.source = () -> feed.put("version_code", 1);
        assertTrue(Host.click(activity, "Settings"));
        assertTrue(Host.click(activity, "Check for updates"));
        Host.settle();
        assertTrue(Host.screen(activity).contains("Up to date\nCheck for updates"));
    }

    @Test public void parseKeepsOnlyAWellFormedNewerBuild() throws Exception {
        JSONObject feed = Updates.fetch();
        // The third argument is the installed version code: a feed code of 2 wins over 1 but not
        // over an equal 2, which gives null.
        assertEquals(2, Updates.parse(feed, "x86_64", 1).getInt("version_code"));
        assertNull(Updates.parse(feed, "x86_64", 2));
        for (String[] broken : new String[][]{{"version", "0.2"}, {"min_sdk", "99"}, {"min_sdk", "25"}}) {
            // Copying through toString leaves the fetched feed untouched for the next case; the
            // key is passed as the assertion message, so a failure names the field.
            JSONObject copy = new JSONObject(feed.toString()).put(broken[0], broken[1]);
            assertThrows(broken[0], IOException.class, () -> Updates.parse(copy, "x86_64", 1));
        }
        // A SHA-256 hex digest has 64 characters, and "ABC" has 3. The URL is swapped for another
        // file on the same host.
        for (String[] broken : new String[][]{{"url", "https://updates.example/other.apk"}, {"sha256", "ABC"}}) {
            // The nested packages object is edited in place, which is why each case needs its own
            // deep copy.
            JSONObject copy = new JSONObject(feed.toString());
            copy.getJSONObject("packages").getJSONObject("x86_64").put(broken[0], broken[1]);
            assertThrows(broken[0], IOException.class, () -> Updates.parse(copy, "x86_64", 1));
        }
    }

    @Test public void theProviderServesOnlyTheUpdateReadOnly() throws Exception {
        MainActivity activity = Host.start();
        // Any extra query string on the URI is refused, and writing and deleting are not allowed
        // either.
        assertThrows(IllegalArgumentException.class, () -> activity.getContentResolver().query(Uri.parse(APK + "?x"), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openOutputStream(APK));
        assertThrows(UnsupportedOperationException.class, () -> activity.getContentResolver().delete(APK, null, null));
    }
}

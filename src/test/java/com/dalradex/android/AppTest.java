package com.dalradex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.GeneralSecurityException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void startOpensTheConnectTab() throws Exception {
        String screen = Host.screen(Host.start());
        assertTrue(screen, screen.contains("At anchor · Disconnected") && screen.contains("Sign in to set sail") && screen.contains("Settings"));
    }

    @Test public void everyTextFollowsTheLanguageChoice() throws Exception {
        MainActivity activity = Host.start();
        assertTrue(Host.click(activity, "Settings"));
        assertTrue(Host.click(activity, "Français"));
        assertEquals("fr", activity.app.preferences.getString("language", ""));
        assertTrue(Host.screen(activity).contains("Réglages\n"));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            assertTrue(Host.click(activity, "Langue du système"));
            assertTrue(Host.screen(activity).contains("设置\n"));
        } finally { Locale.setDefault(Locale.US); }
    }

    @Test public void formatBytesStepsBy1024() {
        assertEquals("512 B", MainActivity.formatBytes("512"));
        assertEquals("1.5 KB", MainActivity.formatBytes("1536"));
        assertEquals("1.0 GB", MainActivity.formatBytes("1073741824"));
        assertEquals("1024.0 TB", MainActivity.formatBytes("1125899906842624"));
    }

    @Test public void secureStoreKeepsTheSessionEncrypted() throws Exception {
        MainActivity activity = Host.start();
        SecureStore store = new SecureStore(activity);
        store.save("{\"cookie\":\"secret\"}");
        assertEquals("{\"cookie\":\"secret\"}", store.load());
        assertFalse(activity.getSharedPreferences("secure", 0).getAll().toString().contains("secret"));
        store.clear();
        assertNull(store.load());
        activity.getSharedPreferences("secure", 0).edit().putString("session", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertThrows(GeneralSecurityException.class, store::load);
    }
}

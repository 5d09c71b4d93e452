package com.dalradex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static MainActivity signIn(String email, String password) throws Exception {
        MainActivity activity = Host.start();
        assertTrue(Host.click(activity, "Account"));
        Host.type(activity, "Email", email);
        Host.type(activity, "Password", password);
        assertTrue(Host.click(activity, "Sign in"));
        Host.settle();
        return activity;
    }

    @Test public void signInShowsThePlanAndStoresTheSession() throws Exception {
        MainActivity activity = signIn("ann@example.com", "harbor-light-42");
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("Your plan · Basic\nUsed this cycle · 1.0 GB\nRemaining · 99.0 GB\nValid until · "));
        assertTrue(new SecureStore(activity).load().matches("\\{\"cookie\":\"[A-Za-z0-9_-]{43}\"}"));
    }

    @Test public void signInRefusesEmptyFieldsAndWrongPasswords() throws Exception {
        MainActivity activity = signIn("ann@example.com", "");
        assertTrue(Host.screen(activity), Host.screen(activity).contains("Enter your email and password."));
        assertEquals(false, activity.app.busy);
        Host.type(activity, "Password", "wrong");
        assertTrue(Host.click(activity, "Sign in"));
        Host.settle();
        assertTrue(Host.screen(activity), Host.screen(activity).contains("Email or password is incorrect."));
        assertNull(activity.app.account);
    }

    @Test public void theStoredSessionIsRestoredAtTheNextStart() throws Exception {
        MainActivity activity = signIn("bo@example.com", "quiet-tide-77");
        activity.app.account = null;
        activity.app.onCreate();
        Host.settle();
        assertTrue(Host.screen(activity).contains("bo@example.com\nYour plan · No plan assigned"));
        // Unreadable storage: the start shows storage_unavailable and the sign-in form.
        activity.getSharedPreferences("secure", 0).edit().putString("session", "AAAA").commit();
        activity.app.account = null;
        activity.app.onCreate();
        Host.settle();
        assertTrue(Host.screen(activity).contains("Secure sign-in data could not be read. Sign in again.\nSign in"));
    }

    @Test public void signOutEndsTheSessionAndForgetsIt() throws Exception {
        MainActivity activity = signIn("ann@example.com", "harbor-light-42");
        assertTrue(Host.click(activity, "Sign out"));
        Host.settle();
        assertTrue(Host.screen(activity).contains("Welcome aboard"));
        assertNull(new SecureStore(activity).load());
    }

    @Test public void aRevokedSessionSignsOut() throws Exception {
        MainActivity activity = signIn("ann@example.com", "harbor-light-42");
        // The server ends the session behind the app's back.
        activity.app.api.request("POST", "auth/logout", null);
        assertTrue(Host.click(activity, "Refresh account"));
        Host.settle();
        assertTrue(Host.screen(activity).contains("Your session expired. Sign in again.\nSign in"));
        assertNull(new SecureStore(activity).load());
    }

    @Test public void accountApiKeepsTheServersRules() throws Exception {
        MainActivity activity = signIn("ann@example.com", "harbor-light-42");
        AccountApi api = activity.app.api;
        AccountApi.Failure path = assertThrows(AccountApi.Failure.class, () -> api.request("GET", "me?x=1", null));
        assertEquals("invalid_request 0", path.code + " " + path.status);
        // No session: the POST's 401 keeps its code and counts as revoked.
        AccountApi.Failure none = assertThrows(AccountApi.Failure.class, new AccountApi(new SecureStore(activity), "other")::heartbeat);
        assertTrue(none.code.equals("unauthenticated") && none.revoked());
        // The same session from a device that did not sign in: heartbeat's 400 becomes platform_not_enabled.
        AccountApi other = new AccountApi(new SecureStore(activity), "other");
        assertTrue(other.restore());
        assertEquals("platform_not_enabled", assertThrows(AccountApi.Failure.class, other::heartbeat).code);
    }
}

package com.dalradex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /** Taps Set sail on the connect tab and answers Android's VPN question. */
    static MainActivity connect(String email, String password, int answer) throws Exception {
        MainActivity activity = AccountTest.signIn(email, password);
        assertTrue(Host.click(activity, "Connect"));
        assertTrue(Host.click(activity, "Set sail"));
        assertTrue(Host.click(activity, "Continue"));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, answer, null);
        return activity;
    }

    @Test public void connectShowsTheRouteThenDisconnects() throws Exception {
        MainActivity activity = connect("ann@example.com", "harbor-light-42", Activity.RESULT_OK);
        Host.until(() -> activity.app.state.equals("connected"));
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("Connected · Smooth sailing\nDestination · Japan\nProtocol · Hysteria 2\nConnection mode · All device traffic\nUpload · "));
        // Every second the core's byte counts and health come in.
        Host.until(() -> !CoreBridge.traffic().equals("0 0") && Host.screen(activity).contains("Connected for · 00:00:0"));
        // No update is installed while the VPN runs.
        activity.app.updates.verified = true;
        activity.app.updates.install(activity);
        Host.settle();
        assertTrue(Host.screen(activity).contains("Disconnect the VPN before installing."));
        assertTrue(Host.click(activity, "Close"));
        assertTrue(Host.click(activity, "Disconnect"));
        Host.until(() -> activity.app.state.equals("idle"));
        assertEquals("0 0", CoreBridge.traffic());
        assertTrue(Host.screen(activity).contains("At anchor · Disconnected"));
    }

    @Test public void aRefusedPermissionIsShown() throws Exception {
        MainActivity activity = connect("ann@example.com", "harbor-light-42", Activity.RESULT_CANCELED);
        Host.settle();
        assertTrue(Host.screen(activity).contains("Allow the Android VPN permission to connect."));
        assertEquals("idle", activity.app.state);
    }

    @Test public void noPlanMeansVpnNotReady() throws Exception {
        MainActivity activity = connect("bo@example.com", "quiet-tide-77", Activity.RESULT_OK);
        Host.until(() -> activity.app.state.equals("error"));
        assertTrue(Host.screen(activity).contains("Unable to connect\nYour plan or connection service is unavailable. Check your account."));
    }

    @Test public void signOutStopsTheVpnFirst() throws Exception {
        MainActivity activity = connect("ann@example.com", "harbor-light-42", Activity.RESULT_OK);
        Host.until(() -> activity.app.state.equals("connected"));
        assertTrue(Host.click(activity, "Account"));
        assertTrue(Host.click(activity, "Sign out"));
        Host.settle();
        assertEquals("idle", activity.app.state);
        assertTrue(Host.screen(activity).contains("Welcome aboard"));
    }
}

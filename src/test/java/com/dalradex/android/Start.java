/*
 * The start: runs the app as Android would start it, under Robolectric (this project's Android
 * host), against the stand-ins, and lets a person use it from the terminal. It prints the three
 * tabs, then the screen after each line typed: a control's label taps it, "hint=text" types into
 * that field, "allow" or "deny" answers Android's VPN question or sets the permission to install
 * apps, "restart" starts the app again, an empty line waits a second, "quit" ends. Not a test: run
 * it with `bash start`.
 */
package com.dalradex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) { System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1); }

    @Test public void run() throws Exception {
        MainActivity activity = Host.launch();
        for (String tab : new String[]{"settings_tab", "account_tab", "connect_tab"}) {
            print(activity); Host.click(activity, Texts.get(activity, tab)); Host.settle();
        }
        print(activity);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        ShadowActivity.IntentForResult asked = null;
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.isEmpty()) Thread.sleep(1000);
            else if (line.equals("allow") || line.equals("deny")) {
                if (asked != null) shadowOf(activity).receiveResult(asked.intent, line.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                else shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(line.equals("allow"));
                asked = null;
            } else if (line.equals("restart")) {
                // A new process: the app starts again with what it stored, and the launcher opens.
                activity.finish(); activity.app.account = null; activity.app.onCreate();
                activity = Host.launch();
            } else if (line.contains("=") ? !Host.type(activity, line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1))
                    : !Host.click(activity, line)) System.out.println("(no such control: " + line + ")");
            Host.settle();
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("(Android opens " + opened + ")");
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
                if (started.requestCode >= 0) { asked = started; System.out.println("(Android asks for the VPN permission: allow or deny)"); }
            print(activity);
        }
    }

    static void print(Activity activity) { System.out.println("======\n" + Host.screen(activity)); }
}

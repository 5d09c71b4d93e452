/*
 * Plays the device's part for the tests and the start, under Robolectric: registers the key store
 * stand-in, gives the app the device facts Robolectric leaves open (ABI, signing certificate),
 * starts the manifest's launcher activity, runs the services that the app starts and waits for its
 * background work. screen, click and type read and drive the views as a person would.
 */
package com.dalradex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalradex.stubs.AndroidKeyStoreProvider;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    private static boolean android;
    private static long clock = System.nanoTime();

    /** Launches the app, then closes the update prompt that its first check may show, as a person would. */
    static MainActivity start() throws Exception {
        MainActivity activity = launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt != null) prompt.dismiss();
        return activity;
    }

    static MainActivity launch() throws Exception {
        AndroidKeyStoreProvider.register();
        // HTTPS as Android has it: its own OkHttp, which keeps an error's body on a streamed POST.
        if (!android) { URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new com.android.okhttp.HttpsHandler() : null); android = true; }
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS",
                new String[]{System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64"});
        DalraDexVpn.running = null; DalraDexVpn.region = "auto"; DalraDexVpn.protocol = "";
        DalraDexApp app = (DalraDexApp) RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = new SigningInfo(new SigningDetails(new Signature[]{new Signature(Files.readAllBytes(Path.of("target/stubs/app.crt")))}, 2));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(type, launch).setup().windowFocusChanged(true).get();
        settle();
        return activity;
    }

    /** Lets the workers, the main thread and any started service run until all are quiet. */
    static void settle() throws Exception {
        DalraDexApp app = (DalraDexApp) RuntimeEnvironment.getApplication();
        for (int round = 0; round < 4; round++) {
            app.worker.submit(() -> {}).get();
            app.updates.worker.submit(() -> {}).get();
            // Android's clock runs with the real one, as it does on a device.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                @SuppressWarnings("unchecked") Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(type, started).create().startCommand(0, 0);
            }
        }
    }

    /** Settles until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            settle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** The shown dialog's root, or else the activity's. */
    static View front(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        View dialog = front(activity);
        if (dialog != activity.getWindow().getDecorView()) { out.append("--- dialog ---\n"); collect(dialog, out); }
        return out.toString();
    }
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            CharSequence typed = ((EditText) view).getText();
            out.append("[").append(((EditText) view).getHint()).append(typed.length() > 0 ? ": " + typed : "").append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), out);
    }
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && text.equals(String.valueOf(view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText()))) return type.cast(view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            T found = find(((ViewGroup) view).getChildAt(index), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the control labelled text in the front window; false when there is none. */
    static boolean click(Activity activity, String text) {
        TextView view = find(front(activity), TextView.class, text);
        if (view == null || !view.isEnabled()) return false;
        view.performClick();
        // Dialog buttons answer through the main thread's queue.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
    static boolean type(Activity activity, String hint, String value) {
        EditText field = find(front(activity), EditText.class, hint);
        if (field != null) field.setText(value);
        return field != null;
    }
}

/*
 * The VPN: asks the account service for a route, opens the interface and hands the route to the
 * native core through CoreBridge, then watches its health and byte counts once a second. It runs
 * on a thread of its own because the core's start blocks. At most one instance runs, kept in
 * running, which the screen stops or cancels; the route and speeds are static for the screen.
 */
package com.dalradex.android;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.net.InetAddress;

import org.json.JSONObject;

public final class DalraDexVpn extends VpnService {
    static volatile DalraDexVpn running;
    static volatile String region = "auto", protocol = "", upload = "0", download = "0";
    static volatile long since;
    private ParcelFileDescriptor tunnel;

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        DalraDexApp app = (DalraDexApp) getApplication();
        if (running == null) {
            running = this; app.state = "connecting"; app.error = ""; app.notifyUi();
            new Thread(this::connect, "vpn").start();
        }
        return START_NOT_STICKY;
    }

    void connect() {
        DalraDexApp app = (DalraDexApp) getApplication();
        try {
            app.api.heartbeat();
            JSONObject route = app.api.request("POST", "me/connections",
                    new JSONObject().put("installation_id", app.api.installation).put("region", "auto"));
            region = route.getString("region"); protocol = route.getString("protocol");
            String host = route.getString("host"), password = route.getString("password");
            ParcelFileDescriptor opened = new Builder().setSession("DalraDex").setMtu(1500)
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("172.19.0.2")).establish();
            // Android gives no interface to an app that lost or never had the VPN permission.
            if (opened == null) throw new AccountApi.Failure("vpn_permission_required", 0);
            synchronized (this) { if (running != this) { opened.close(); return; } tunnel = opened; }
            String failure = CoreBridge.probe(host, password);
            if (failure.isEmpty()) failure = CoreBridge.start(host, password, route.getInt("port"), protocol);
            if (running != this) return;
            if (!failure.isEmpty()) throw new AccountApi.Failure(failure, 0);
            since = SystemClock.elapsedRealtime(); app.state = "connected"; app.notifyUi();
            long sent = 0, received = 0;
            while (running == this) {
                Thread.sleep(1000);
                String[] totals = CoreBridge.traffic().split(" ");
                long up = Long.parseLong(totals[0]), down = Long.parseLong(totals[1]);
                upload = Long.toString(up - sent); download = Long.toString(down - received);
                sent = up; received = down;
                boolean healthy = CoreBridge.health();
                if (running == this) { app.state = healthy ? "connected" : "reconnecting"; app.notifyUi(); }
            }
        } catch (Exception failure) {
            if (running != this) return;
            app.handle(failure);
            stop(app.error);
        }
    }

    /** Stops the core and closes the interface: idle, or error with code when it is not "". */
    void stop(String code) {
        DalraDexApp app = (DalraDexApp) getApplication();
        boolean connected;
        synchronized (this) { if (running != this) return; running = null; connected = app.state.equals("connected"); }
        app.state = "stopping"; app.notifyUi();
        // A start still under way is aborted; an open connection is closed.
        if (!connected) CoreBridge.cancel();
        CoreBridge.stop();
        try { if (tunnel != null) tunnel.close(); } catch (Exception ignored) {}
        upload = "0"; download = "0";
        app.error = code; app.state = code.isEmpty() ? "idle" : "error"; app.notifyUi();
        stopSelf();
    }

    @Override public void onRevoke() { stop("vpn_permission_revoked"); }
}

/*
 * Stand-in for Android's VPN interface: Robolectric's VpnService.Builder.establish() gives null,
 * so this shadow, named in robolectric.properties, hands back one end of a real pipe as a device
 * hands back its TUN descriptor. Nothing is routed through it.
 */
package com.dalradex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The other end stays open while the interface is up, as the kernel's side of a TUN does. */
    static ParcelFileDescriptor kernel;

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        if (kernel != null) kernel.close();
        kernel = pipe[1];
        return pipe[0];
    }
}

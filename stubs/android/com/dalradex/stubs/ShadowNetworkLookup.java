/*
 * Stand-in for a network's name lookup: Android resolves names on a given network through a
 * libcore call that the JVM lacks, so this shadow, named in robolectric.properties, resolves them
 * as the machine does (its hosts file included) and keeps the rest of Robolectric's Network.
 */
package com.dalradex.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkLookup extends ShadowNetwork {
    @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
}

/*
 * Exposes static native entry points from the dalradex library, which is loaded when the class is
 * first used; the class cannot be instantiated.
 */
package com.dalradex.android;

final class CoreBridge {
    static {
        System.loadLibrary("dalradex");
    }

    private CoreBridge() {}

    static native boolean health();

    static native String start(String host, String password, int port, String kind);

    static native void stop();

    static native void cancel();

    static native String traffic();

    static native String probe(String host, String password);
}

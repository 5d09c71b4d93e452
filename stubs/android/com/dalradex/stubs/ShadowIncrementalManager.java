/*
 * Stand-in for the device's way of reading an APK while Android checks its signature: the platform
 * maps the file into memory, which Robolectric's JVM can't do, so this shadow, named in
 * robolectric.properties, has the check read the file instead, as Android does for incremental
 * files. The signature check itself is Android's own.
 */
package com.dalradex.stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation protected static boolean isIncrementalFileFd(FileDescriptor descriptor) { return true; }
}

/*
 * Android's own SigningInfo, as a device has it: Robolectric's shadow of it keeps signers of its own
 * and drops those that Android's package parser finds in an APK. This empty shadow, named in
 * robolectric.properties, takes its place, so every method runs the platform's code.
 */
package com.dalradex.stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class RealSigningInfo {}

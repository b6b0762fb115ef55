/*
 * The shadowed class is named as a string and marked isInAndroidSdk false because it is not part
 * of the public SDK, so it cannot be written as a class literal.
 */
package com.jalvezo.cloudplatform;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager cannot answer the SDK-sandbox question that ActivityThread asks when
 * LocalActivityManager (Main's pages) starts an embedded activity; on a phone the answer is no.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}

/*
 * Robolectric shadow for the framework's sandbox-activity check: isSdkSandboxActivityIntent always
 * answers false, so every intent is treated as an ordinary activity intent.
 */
package com.ralterex.etravel;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: lets LocalActivityManager start a tab's activity on SDK 35 under Robolectric.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SandboxShadow {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}

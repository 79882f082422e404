/*
 * Hands an intent to the given activity's startActivity, adding no flags or checks.
 */
package com.vallavio.fotosyfraseskawaii;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	public static void start(final Activity activity, final Intent intent) {
		activity.startActivity(intent);
	}
}

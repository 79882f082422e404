/*
 * Reads the int stored under "layout_setting" in the default shared preferences, giving 0 when
 * nothing is stored.
 */
package com.vallavio.fotosyfraseskawaii;

import android.content.Context;
import android.preference.PreferenceManager;

/** The stored layout setting. */
public final class LayoutPreference {
	private LayoutPreference() {
	}

	public static int read(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("layout_setting", 0);
	}
}

package com.vallavio.fotosyfraseskawaii;

import android.os.Build;

public final class WallpaperSupport {
	private WallpaperSupport() {
	}

	/** Whether this platform lacks WallpaperManager (added in API 5); WallpaperManager itself is not touched. */
	public static boolean isUnsupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}
}

package com.vallavio.fotosyfraseskawaii;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public final class WallpaperCompat {
	private WallpaperCompat() {
	}

	/** Whether the "Set as" chooser can set a wallpaper: from API 9 on. */
	public static boolean canUseChooser() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/** Whether the system's wallpaper picker can be opened: every platform has it. */
	public static boolean hasAlternatePicker() {
		return true;
	}

	public static void openAlternatePicker(final Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}

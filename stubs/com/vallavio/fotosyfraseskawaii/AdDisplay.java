// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the slot empty.
package com.vallavio.fotosyfraseskawaii;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdDisplay {
	private AdDisplay() {
	}

	public static void showContentAd(final Activity activity, final LinearLayout contentAdLayout) {
	}
}

package com.vallavio.fotosyfraseskawaii;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Puts a loaded thumbnail on its view, unless the view has since been recycled for another asset. */
public class ThumbnailCallback {
	private final ImageView view;
	private final String asset;

	public ThumbnailCallback(final ImageView view, final String asset) {
		this.view = view;
		this.asset = asset;
	}

	public void onLoaded(final BitmapDrawable drawable) {
		if (asset.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			view.setTag(null);
		}
	}
}

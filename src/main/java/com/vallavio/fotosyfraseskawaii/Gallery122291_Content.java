/*
 * Decodes one gallery asset into the photo view after the base class's onCreate has called
 * setContentView below and set up the action bar, so the view exists before it is looked up. The
 * base class asks this class for the parent class names and for reachability. Up is offered when
 * the string array resource names a class other than this one.
 */
package com.vallavio.fotosyfraseskawaii;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The photo screen: shows, whole, the gallery's photo at the extra "index_position". */
public class Gallery122291_Content extends AndromoActivity {
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery122291_activity_title);
		// A missing extra gives 0, the first photo. An index at or past the array's length makes
		// the lookup below throw ArrayIndexOutOfBoundsException.
		int index = getIntent().getIntExtra("index_position", 0);
		// If the array's entry is photo_03.jpg, the asset opened is
		// Gallery122291/gallery_729515_571259_122291/photo_03.jpg.
		String asset = "Gallery122291" + "/gallery_729515_571259_122291/" + getResources().getStringArray(R.array.Gallery122291_photo_files)[index];
		try (InputStream in = getAssets().open(asset)) {
			((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery122291_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}
}

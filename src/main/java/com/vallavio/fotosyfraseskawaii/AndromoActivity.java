package com.vallavio.fotosyfraseskawaii;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The base of every screen: sets the content view, shows the action bar with Up when the parent is reachable,
 * and takes Up back to the parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up: back to the nearest parent, which takes the place of this screen.
			String[] parents = getParentClassNamesArray();
			try {
				Intent parentIntent = new Intent(this, Class.forName(parents[parents.length - 1]));
				parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(parentIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(final int titleId) {
		setTitle(titleId);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	public static class ParentNavigation {
		/** Whether the activity's parent class names hold a class other than the activity's own. */
		public boolean isParentReachable(final AndromoActivity activity, final String navigation) {
			for (String className : activity.getParentClassNamesArray()) {
				if (!className.equals(activity.getClass().getName())) {
					return true;
				}
			}
			return false;
		}
	}
}

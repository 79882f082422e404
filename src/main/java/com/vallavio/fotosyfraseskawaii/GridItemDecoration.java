package com.vallavio.fotosyfraseskawaii;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Spaces the grid cells: one dp on each side, so two between neighbours. */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;

	public GridItemDecoration(final Context context) {
		spacing = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
		outRect.set(spacing, spacing, spacing, spacing);
	}
}

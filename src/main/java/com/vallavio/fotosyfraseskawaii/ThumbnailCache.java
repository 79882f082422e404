package com.vallavio.fotosyfraseskawaii;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's one thumbnail cache: decodes assets off the main thread and keeps them. */
public final class ThumbnailCache {
	private static ThumbnailCache instance;

	private final Context context;
	private final Map<String, BitmapDrawable> drawables = new HashMap<>();
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ThumbnailCache(final Context context) {
		this.context = context;
	}

	public static synchronized ThumbnailCache getInstance(final Context context) {
		if (instance == null) {
			instance = new ThumbnailCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the cached drawable of the asset, or null after starting to decode it; the decoded drawable is kept
	 * and handed to the callback on the main thread.
	 */
	public BitmapDrawable load(final String asset, final ThumbnailCallback callback) {
		BitmapDrawable cached = drawables.get(asset);
		if (cached != null) {
			return cached;
		}
		final AssetManager assets = context.getAssets();
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = assets.open(asset)) {
					final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							drawables.put(asset, drawable);
							callback.onLoaded(drawable);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		return null;
	}
}

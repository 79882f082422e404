/*
 * Shows a gallery's bundled image assets as a grid of square thumbnails and lets the user open,
 * share or set any of them as the wallpaper. onCreate sizes the grid from the screen and attaches
 * PhotoAdapter, whose holders open the detail activity on tap and build a context menu on long
 * press. Menu choices arrive in onContextItemSelected. Sharing hands the asset to a content
 * provider URI. The wallpaper path may first ask for storage permission, then copies the asset
 * into the public Pictures folder, registers it with MediaStore and offers an "attach data"
 * chooser. If no chooser app exists, it writes the asset straight to WallpaperManager and relies
 * on the WALLPAPER_CHANGED receiver to confirm success.
 */
package com.vallavio.fotosyfraseskawaii;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery122291 extends AndromoActivity {
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;

	// Decides whether the parent activity can be reached.
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
	/**
	 * Loaded once from LayoutPreference in onCreate. The layout manager itself is chosen from
	 * layoutMode, not from this value.
	 */
	int layoutSetting = -1;
	private int initialIndex = -1;

	// Whether or not wallpaper and share intents are enabled.
	// Wallpaper intent enabled; note this is disabled if the WallpaperManager is not supported on the device.
	private boolean wallpaperEnabled = !WallpaperSupport.isUnsupported();
	// Share intent enabled.
	private boolean shareEnabled = true;

	// This will be set to true when a wallpaper transaction is in progress, false otherwise. The wallpaper
	// is assumed to be successfully changed if the WALLPAPER_CHANGED intent is broadcast while setting the
	// wallpaper is in progress.
	private boolean wallpaperInProgress = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperResultReceiver();
	/**
	 * Both are computed in onCreate from the display size and read by each ThumbnailHolder to size
	 * its image.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 0 selects a list layout and 1 a grid; any other value falls back to a list.
	 */
	private int layoutMode = 1;
	/**
	 * Hold the permission request code and the chosen adapter position across the asynchronous
	 * permission dialog, so onRequestPermissionsResult knows which image to use.
	 */
	int pendingPermissionRequest, selectedItemId;

	private Uri saveToPictures(final int itemId, boolean asWallpaper) {
		final String assetPath = getAssetPath(itemId);
		if (assetPath != "") {
			Uri uri = Uri.parse(assetPath);
			if (uri != null) {
				String filename = uri.getLastPathSegment();
				String extension = filename.substring(filename.lastIndexOf("."));
				if (asWallpaper) {
					if (filename != null && !"".equals(filename)) {
						extension = filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					} else {
						extension = ".jpg";
						filename = "wallpaper";
					}
				} else {
					if (filename != null && !"".equals(filename)) {
					} else {
						extension = ".jpg";
						filename = "image";
					}
				}
				File storageLocation = null;
				// FROYO added getExternalStoragePublicDirectory; older releases build the same
				// Pictures path by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					storageLocation = new File(
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Fotos y Frases Kawaii");
				} else {
					storageLocation =
							new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Fotos y Frases Kawaii");
				}
				// mkdirs creates any missing parent folders too, so the copy has somewhere to land
				// on first use.
				if (!storageLocation.exists()) {
					storageLocation.mkdirs();
				}
				String path = storageLocation.getAbsolutePath();
				if (path != null) {
					// Picks a name that does not overwrite an earlier save, so repeated saves keep
					// every copy.
					path = uniqueFileUrl(path, filename, extension);
				}
				if (path != null) {
					uri = Uri.parse(path);
				} else {
					uri = null;
				}
				File destination = null;
				if (uri != null) {
					destination = new File(uri.getPath());
				}
				if (destination != null) {
					try {
						copyAssetToFile(getResources().getAssets().openFd(assetPath), destination);
						// Asks the media scanner to index the new file so it shows up in gallery
						// apps and in the MediaStore query that setAsWallpaper runs next.
						this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
						// No partial copy is left to be offered as the wallpaper.
						destination.delete();
					}
				}
				return uri;
			}
		}
		return null;
	}

	/**
	 * Maps an adapter position to the full asset path of that photo. itemId must lie within the
	 * photo_files array, or the array access throws.
	 */
	private String getAssetPath(final int itemId) {
		String[] assets = getResources().getStringArray(R.array.Gallery122291_photo_files);
		if (assets[itemId] != "") {
			return "Gallery122291" + "/gallery_729515_571259_122291/" + assets[itemId];
		}
		return "";
	}

	private static String uniqueFileUrl(String path, String filename, String extension) {
		String fname = filename + extension;
		File f = new File(path, fname);
		int unique = 0;
		while (f.exists()) {
			unique++;
			fname = filename + unique + extension;
			f = new File(path, fname);
		}

		return "file://" + path + File.separator + fname;
	}

	/**
	 * Streams the asset to destination in 8 KB chunks until read returns -1. Both streams are
	 * closed in finally, and any IOException is logged and rethrown, so the caller can react to a
	 * failed copy.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor asset, final File destination) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(asset.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));
			while (true) {
				read = in.read(buffer);
				if (read == -1) {
					break;
				}
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Set the image with the given index as the wallpaper; no-op if setting the wallpaper is disabled or if the
	 * image has no asset path.
	 * 
	 * @param index the image index to set as the wallpaper
	 */
	private void setAsWallpaper(final int index) {
		// Only the Gingerbread-or-later branch (or one where WallpaperCompat reports the chooser
		// as usable) uses the saved copy; the else branch further down sets the wallpaper
		// directly.
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.canUseChooser()) {
				if (wallpaperEnabled) {
					final String assetPath = getAssetPath(index);
					if (assetPath != "") {
						// The copy is needed because the chooser apps get a MediaStore content
						// URI, which has to point at a real file on shared storage.
						Uri uri = saveToPictures(index, wallpaperEnabled);
						File file = new File(uri.getPath());
						String absPath = file.getAbsolutePath();
						// Looks up the MediaStore row whose DATA column equals the copy's absolute
						// path. If the scanner has already indexed the file, its _ID is turned
						// into a content URI; if not, but the file exists, a new row is inserted;
						// otherwise no URI is available and nothing is launched.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ", new String[] { absPath }, null);
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (file.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absPath);
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} else {
							uri = null;
						}
						if (cursor != null) {
							cursor.close();
						}
						if (uri != null) {
							try {
								// ACTION_ATTACH_DATA with an image type lets the user pick any app
								// that accepts a picture, such as a wallpaper or contact photo
								// setter, through a titled chooser.
								Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
								intent.setDataAndType(uri, "image/*");
								intent.putExtra("mimeType", "image/*");
								intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getActivityTitleForAnalytics();
								startActivity(intent);
							} catch (final ActivityNotFoundException e) {
								// Reached when no activity can handle the chooser intent: use
								// WallpaperCompat's alternate picker if there is one, or else push
								// the asset bytes straight to WallpaperManager.
								if (WallpaperCompat.hasAlternatePicker()) {
									WallpaperCompat.openAlternatePicker(this);
								} else {
									try {
										if (assetPath != "") {
											try {
												// Set before setStream so the WALLPAPER_CHANGED
												// broadcast that follows is recognised as this
												// request; reset on failure so a later unrelated
												// change does not show the success toast.
												wallpaperInProgress = true;
												InputStream in = this.getResources().getAssets().open(assetPath);
												try {
													WallpaperManager.getInstance(this).setStream(in);
												} finally {
													in.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e1) {
												wallpaperInProgress = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (final NullPointerException e1) {
									}
								}
							}
						}
					}
				}
			} else {
				// Older platforms without the chooser: set the wallpaper directly from the asset stream.
				if (wallpaperEnabled) {
					// Same direct path as the fallback above: the asset stream is opened from the
					// APK and closed in finally, whether or not setStream succeeds.
					final String assetPath = getAssetPath(index);
					if (assetPath != "") {
						try {
							wallpaperInProgress = true;
							InputStream in = this.getResources().getAssets().open(assetPath);
							try {
								WallpaperManager.getInstance(this).setStream(in);
							} finally {
								in.close();
							}
							getActivityTitleForAnalytics();
						} catch (IOException e) {
							wallpaperInProgress = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery122291_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Lets the shared ParentNavigation helper decide, for this activity and the "material"
		// style, whether up navigation has a parent to return to.
		return parentNavigation.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean isHandled = true;
		final int imageNum = item.getItemId();
		if (imageNum != -1) {
			switch (item.getGroupId()) {
			// Save the index for loading later
				case 1:
					// Writing the copy to shared storage needs WRITE_EXTERNAL_STORAGE, so the
					// wallpaper only starts once it is granted. If a rationale is due, a dialog
					// explains it first and only OK sends the request; otherwise the request is
					// sent at once. Both paths use request code 2, which
					// onRequestPermissionsResult handles.
					if (wallpaperEnabled) {
						pendingPermissionRequest = 2;
						selectedItemId = imageNum;
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String rationale = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case Dialog.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery122291.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);

											break;
										default:
											break;
										}
									}
								};
								new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
							} else {
								// ask for permission without explanation
								ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										2);
							}
						} else {
							// permission already granted, start the wallpaper setting
							setAsWallpaper(selectedItemId);
						}
					}
					isHandled = true;
					break;

				case 2:
					break;

				// Show the share dialog.
				case 3:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (shareEnabled) {
							// The stream extra points at the app's FileAssetProvider with the
							// asset path appended, so the receiving app reads the image through
							// that provider instead of from a file.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String fileName = getAssetPath(imageNum);
							if (fileName != "") {
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.vallavio.fotosyfraseskawaii.provider.FileAssetProvider/" + fileName));
								shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							} else {
								shareIntent = null;
							}
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					isHandled = true;
					break;

				default:
					isHandled = super.onContextItemSelected(item);
			}
		} else {
			isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receives every WALLPAPER_CHANGED broadcast; WallpaperResultReceiver ignores those that
		// arrive while no direct set is in progress.
		IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
		if (layoutSetting == -1) {
			layoutSetting = LayoutPreference.read(this);
		}
		setToolbarTitle(R.string.Gallery122291_activity_title);
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Aims for thumbnails of a third of the shorter screen side, rounds the column count
			// up when the width does not divide evenly, then stretches the thumbnails to fill the
			// width exactly. Example: 1080x1920 gives min(360, 640) = 360, 3 columns and 360 px
			// cells; 1200x1000 gives 333, 1200/333 = 3 < 3.6, so 4 columns of 300 px.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < (double) display.getWidth() / thumbnailSize) {
				columnCount += 1;
			}
			thumbnailSize = display.getWidth() / columnCount;
			recyclerView.setHasFixedSize(true);
			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this);
			// LinearLayout.VERTICAL is 1, the same value as grid mode, so the spacing decoration
			// is added only in grid layout.
			if (layoutMode == LinearLayout.VERTICAL) {
				recyclerView.addItemDecoration(new GridItemDecoration(this));
			}
			recyclerView.setAdapter(adapter);
		}

		// Content ad display.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// Looks up the ad container in the inflated layout and passes it to AdDisplay for a
		// content ad.
		AdDisplay.showContentAd(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. Skipping this would leak the receiver after the
		// activity is destroyed.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2:
				// An empty result array means the request was interrupted; only a grant for the
				// first permission goes on to set the wallpaper for the position stored before the
				// request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// fire off the wallpaper set
					setAsWallpaper(selectedItemId);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Shows the success toast only when a direct WallpaperManager write is pending, then clears
	 * the flag so each write is confirmed once.
	 */
	private final class WallpaperResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (wallpaperInProgress) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperInProgress = false;
			}
		}
	}

	/**
	 * Serves one thumbnail per entry of the photo_index_files array. The same position indexes
	 * photo_files in the outer class, so both arrays are expected to be in the same order.
	 */
	public final class PhotoAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		private Context context;
		private ThumbnailCache imageLoadManager = null;
		String[] photoNames = getResources().getStringArray(R.array.Gallery122291_photo_index_files);

		public PhotoAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			imageLoadManager = ThumbnailCache.getInstance(context);
		}

		@Override
		public final int getItemCount() {
			return photoNames.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Records the expected asset on the view's tag before loading. When load returns a
			// drawable right away, it is shown and the tag cleared. Otherwise the tag stays and
			// the view is left to the callback built with the same view and asset.
			ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
			if (thumbnailHolder != null) {
				if (thumbnailHolder.thumbnail != null) {
					String asset = "Gallery122291" + "/gallery_729515_571259_122291/" + photoNames[position];
					ThumbnailCallback callback = new ThumbnailCallback(thumbnailHolder.thumbnail, asset);
					thumbnailHolder.thumbnail.setTag(asset);
					BitmapDrawable drawable = imageLoadManager.load(asset, callback);
					if (drawable != null) {
						thumbnailHolder.thumbnail.setImageDrawable(drawable);
						thumbnailHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View thumbnailView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(thumbnailView);
		}

		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			/**
			 * Makes each cell a thumbnailSize square. The context menu is registered only when at
			 * least one of its actions is enabled, so a long press with both disabled shows no
			 * empty menu.
			 */
			public ThumbnailHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				this.thumbnail = itemView.findViewById(R.id.thumbnail);
				if (this.thumbnail != null) {
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			// Handle clicks for the photo grid entry views.
			@Override
			public final void onClick(View view) {
				// Opens the detail activity, loaded by class name, at this position through the
				// "index_position" extra. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance on
				// the back stack instead of stacking another. If the class cannot be found, the
				// tap does nothing.
				int itemId = getAdapterPosition();
				try {
					Class contentViewClass = Class.forName("com.vallavio.fotosyfraseskawaii.Gallery122291_Content");
					Intent contentIntent = new Intent(Gallery122291.this, contentViewClass);
					contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					contentIntent.putExtra("index_position", itemId);
					ActivityLauncher.start(Gallery122291.this, contentIntent);
				} catch (ClassNotFoundException e) {
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The adapter position becomes the item id and the action becomes the group id,
				// which is how onContextItemSelected later tells the image and the action apart.
				int itemId = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(1, itemId, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, itemId, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}
}

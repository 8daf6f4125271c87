package com.privono.lib.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import com.privono.lib.ResourceIds;
import com.privono.lib.album.ImageData;
import com.privono.lib.album.IntentBundle;
import com.privono.lib.album.MediaItem;
import com.privono.lib.edit.ImageRotation;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoThumbnailUtil;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.lib.util.UriUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"deprecation","unchecked"})
public class ViewPhotoList extends Activity
{
	static Constructor<?> cons = null;

	// context
	private volatile Context context;

	private volatile SensorManager sensorManager;

	private volatile BroadcastReceiver receiver;

	volatile PhotoView photoView;

	volatile MediaAdapter photoAdapter;

	private final AtomicBoolean running = new AtomicBoolean(true);

	private volatile AtomicBoolean busy2 = new AtomicBoolean(false);

	private volatile String albumName = null;

	private volatile SlideshowController slideshow = null;

	// share intents
	private volatile ArrayList<Intent> initialIntents = null;
	private volatile ArrayList<Intent> currentIntents = null;

	private final class ShareTask extends AsyncTask<IntentBundle,Integer,IntentBundle>
	{
		private IntentBundle buildShareIntents(IntentBundle... bundle)
		{
			try
			{
				// shared uris and their display names
				final HashMap<Uri,String> uriMap = new HashMap<Uri,String>();
				// Only the first bundle is used; the task is always given a single bundle.
				IntentBundle intentBundle = bundle[0];

				MediaItem[] items = intentBundle.getItems();

				// Images may be dropped while copies are built; keeping is turned back on in
				// onPostExecute only when sharing goes ahead.
				ViewPhotoList.this.photoView.setKeepImages(false);

				final int shareSize = intentBundle.getCount();
				int sharePart = 0;
				int resizeCount = 0;
				boolean lockerSkipped = false;

				final boolean hasSdk = StorageUtils.isPrimaryAvailable();

				boolean resizeInsufficient = false;

				itemLoop:
				for (MediaItem item : items)
				{
					// Returning null makes onPostExecute skip sharing, which is how cancellation
					// or a torn-down adapter ends the task.
					if (isCancelled() || ViewPhotoList.this.photoAdapter == null) return null;

					Uri uri1 = null;
					String displayName = null;
					Bitmap bitmap2 = null;
					try
					{
						try
						{
							final int sourceType = item.sourceType;
							final int thumbType = MediaStoreUris.toProviderType(sourceType);
							final boolean isProvider = MediaStoreUris.isProviderType(sourceType);

							if (!item.exists()
							&& !MediaStoreUris.isUnknownType(sourceType))
							{
								if (MediaStoreUris.isFileThumbnailType(sourceType))
								{
									lockerSkipped = true;
								} else if (!MediaStoreUris.isVideoType(sourceType)
								&& hasSdk
								&& (item.orientation != 0 || shareSize != -1))
								{// resizing or rotating
									// check for a cached version of the original image
									BitmapFactory.Options options;
									if (isProvider)
									{
										options = ViewPhotoList.this.photoAdapter.getCachedProviderOptions(item.itemId, sourceType);
									} else
									{
										options = ViewPhotoList.this.photoAdapter.getCachedFileOptions(item.uri);
									}

									if (options == null)
									{
										if (isProvider)
										{
											options = ViewPhotoList.this.photoAdapter.getThumbnailProviderOptions(item.rotation, thumbType);
										} else
										{
											options = ViewPhotoList.this.photoAdapter.getThumbnailFileOptions(item.uri, thumbType);
										}

										// nothing to share for this item
										if (options == null) continue itemLoop;

										if (isProvider)
										{
											uri1 = ContentUris.withAppendedId(MediaStoreUris.uriForType(thumbType), item.rotation);
										} else
										{
											uri1 = Uri.parse(UriUtil.toFileUri(PhotoThumbnailUtil.fileCachePath(item.uri, thumbType)));
										}
									} else if (isProvider)
									{
										uri1 = ContentUris.withAppendedId(MediaStoreUris.uriForType(sourceType), item.itemId);
									} else
									{
										uri1 = Uri.parse(item.uri);
									}

									final int sampleSize = PhotoUtil.calculateInSampleSize(options, -1, shareSize);
									// With a sample size of 1 and no rotation, the URI chosen
									// above is shared without making a copy.
									if (item.orientation != 0 || sampleSize != 1)
									{// resize or rotate a copy
										// second attempt after freeing memory
										for (int i = 0; i < 2; i++)
										{
											try
											{
												if (isCancelled()) return null;

												if (ViewPhotoList.this.photoAdapter != null)
												{
													if (isProvider)
													{
														bitmap2 = ViewPhotoList.this.photoAdapter.getThumbnailBySize(item.itemId, sourceType, item.timestamp, -1, shareSize);
													} else
													{
														bitmap2 = ViewPhotoList.this.photoAdapter.loadBitmap(item.uri, sourceType, -1, shareSize);
													}

													if (bitmap2 != null && item.orientation != 0)
													{
														// Normalises the angle before rotating, so 450
														// becomes 90.
														bitmap2 = ImageRotation.rotate(bitmap2, item.orientation % 360);
													}
												}

												break;
											} catch (OutOfMemoryError memoryError)
											{
												if (i <= 0) ViewPhotoList.this.refreshView();

												if (bitmap2 != null && !bitmap2.isRecycled())
												{
													bitmap2.recycle();
												}
												bitmap2 = null;
											}
										}

										// Skipping with continue also skips publishProgress, so
										// progress counts only items that got past this point.
										if (bitmap2 == null) continue itemLoop;

										// save the resized copy to the shared photos folder
										final String destPrefix = StorageUtils.resolvePreferredPath("FishBowlPhoto/FishBowl_Shared_Photos");
										ImageData imageData = (ImageData)ViewPhotoList.this.photoAdapter.createItem(item.uri, item.itemId, sourceType);
										File sourceFile = new File(imageData.filePath);
										// The file name is the source name without its extension,
										// plus "_resized", the share size index and ".jpg".
										String resizePath = new StringBuffer(StorageUtils.stripExtension(sourceFile.getName()))
												.append("_resized")
												.append(PhotoSettings.indexOfShareSize(shareSize))
												.append(".jpg").toString();

										// Requires 20 << 20 = 20,971,520 bytes (20 MiB) free.
										// Breaking out stops every later item, but URIs already
										// collected are still shared.
										if (!StorageUtils.hasFreeSpace(destPrefix, 20 << 20))
										{// insufficient space, stop sharing
											resizeInsufficient = true;
											break itemLoop;
										}

										// String.valueOf turns a null title into "null (resized)".
										imageData.title = String.valueOf(imageData.title) + " (resized)";
										imageData.displayName = resizePath;
										// The pixels are already rotated, so the saved copy must
										// not be rotated again.
										imageData.orientation = (short)0;

										uri1 = ViewPhotoList.this.photoAdapter.saveBitmap(destPrefix, resizePath, bitmap2, imageData, true, isProvider);
										displayName = imageData.displayName;
										bitmap2.recycle();
										bitmap2 = null;
									}
								} else if (isProvider)
								{// shared as is
									uri1 = ContentUris.withAppendedId(MediaStoreUris.uriForType(sourceType), item.itemId);
								} else
								{
									uri1 = Uri.parse(item.uri);
								}
							}

							if (displayName == null)
							{
								MediaItem rebuilt = ViewPhotoList.this.photoAdapter.rebuildItem(item);
								displayName = rebuilt != null ? rebuilt.displayName : null;
							}
						} catch (Exception error)
						{
							AppLog.logError("ViewPhotoList", error, null);
						}
					} finally
					{
						// Frees a bitmap left behind when an exception skipped the recycle after
						// saving.
						if (bitmap2 != null && !bitmap2.isRecycled())
						{
							bitmap2.recycle();
						}
					}

					if (uri1 != null)
					{
						// A duplicate URI replaces its map entry but still counts, so resizeCount
						// can be larger than uriMap.size().
						uriMap.put(uri1, displayName);
						resizeCount++;
					}

					publishProgress(++sharePart);
				}

				// When nothing can be shared, the message priority is low space first, then locker
				// items, then the generic error.
				if (resizeCount <= 0)
				{
					if (resizeInsufficient)
					{// insufficient space
						ViewPhotoList.this.showShareMessage(ResourceIds.Strings.share_insufficent_space_none, false);
						return null;
					}
					if (lockerSkipped)
					{
						ViewPhotoList.this.showShareMessage(ResourceIds.Strings.share_locker_none, false);
						return null;
					}
					ViewPhotoList.this.showShareError(ResourceIds.Strings.share_resize_none);
					return null;
				}

				// shared partially
				if (resizeInsufficient)
				{
					// Partial-share notices follow the same priority. Without a reason, a notice
					// appears only when fewer URIs than items were collected.
					ViewPhotoList.this.showShareText(ViewPhotoList.this.getString(ResourceIds.Strings.share_insufficent_space_partial, resizeCount));
				} else if (lockerSkipped)
				{
					ViewPhotoList.this.showShareText(ViewPhotoList.this.getString(ResourceIds.Strings.share_locker_partial, resizeCount));
				} else if (resizeCount < items.length)
				{
					ViewPhotoList.this.showShareText(ViewPhotoList.this.getString(ResourceIds.Strings.share_resize_partial, resizeCount));
				}

				final ContentResolver resolver = ViewPhotoList.this.context.getContentResolver();

				String subject, body, title;

				final Set<Uri> keySet;
				Intent intent1;
				// A single file, or a bundle with per-file sharing enabled, gets one ACTION_SEND
				// and one SEND_MSG extra intent per URI.
				if (uriMap.size() == 1
				|| intentBundle.isEnabled())
				{// one send intent per file
					keySet = uriMap.keySet();
					for (Uri uri1 : keySet)
					{
						title = uriMap.get(uri1);
						subject = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_subject_single);
						body = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_body);
						final String mime = resolver.getType(uri1);

						intent1 = new Intent(Intent.ACTION_SEND);
						// Subject and body are left out when the premium-alt flag is set.
						if (!FeatureFlags.isPremiumAlt())
						{
							intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent1.putExtra(Intent.EXTRA_TEXT, body);
						}
						intent1.putExtra(Intent.EXTRA_STREAM, uri1);
						intent1.setType(mime);

						if (title != null) intent1.putExtra("fb_title", title);

						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intentBundle.addIntent(intent1);

						intent1 = new Intent("android.intent.action.SEND_MSG");
						if (!FeatureFlags.isPremiumAlt())
						{
							intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent1.putExtra(Intent.EXTRA_TEXT, body);
						}
						intent1.putExtra(Intent.EXTRA_STREAM, uri1);
						intent1.setType(mime);
						intentBundle.addExtraIntent(intent1);
					}
				} else
				{// multiple files in one intent
					ArrayList<Uri> list = new ArrayList<Uri>();
					keySet = uriMap.keySet();
					for (Uri uri : keySet)
					{
						list.add(uri);
					}

					// The subject counts all requested items, not just the ones actually shared.
					subject = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_subject, items.length);
					body = ViewPhotoList.this.getString(ResourceIds.Strings.share_email_body);

					intent1 = new Intent(Intent.ACTION_SEND_MULTIPLE);
					if (!FeatureFlags.isPremiumAlt())
					{
						intent1.putExtra(Intent.EXTRA_SUBJECT, subject);
						intent1.putExtra(Intent.EXTRA_TEXT, body);
					}
					intent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
					// A wildcard type is used because the list can mix images and videos.
					intent1.setType("*/*");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intentBundle.addIntent(intent1);
				}

				return intentBundle;
			} catch (Exception error)
			{
				AppLog.logError("ViewPhotoList", error, null);
				ViewPhotoList.this.showShareError(ResourceIds.Strings.share_resize_none);

				return null;
			}
		}

		@Override
		protected final IntentBundle doInBackground(IntentBundle... bundle)
		{
			return buildShareIntents(bundle);
		}

		@Override
		protected final void onProgressUpdate(Integer... progress)
		{
			if (!isCancelled())
			{
				try
				{
					updateProgress((Integer)progress[0]);
				} catch (Exception error)
				{
					AppLog.logError("ViewPhotoList", error, null);
				}
			}
		}

		@Override
		protected final void onPostExecute(IntentBundle intentBundle)
		{
			try
			{
				onShareFinished();

				if (!isCancelled()
				&& ViewPhotoList.this.photoAdapter != null
				&& intentBundle != null)
				{
					// This runs only when the task was not cancelled, the adapter is still there
					// and intents were built.
					resumeLoader();
					pauseLoader();
					cancelProgressDialog();

					ViewPhotoList.this.photoView.setKeepImages(true);

					ViewPhotoList.this.initialIntents = intentBundle.getIntents();
					ViewPhotoList.this.currentIntents = intentBundle.getExtraIntents();
					shareIntents(ViewPhotoList.this.initialIntents, ViewPhotoList.this.currentIntents);
				}
			} catch (ActivityNotFoundException error)
			{
				ViewPhotoList.this.showShareError(ResourceIds.Strings.err_action_share);
			} catch (Exception error)
			{
				AppLog.logError("ViewPhotoList", error, null);
			}
		}

		@Override
		protected final void onCancelled()
		{
			// The activity is notified before the base class finishes cancelling.
			ViewPhotoList.this.onShareCancelled();

			super.onCancelled();
		}
	}
}

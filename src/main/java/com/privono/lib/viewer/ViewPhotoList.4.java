package com.privono.lib.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.privono.lib.ResourceIds;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.MediaStoreUris;
import com.privono.lib.util.OneShotMenu;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity {
	private static final String TAG = "ViewPhotoList";
	
	private static final int MESSAGE_DELAYED_REFRESH = 41;

	private volatile Context context;
	
	volatile PhotoView photoView;
	volatile MediaAdapter photoAdapter;

	volatile Handler handler;

	private volatile ImageButton actionButton;
	private volatile ImageButton nextButton;

	private volatile AtomicBoolean busy2 = new AtomicBoolean(false);

	private volatile String albumName = null;

	private volatile boolean actionMenuShown = false;

	private volatile boolean multiSelectMode = false;

	private volatile SlideshowController slideshow = null;
	
	private volatile OneShotMenu optionsMenuHelper = new OneShotMenu();

	private volatile int albumMenuId = 0;
	private volatile int imageMenuId = 0;
	private volatile int savedPosition = 0;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		try {
			
			ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			// Only menus opened from PhotoView carry this info. Any other menu falls through to
			// the superclass, as does any item not matched below.
			if (menuInfo instanceof PhotoView.ContextInfo) {
				final PhotoView.ContextInfo contextInfo = (PhotoView.ContextInfo) menuInfo;
				final AlbumState albumState = contextInfo.item;
				final int index = contextInfo.index;
				
				if (item.getItemId() == ResourceIds.Ids.hideAlbum) {
					if (albumState != null) {
						if (albumState.isInLocker()) {
							showTextResource(ResourceIds.Strings.hide_single_already_locker, false);
						} else {
							buildDialog(21, null, albumState.getPath());
						}
						
					}
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.unhideAlbum) {
					if (albumState != null) {
						unhideAlbum(albumState);
					}
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.setAsDefaultAlbums) {
					if (albumState != null) {
						setDefaultAlbum(albumState.getId());
					}
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_edit_album_metadata) {
					showMetadataDialog(albumState.getId());
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_reset_albumcover) {
					resetAlbumCover((Album)albumState);
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_remove_favorite) {

					try {
						// Only indexes from 0 up to, but not including, the display mode value are
						// cleared; anything else reports an error.
						if (index >= 0 && index < PhotoSettings.getDisplayMode()) {
							// Clear favorite
							PhotoSettings.setFavorite(index, 0);

							photoView.setRenderSize(index);
							showTextResource(ResourceIds.Strings.remove_fav_success, true);
						} else {
							showTextResource(ResourceIds.Strings.err_remove_favorite, true);
						}

					} catch (Exception ex) {
						AppLog.logError(TAG, ex, null);
						showTextResource(ResourceIds.Strings.err_remove_favorite, true);
					}

					return true;

				} else if (item.getItemId() == ResourceIds.Ids.empty_trash) {
					promptEmptyTrash();
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_image_details) {
					loadImageInfo();
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_image_star) {
					// The flag changes which submenu later menus pick. postInvalidate may be
					// called off the UI thread, so the redraw is requested from the new thread.
					actionMenuShown = true;
					PhotoUtil.runOnNewThread(new Runnable() {
						@Override
						public void run() {
							photoView.postInvalidate();
						}
					});
					return true;
				} else if (item.getItemId() == ResourceIds.Ids.menu_image_sendback) {
					photoView.moveLastToFirst();
					return true;
				}
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			optionsMenuHelper.setMenu(menu);
			
			if (photoView != null && photoView.isSingleMode()) {
				buildOptionsMenu(menu, 1);
			} else {
				buildOptionsMenu(menu, 0);
			}

			// give the overflow menu items a custom background through a layout factory
			if(PhotoSettings.isBntv250())
			{
				// A LayoutInflater accepts only one factory, so a second pass here throws. The
				// outer catch logs it, and because the menu is already built above, the menu still
				// shows.
				getLayoutInflater().setFactory(new LayoutInflater.Factory()
				{
					@Override
					public View onCreateView(String name, Context context, AttributeSet attrs)
					{
						if(!name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView"))
						{
							// Returning null lets the inflater create the view in its usual way,
							// so every failure path below falls back to the stock menu item
							// instead of failing inflation.
							return null;
						}
						if(ViewPhotoList.menuItemViewClass == null)
						{
							try
							{
								ViewPhotoList.menuItemViewClass = getClassLoader().loadClass(name);
							}
							catch(ClassNotFoundException e)
							{
								return null;
							}
						}
						if(ViewPhotoList.menuItemViewClass == null)
						{
							return null;
						}
						if(ViewPhotoList.reflectConstructor == null)
						{
							try
							{
								ViewPhotoList.reflectConstructor = ViewPhotoList.menuItemViewClass.getConstructor(constructorArgTypes);
							}
							catch(SecurityException | NoSuchMethodException e)
							{
								return null;
							}
						}
						if(ViewPhotoList.reflectConstructor == null)
						{
							return null;
						}
						View itemView = null;
						try
						{
							itemView = (View) ViewPhotoList.reflectConstructor.newInstance(new Object[] { context, attrs });
							if(itemView == null)
							{
								return null;
							}
						}
						catch(IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e)
						{
							return null;
						}
						final View view = itemView;
						// set the color on a later pass of the message loop
						new Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									view.setBackgroundColor(getResources().getColor(ResourceIds.Colors.dark_aqua));
								}
								catch(ClassCastException e)
								{
								}
							}
						});
						return itemView;
					}
				});
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
		// Always true, so the menu is shown even when building it failed part way.
		return true;
	}

	/**
	 * Cached across all instances and filled on first use. They stay null if loading fails, so
	 * every later menu item retries the lookup and falls back.
	 */
	static Class menuItemViewClass = null;
	static Constructor reflectConstructor = null;

	private static final Class[] constructorArgTypes = { Context.class, AttributeSet.class };

	/**
	 * The dialog is queued as message 27 with zero delay, carrying the type under "dialog_type",
	 * so it runs on the handler's thread rather than inside this call.
	 */
	static void showDialogOfType(ViewPhotoList list, int dialogType) {
		Bundle bundle = new Bundle();
		bundle.putInt("dialog_type", dialogType);
		PhotoUtil.sendDelayedMessageWithData(list.handler, 27, bundle, 0);
	}

	private void sendDelayedRefresh() {
		// Before Honeycomb no refresh message is sent at all.
		if (PhotoSettings.isHoneycombOrLater()) {
			PhotoUtil.sendDelayedMessage( handler, MESSAGE_DELAYED_REFRESH, 0);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onSlideshowDelayActionViewClick(View view) {
		if (PhotoSettings.isHoneycombOrLater()) {
			PopupMenu popup = new PopupMenu(this, view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(ResourceIds.Menus.ss_delay_submenu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Seconds become milliseconds, e.g. 5 gives 5000. A non-positive value, a
						// missing slideshow or an exception falls through to the invalid toast.
						int seconds = getSlideDelaySeconds(item);
						if (seconds > 0 && slideshow != null) {
							slideshow.setIntervalMs(seconds * 1000);
							ViewPhotoList.showTextToast(ViewPhotoList.this, getString(ResourceIds.Strings.menu_ss_change, seconds));
							return true;
						}
					} catch (Exception ex) {
						AppLog.logError(TAG, ex, null);
					}
					ViewPhotoList.showTextResourceToast(ViewPhotoList.this, ResourceIds.Strings.menu_ss_invalid);
					// The click is always consumed, valid or not.
					return true;
				}
			});
			popup.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onAlbumActionViewClick(View view) {
		if (PhotoSettings.isHoneycombOrLater()) {
			PopupMenu popup = new PopupMenu(this, view);
			boolean singleMode = photoView.isSingleMode();
			MenuInflater inflater = popup.getMenuInflater();
			Menu menu = popup.getMenu();
			if (singleMode) {
				inflater.inflate(ResourceIds.Menus.gallery_album_submenu, menu);
				updateMultiSelectMenu(menu);

			} else {
				PhotoRenderer image = photoView.getLastImage();
				
				if (image != null) {
					if (image.isFileSource() || image.isNetworkSource()) {
						inflater.inflate(ResourceIds.Menus.grid_image_submenu, menu);
						updateImageMenuVisibility(menu);
					} else if (image.isFileAvailable()) {
						inflater.inflate(ResourceIds.Menus.grid_trash_submenu, menu);
						updateImageMenuVisibility(menu);
					}
					else {
						inflater.inflate(ResourceIds.Menus.grid_image_submenu, menu);
						updateImageMenuVisibility(menu);
					}
				} else {
					if (photoView.getAlbum().isSpecialId()) {
						inflater.inflate(ResourceIds.Menus.grid_trash_submenu, menu);
						updateImageMenuVisibility(menu);
					} else if (actionMenuShown){
						inflater.inflate(ResourceIds.Menus.grid_image_submenu, menu);
						updateImageMenuVisibility(menu);
					} else {
						// The plain album submenu has no image items, so no visibility update is
						// done for it.
						inflater.inflate(ResourceIds.Menus.grid_album_submenu, menu);
					}

				}
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try {
						handlePhotoMenuItem(item);
					} catch (Exception ex) {
						AppLog.logError(TAG, ex, null);
					}
					// Always consumed, even when handling threw.
					return true;
				}
			});
			popup.show();
		}
	}

	private final static boolean hasGalleryMenu(Menu menu) {
			return (menu != null && menu.findItem(ResourceIds.Ids.mark_gallery) !=  null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void buildOptionsMenu(Menu menu, int mode) {
		SubMenu subMenu = null;
		MenuItem actionMenuItem = null;
		MenuInflater inflater = getMenuInflater();
		if (mode == 0) {	//album grid mode
			inflater.inflate(ResourceIds.Menus.grid_menu, menu);
			
			// updateOptionsMenu finds these submenus again by the same ids and groups, so the ids
			// passed here must stay in step with those lookups.
			subMenu = menu.addSubMenu(ResourceIds.Ids.menu_album_group, albumMenuId, 15, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.grid_album_submenu, subMenu);
			
			SubMenu imageSubMenu = menu.addSubMenu(Menu.NONE, imageMenuId, 15, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.grid_image_submenu, imageSubMenu);
			actionMenuItem = imageSubMenu.getItem();
			actionMenuItem.setIcon(ResourceIds.Drawables.ic_actions);

			imageSubMenu = menu.addSubMenu(Menu.NONE, savedPosition, 15, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.grid_trash_submenu, imageSubMenu);
			MenuItem trash = imageSubMenu.getItem();
			trash.setIcon(ResourceIds.Drawables.ic_actions);
			
			// Put in menu_slideshow_group so updateOptionsMenu can show or hide it with
			// setGroupVisible.
			imageSubMenu = menu.addSubMenu(ResourceIds.Ids.menu_slideshow_group, Menu.NONE, 55, ResourceIds.Strings.menu_slideshow_delay);
			inflater.inflate(ResourceIds.Menus.ss_delay_submenu, imageSubMenu);
			MenuItem delay = imageSubMenu.getItem();
			delay.setIcon(ResourceIds.Drawables.ic_slower);
			if (PhotoSettings.isHoneycombOrLater()) {
				// Only Honeycomb or later gets action views. Older builds keep these as plain
				// overflow submenus.
				delay.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				delay.setActionView(ResourceIds.Layouts.slideshow_delay_action_view);
				actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				actionMenuItem.setActionView(ResourceIds.Layouts.album_action_view);
				trash.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				trash.setActionView(ResourceIds.Layouts.album_action_view);
			}
		} else {
			inflater.inflate(ResourceIds.Menus.gallery_menu, menu);
			subMenu = menu.addSubMenu(Menu.NONE, albumMenuId, 19, ResourceIds.Strings.menu_actions);
			inflater.inflate(ResourceIds.Menus.gallery_album_submenu, subMenu);
		}
		// In grid mode this replaces actionMenuItem with the album submenu item. The image item
		// was already configured above and is reached later through findItem(imageMenuId).
		actionMenuItem = subMenu.getItem();
		actionMenuItem.setIcon(ResourceIds.Drawables.ic_actions);

		if (PhotoSettings.isHoneycombOrLater()) {
			actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			actionMenuItem.setActionView(ResourceIds.Layouts.album_action_view);
		}
	}

	/**
	 * The menu must contain mark_gallery and unmark_gallery, as the gallery album submenu does.
	 * Otherwise findItem returns null and setVisible throws.
	 */
	private void updateMultiSelectMenu(Menu menu) {
		if (multiSelectMode) {
			menu.setGroupVisible(ResourceIds.Ids.menu_gallery_multi_action_group, true);
			menu.findItem(ResourceIds.Ids.mark_gallery).setVisible(false);
			menu.findItem(ResourceIds.Ids.unmark_gallery).setVisible(true);
		} else {
			menu.setGroupVisible(ResourceIds.Ids.menu_gallery_multi_action_group, false);
			menu.findItem(ResourceIds.Ids.mark_gallery).setVisible(true);
			menu.findItem(ResourceIds.Ids.unmark_gallery).setVisible(false);
		}
	}

	/**
	 * The menu must hold every item the taken branch touches: the image submenu for file or
	 * network sources, the trash submenu for file-available images or a special album. findItem
	 * returns null otherwise and setVisible throws.
	 */
	private void updateImageMenuVisibility(Menu menu) {
		
		PhotoRenderer image = photoView.getLastImage();
		if (image != null) {
			if (image.isFileSource() || image.isNetworkSource()) {
				menu.findItem(ResourceIds.Ids.menu_save_photo).setVisible(false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_normal_action_group, true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_single_action_group, true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_multi_action_group, false);
			} else if (image.isFileAvailable()) {
				menu.findItem(ResourceIds.Ids.mark_thumbnail).setVisible(false);
				menu.findItem(ResourceIds.Ids.unmark_thumbnail).setVisible(false);
				menu.findItem(ResourceIds.Ids.menu_trash_image_details).setVisible(true);
				menu.findItem(ResourceIds.Ids.menu_trash_undelete).setVisible(true);
			}
			else {
				menu.findItem(ResourceIds.Ids.menu_save_photo).setVisible(true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_normal_action_group, false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_single_action_group, false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_multi_action_group, false);
			}
		} else {

			if (photoView.getAlbum().isSpecialId()) {
				menu.findItem(ResourceIds.Ids.menu_trash_image_details).setVisible(false);
				if (actionMenuShown) {
					menu.findItem(ResourceIds.Ids.mark_thumbnail).setVisible(false);
					menu.findItem(ResourceIds.Ids.unmark_thumbnail).setVisible(true);
					menu.findItem(ResourceIds.Ids.menu_trash_undelete).setVisible(true);
				} else {
					menu.findItem(ResourceIds.Ids.mark_thumbnail).setVisible(true);
					menu.findItem(ResourceIds.Ids.unmark_thumbnail).setVisible(false);
					menu.findItem(ResourceIds.Ids.menu_trash_undelete).setVisible(false);
				}

			} else if (actionMenuShown){
				menu.findItem(ResourceIds.Ids.menu_save_photo).setVisible(false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_normal_action_group, true);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_single_action_group, false);
				menu.setGroupVisible(ResourceIds.Ids.menu_image_multi_action_group, true);
			}
		}
	}
	
	private void updateOptionsMenu(Menu menu) {
		try {
			boolean isWideScreen = PhotoSettings.isHoneycombOrLater();
			
			if (photoView.isSingleMode()) {
				// The presence of mark_gallery shows which menu is inflated. The menu is cleared
				// and rebuilt only when the view mode no longer matches it.
				if (!hasGalleryMenu(menu)) {
					menu.clear();
					buildOptionsMenu(menu, 1);
				}
				menu.findItem(ResourceIds.Ids.settings).setVisible(true);
				if (!isWideScreen) {
					SubMenu subMenu = menu.findItem(albumMenuId).getSubMenu();
					updateMultiSelectMenu(subMenu);
				}
			} else {	// Grid Mode
				if (hasGalleryMenu(menu)) {
					menu.clear();
					buildOptionsMenu(menu, 0);
				}
				MenuItem actionMenuItem = menu.findItem(imageMenuId);
				MenuItem trash = menu.findItem(savedPosition);
				Album album = null;
				PhotoRenderer image = photoView.getLastImage();
				if (photoView.isSelectMode()) {
					menu.setGroupVisible(ResourceIds.Ids.menu_slideshow_group, true);
					actionMenuItem.setVisible(false);
					trash.setVisible(false);
					menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
					menu.findItem(ResourceIds.Ids.settings).setVisible(false);
					menu.findItem(ResourceIds.Ids.menu_search).setVisible(false);
					menu.findItem(ResourceIds.Ids.menu_camera).setVisible(false);
					// A pending message 21 on the handler switches the visible control from play
					// to pause.
					if (handler.hasMessages(21)) {
						menu.findItem(ResourceIds.Ids.menu_slideshow_play).setVisible(false);
						menu.findItem(ResourceIds.Ids.menu_slideshow_pause).setVisible(true);
					} else {
						menu.findItem(ResourceIds.Ids.menu_slideshow_play).setVisible(true);
						menu.findItem(ResourceIds.Ids.menu_slideshow_pause).setVisible(false);
					}
					if (slideshow.getState() == 1) {
						menu.findItem(ResourceIds.Ids.menu_slideshow_multiple).setVisible(false);
					}
				} else if (image != null) {
					menu.findItem(ResourceIds.Ids.settings).setVisible(true);
					menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
					menu.setGroupVisible(ResourceIds.Ids.menu_slideshow_group, false);

					if (image.isFileSource()) {
						actionMenuItem.setVisible(true);
						// With action views (Honeycomb or later) the submenu is never opened from
						// the overflow; the popup in onAlbumActionViewClick sets visibility when
						// clicked. Only older builds need the submenu updated here.
						if (!isWideScreen) {
							SubMenu subMenu = actionMenuItem.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
						trash.setVisible(false);
					} else if (image.isNetworkSource()) {
						actionMenuItem.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = actionMenuItem.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
						trash.setVisible(false);
					} else if (image.isFileAvailable()) {
						actionMenuItem.setVisible(false);
						trash.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = trash.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
						
					} 
					else {
						if (MediaStoreUris.isFileImageType(image.getSourceType()) || MediaStoreUris.isUnknownType(image.getSourceType())) {
							actionMenuItem.setVisible(true);
							if (!isWideScreen) {
								SubMenu subMenu = actionMenuItem.getSubMenu();
								updateImageMenuVisibility(subMenu);
							}
						} else {
							actionMenuItem.setVisible(false);
						}
						trash.setVisible(false);
					}
				} else {	
					menu.findItem(ResourceIds.Ids.settings).setVisible(true);
					menu.setGroupVisible(ResourceIds.Ids.menu_slideshow_group, false);
					if (photoView.getAlbum().isSpecialId()) {
						menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
						actionMenuItem.setVisible(false);
						trash.setVisible(true);
						if (!isWideScreen) {
							SubMenu subMenu = trash.getSubMenu();
							updateImageMenuVisibility(subMenu);
						}
					} else {
						trash.setVisible(false);	
						if (actionMenuShown) {
							menu.setGroupVisible(ResourceIds.Ids.menu_album_group, false);
							actionMenuItem.setVisible(true);
							if (!isWideScreen) {
								SubMenu subMenu = actionMenuItem.getSubMenu();
								updateImageMenuVisibility(subMenu);
							}
						} else {
							menu.setGroupVisible(ResourceIds.Ids.menu_album_group, true);
							actionMenuItem.setVisible(false);
						}
					}
				}

				if (photoAdapter != null && photoAdapter.isReady()) {

					album = photoView.getAlbum();

					// The header title is set only once the adapter is ready and knows the album.
					AlbumState albumState = photoAdapter.findAlbum(album.getId());
					if (albumState != null) {
						SubMenu subMenu = menu.findItem(albumMenuId).getSubMenu();
						if (subMenu != null) {
							subMenu.setHeaderTitle(albumState.title);
						}
					}
				}
			}
			// On pre-Honeycomb builds search and camera are always hidden. This runs after the
			// per-mode branches, so it overrides anything they set.
			if(!isWideScreen) {
				menu.findItem(ResourceIds.Ids.menu_search).setVisible(false);
				menu.findItem(ResourceIds.Ids.menu_camera).setVisible(false);
			}

			// Applied last so camera stays hidden whenever the button setting is off or there is
			// no camera, in every mode.
			if (!PhotoSettings.isCameraButtonOn() || !PhotoSettings.hasCamera()) {
				menu.findItem(ResourceIds.Ids.menu_camera).setVisible(false);
			}

		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display, so visibility follows the current view mode and selection.
		updateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}



}

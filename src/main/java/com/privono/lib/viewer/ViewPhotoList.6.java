package com.privono.lib.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.privono.lib.R;
import com.privono.lib.album.Album;
import com.privono.lib.album.AlbumState;
import com.privono.lib.album.MoveBundle;
import com.privono.lib.album.Record;
import com.privono.lib.dialogs.AlbumSelectDialog;
import com.privono.lib.dialogs.HideOptionsDialog;
import com.privono.lib.dialogs.MessageDialog;
import com.privono.lib.dialogs.MetadataDialog;
import com.privono.lib.dialogs.PasswordDialog;
import com.privono.lib.dialogs.RotateDialog;
import com.privono.lib.dialogs.ShareDialog;
import com.privono.lib.dialogs.WallpaperDialog;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.lib.util.StorageUtils;
import com.privono.photo.metadata.AppStatsManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewPhotoList extends Activity {
    static Constructor reflectConstructor = null;
    private volatile TextView infoText;
    private volatile LinearLayout bottomBar;
    volatile ImageView imageView;
    private volatile Context context;
    volatile PhotoView photoView;
    private volatile ImageButton nextButton;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private volatile AtomicBoolean busy2 = new AtomicBoolean(false);
    private volatile boolean actionMenuShown = false;
    private volatile boolean multiSelectMode = false;
    private volatile int pendingAction = 0;
    private volatile AlbumState currentAlbum = null;
    private volatile MoveBundle currentInfo = null;
    private volatile int currentPosition = -1;
    private volatile Dialog activeDialog = null;

    /**
     * Builds and shows the dialog for dialogId. At most one dialog is tracked at a time: any
     * dialog still showing is dismissed first, and the new one replaces it in activeDialog. An id
     * with no case leaves activeDialog null, so nothing is shown. Any exception thrown while
     * building is logged and swallowed, so a failed build shows nothing and never reaches the
     * caller.
     */
    protected final void buildDialog(int dialogId, String message, Bundle extras) {
        try {
            // Dismiss before reassigning. Otherwise the old dialog would stay on screen with no
            // field left to reach it, and this activity would still own its window.
            if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
            // Cleared up front so a case that fails or chooses not to build (for example case 5
            // without an album) leaves nothing for the show step below to display.
            activeDialog = null;

            switch (dialogId) {

                // Plain warning with a single OK button that only closes it.
                case 1:
                    // dialog_nosd: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(1)
                            .setTitle(R.string.nosd_dialog_header)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.nosd_dialog_body)
                            .setPositiveButton(R.string.nosd_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Trash confirmation for a folder. Only the Yes button calls moveFolderToTrash,
                // after the dialog is dismissed. The body text comes from the caller's message.
                case 2:
                    // dialog_delete: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(2)
                            .setTitle(R.string.delete_dialog_title)
                            .setIcon(R.drawable.icon_delete)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            moveFolderToTrash();
                                        }
                                    })
                            .setNegativeButton(R.string.delete_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Here the negative button is the one with an effect. It ends this activity with
                // RESULT_OK. The positive button only closes the dialog.
                case 3:
                    // dialog_scanning: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(3)
                            .setTitle(R.string.scanning_dialog_header)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.scanning_dialog_body)
                            .setPositiveButton(R.string.scanning_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.scanning_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            setResult(android.app.Activity.RESULT_OK);
                                            finish();
                                        }
                                    })
                            .create();
                    break;

                // The market intent is started only when createMarketIntent returns non-null.
                // Otherwise the Rate button just closes the dialog.
                case 4:
                    // dialog_unlock: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(4)
                            .setTitle(R.string.unlock_dialog_title)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setMessage(message)
                            .setPositiveButton(R.string.btn_rate,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent marketIntent = PhotoUtil.createMarketIntent(getString(
                                                    R.string.market_id));
                                            if (marketIntent != null) {
                                                startActivity(marketIntent);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.btn_close,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // The body text needs currentAlbum.name, so without a current album a text message
                // is shown instead and no dialog is built.
                case 5:
                    // dialog_move: construct MessageDialog
                    if (currentAlbum != null) {
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(5)
                                .setTitle(R.string.move_dialog_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(getString(R.string.move_dialog_body, currentAlbum.name))
                                .setPositiveButton(R.string.move_dialog_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                ViewPhotoList.performMove(ViewPhotoList.this);
                                            }
                                        })
                                .setNegativeButton(R.string.move_dialog_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Declining rolls back the destination pick and
                                                // hides the controls and input, so the screen
                                                // returns to its pre-move state.
                                                cancelDestinationSelection();
                                                hideControls();
                                                hideInput();
                                            }
                                        })
                                .create();
                    } else {
                        showTextResource(R.string.as_no_destination, true);
                    }
                    break;

                // currentInfo is read both while building the text and again when Yes is pressed.
                // If it is null at build time, the catch below reports move_dup_err and shows no
                // dialog.
                case 6:
                    // dialog_move_dup: construct MessageDialog
                    try {
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(5)
                                .setTitle(R.string.move_dup_dialog_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(getString(R.string.move_dup_dialog_body, currentInfo.getDestAlbumName()))
                                .setPositiveButton(R.string.move_dup_dialog_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The MoveBundle is read from the field at click
                                                // time, not captured at build time. A change to
                                                // currentInfo in between changes what gets moved.
                                                startMoveOperation(currentInfo);
                                            }
                                        })
                                .setNegativeButton(R.string.move_dup_dialog_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                cancelDestinationSelection();
                                                hideControls();
                                                hideInput();
                                            }
                                        })
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.move_dup_err, true);
                    }
                    break;

                // The title depends on pendingAction: 1 shows the "save" title, and any other
                // value shows the "move" title.
                case 7:
                    // dialog_move_destination: construct AlbumSelectDialog
                    int moveResId = pendingAction == 1 ? R.string.as_panel_title_save
                            : R.string.as_panel_title_move;
                    activeDialog = new AlbumSelectDialog.Builder(this)
                            .applyStyle()
                            .setTitle(getString(moveResId))
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        // A failure while applying the name, such as a missing
                                        // name box, is logged and reported as move_none instead of
                                        // crashing the click handler.
                                        ViewPhotoList.applyAlbumName(ViewPhotoList.this, ((AlbumSelectDialog) dialog).getNameBox().getText().toString());
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.move_none);
                                    }
                                }
                            })
                            .setKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    // Acts only on the first ACTION_DOWN of Enter. The
                                    // repeat-count check keeps a held key from applying the name
                                    // more than once.
                                    if (event.getAction() == KeyEvent.ACTION_DOWN
                                            && keyCode == KeyEvent.KEYCODE_ENTER
                                            && event.getRepeatCount() == 0) {
                                        try {
                                            // The listener receives the EditText, not the dialog,
                                            // so it dismisses through activeDialog. That field
                                            // still holds this dialog because no other dialog is
                                            // built while it is open.
                                            activeDialog.dismiss();
                                            ViewPhotoList.applyAlbumName(ViewPhotoList.this, ((EditText) v).getText().toString());
                                            // Returning true only on success consumes the key. If
                                            // applying the name throws, false is returned and the
                                            // key passes on to default handling.
                                            return true;
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                        }
                                    }
                                    return false;
                                }
                            })
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The negative button dismisses and then restarts destination
                                    // selection, so the user can pick again. The neutral button
                                    // only closes.
                                    startDestinationSelection();
                                }
                            })
                            .setNeutralButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                // Each rotate button passes its angle in degrees (90, 180 or 270) to
                // startEditTask. Any failure is reported as edit_none.
                case 8:
                    // dialog_rotate: construct RotateDialog
                    activeDialog = new RotateDialog.Builder(this)
                            .applyStyle()
                            .setRotate90Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.this.startEditTask(90);
                                    } catch (Exception e) {

                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.edit_none);
                                    }
                                }
                            })
                            .setRotate180Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.this.startEditTask(180);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.edit_none);
                                    }
                                }
                            })
                            .setRotate270Listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        ViewPhotoList.this.startEditTask(270);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.edit_none);
                                    }
                                }
                            })
                            .setNegativeListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                case 9:
                    // dialog_low_storage: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(9)
                            .setTitle(R.string.low_storage_dialog_header)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.low_storage_dialog_body)
                            .setPositiveButton(R.string.low_storage_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // The welcome flag is set only from the OK button. Closing the dialog any other
                // way leaves it unset.
                case 10:
                    // dialog_welcome: construct MessageDialog with icon, title, ok button
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(10)
                            .setTitle(R.string.welcome_dialog_header)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setPositiveButton(R.string.welcome_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The flag is saved before the dismiss call.
                                            PhotoSettings.setWelcomeShown(true);
                                            dialog.dismiss();
                                        }
                                    })
                            .createWithContent(R.layout.photo_welcome_dialog);
                    break;

                case 11:
                    // dialog_image_error: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(11)
                            .setTitle(R.string.image_dialog_header)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setMessage(message)
                            .setNegativeButton(R.string.image_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                case 12:
                    // dialog_slideshow_multi: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(12)
                            .setTitle(R.string.slideshow_multi_dialog_header)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(R.string.slideshow_multi_dialog_body)
                            .setPositiveButton(R.string.slideshow_multi_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ViewPhotoList.startSlideshow(ViewPhotoList.this);
                                            AppStatsManager.recordSlideshowMulti();
                                        }
                                    })
                            .setNegativeButton(R.string.slideshow_multi_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                case 13:
                    // dialog_info: construct MessageDialog
                    String customTitle = null;
                    if (extras != null) customTitle = extras.getString("dialog_title");
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(13)
                            .setTitle(customTitle != null && customTitle.length() > 0 ? customTitle
                                    : context.getString(R.string.info_dialog_title))
                            .setIcon(R.drawable.mark_icon_glow)
                            .setMessage(message)
                            .setPositiveButton(R.string.info_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                // Needs extras holding "exitOnCancel" and "picUri". If extras is null, the catch
                // below reports err_set_wallpaper and no dialog is shown.
                case 14:
                    // dialog_wallpaper: construct WallpaperDialog
                    try {
                        final boolean exitOnCancel = extras.getBoolean("exitOnCancel");
                        final Uri picUri = Uri.parse(extras.getString("picUri"));
                        activeDialog = new WallpaperDialog.Builder(this)
                                .applyStyle()
                                .setFillListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            // The third argument picks the layout: 0 for the fill
                                            // button, 1 for center, 2 for fill height.
                                            ViewPhotoList.applyWallpaper(ViewPhotoList.this, picUri, 0, exitOnCancel);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                            ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.edit_none);
                                        }
                                    }
                                })
                                .setCenterListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            ViewPhotoList.applyWallpaper(ViewPhotoList.this, picUri, 1, exitOnCancel);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                            ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.edit_none);
                                        }
                                    }
                                })
                                .setFillHeightListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        try {
                                            ViewPhotoList.applyWallpaper(ViewPhotoList.this, picUri, 2, exitOnCancel);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                            ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.edit_none);
                                        }
                                    }
                                })
                                .setNegativeListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.err_set_wallpaper, true);
                    }
                    break;

                case 15:
                    try {
                        // Bundle.getInt returns 0 when "numFiles" is absent, so a bundle without
                        // the key shows a count of 0. A null extras bundle is caught below.
                        int numFiles = extras.getInt("numFiles");
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(15)
                                .setTitle(R.string.trash_panel_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(getString(R.string.trash_panel_description, numFiles))
                                .setPositiveButton(R.string.trash_panel_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                startTrashDeletion();
                                            }
                                        })
                                .setNegativeButton(R.string.trash_panel_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.move_dup_err, true);
                    }
                    break;

                // The metadata editor serves two targets, chosen by panel_type. With 0, an Album
                // is built from extras and its metadata is saved. With 1, item metadata is saved
                // using image_id, provider_type, filename and filesize. Any other value saves
                // nothing. A failure while reading extras or building the Album is reported as
                // err_edit_metadata.
                case 16:
                    try {
                        final int panelType = extras.getInt("panel_type");
                        final String title = extras.getString("title");
                        final String desc = extras.getString("desc");
                        final String filename = extras.getString("filename");
                        final long filesize = extras.getLong("filesize");
                        final String uri = extras.getString("uri");
                        final int imageId = extras.getInt("image_id");
                        final int providerType = extras.getInt("provider_type");
                        final Album album = (panelType == 0) ? new Album(extras) : null;
                        activeDialog = new MetadataDialog.Builder(this)
                                .applyStyle()
                                .setTitleKeyListener(new View.OnKeyListener() {
                                    @Override
                                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                                        // Consumes the first Enter press without acting on it.
                                        // This keeps Enter from doing anything in the title field.
                                        // The desc field below does the same.
                                        return event.getAction() == KeyEvent.ACTION_DOWN
                                                && keyCode == KeyEvent.KEYCODE_ENTER
                                                && event.getRepeatCount() == 0;
                                    }
                                })
                                .setDescKeyListener(new View.OnKeyListener() {
                                    @Override
                                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                                        return event.getAction() == KeyEvent.ACTION_DOWN
                                                && keyCode == KeyEvent.KEYCODE_ENTER
                                                && event.getRepeatCount() == 0;
                                    }
                                })
                                .setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A save failure is only logged. The dismiss after the try
                                        // still runs, so the dialog closes whether or not the save
                                        // worked.
                                        try {
                                            String newTitle = ((MetadataDialog) dialog).getTitleBox().getText().toString();
                                            String newDesc = ((MetadataDialog) dialog).getDescBox().getText().toString();
                                            Record rec = new Record();
                                            rec.title = newTitle;
                                            // The description text is stored in rec.path.
                                            rec.path = newDesc;
                                            if (panelType == 0)
                                                ViewPhotoList.saveAlbumMetadata(ViewPhotoList.this, album.getAlbumId(), rec);
                                            else if (panelType == 1)
                                                ViewPhotoList.saveItemMetadata(ViewPhotoList.this, imageId, providerType, filename, filesize, rec);
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setTitleText(title)
                                .setDescText(desc)
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.err_edit_metadata, true);
                    }
                    break;

                // The debug dialog resets state from its OK button. It clears the EULA and welcome
                // flags, sets the last version to -1, zeroes favorites 0 to 2, clears album prefs,
                // disables the dialog flag, resets the last backup time, deletes album_s.dat under
                // the preferred data path, and turns off two feature flags. The next launch then
                // behaves much like a first run.
                case 17:
                    // dialog_debug: construct MessageDialog
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(17)
                            .setTitle(R.string.debug_dialog_title)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(AppStatsManager.getReportText() + AppStatsManager.getDebugSummary())
                            .setNegativeButton(R.string.debug_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            PhotoSettings.setEulaAccepted(false);
                                            PhotoSettings.setWelcomeShown(false);
                                            PhotoSettings.setLastVersion(-1);
                                            PhotoSettings.setFavorite(0, 0);
                                            PhotoSettings.setFavorite(1, 0);
                                            PhotoSettings.setFavorite(2, 0);
                                            PhotoSettings.clearAlbumPref(Integer.MIN_VALUE);
                                            PhotoSettings.setFlDialogEnabled(false);
                                            PhotoSettings.setLastBackupTime(0);
                                            // The file path is built from the resolved preferred
                                            // storage path, so the file removed depends on where
                                            // StorageUtils resolves "FishBowlPhoto/.data" at that
                                            // moment.
                                            File dat = new File(StorageUtils.resolvePreferredPath("FishBowlPhoto/.data") + "/album_s.dat");
                                            StorageUtils.deleteIfExists(dat);
                                            FeatureFlags.disableI32b();
                                            FeatureFlags.disableAshuf();
                                        }
                                    })
                            .create();
                    break;

                case 18:
                    // Confirm powershare
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(18)
                            .setTitle(R.string.powershare_dialog_title)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(R.string.powershare_dialog_body)
                            .setPositiveButton(R.string.powershare_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Sharing is started before the dismiss call, and the
                                            // stat is recorded only on this Yes path.
                                            startShareMarked(true);
                                            AppStatsManager.recordPowerShare();
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.powershare_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                case 19:
                    // dialog_add_fav: construct MessageDialog
                    final int position = extras.getInt("position");
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(19)
                            .setTitle(R.string.add_fav_dialog_header)
                            .setIcon(R.drawable.btn_maybe_pressed)
                            .setMessage(R.string.add_fav_dialog_body)
                            .setPositiveButton(R.string.image_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The position is captured at build time and written
                                            // to currentPosition only when OK is pressed. Cancel
                                            // leaves the current position as it is.
                                            photoView.setRenderVisible(true);
                                            ViewPhotoList.this.currentPosition = position;
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.slideshow_multi_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                case 20:
                    // dialog_whatsnew: construct MessageDialog with icon and custom content
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(20)
                            .setTitle(R.string.whatsnew_dialog_title)
                            .setIcon(R.drawable.mark_icon_glow)
                            .setPositiveButton(R.string.whatsnew_dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only a positive version code is stored. A code of 0
                                            // or below leaves the recorded last version unchanged,
                                            // so the dialog is not marked as seen.
                                            if (PhotoSettings.getVersionCode() > 0) {
                                                PhotoSettings.setLastVersion(PhotoSettings.getVersionCode());
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .createWithContent(R.layout.photo_whats_new_dialog);
                    break;

                case 21:
                    // Hide options dialog
                    Album tempAlbum = null;
                    boolean optionsDialog3 = false;
                    if (extras != null) {
                        try {
                            tempAlbum = new Album(extras);
                        } catch (AlbumConversionException e) {
                            // no album in the extras
                        }
                        // Whether to offer the subfolder choice comes from
                        // "includeSubfolderOption" and defaults to false.
                        optionsDialog3 = extras.getBoolean("includeSubfolderOption", false);
                    }
                    final Album hideAlbum = tempAlbum;
                    HideOptionsDialog.Builder hideBuilder = new HideOptionsDialog.Builder(this)
                            .applyStyle()
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean subfolders = ((HideOptionsDialog) dialog).isChecked();
                                        ViewPhotoList.hideAlbumFrames(ViewPhotoList.this, hideAlbum, subfolders);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.hide_error);
                                    }
                                }
                            })
                            .setOption2Button(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean subChecked = ((HideOptionsDialog) dialog).isChecked();
                                        // The checkbox state is written back into the same extras
                                        // bundle under "subfolderChecked". Case 22 reads it from
                                        // there. When extras is null, case 22 falls back to false.
                                        if (extras != null) {
                                            if (subChecked)
                                                extras.putBoolean("subfolderChecked", true);
                                            else
                                                extras.putBoolean("subfolderChecked", false);
                                        }
                                        // Opening case 22 replaces activeDialog. This dialog was
                                        // already dismissed above, so the dismiss at the top of
                                        // buildDialog finds nothing showing.
                                        buildDialog(22, null, extras);
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.locker_none);
                                    }
                                }
                            });
                    FeatureFlags.isAlwaysEnabled();
                    activeDialog = hideBuilder
                            .hideOption2()
                            .setOption3Shown(optionsDialog3)
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                // Locker confirmation. Both the album and the subfolder choice are optional, and
                // the subfolder text is added to the body only when "subfolderChecked" is true.
                case 22:
                    // Confirm moving to the locker
                    try {
                        Album albumFinal = null;
                        boolean subfolderChecked = false;
                        if (extras != null) {
                            try {
                                albumFinal = new Album(extras);
                            } catch (AlbumConversionException e) {
                                // no album in the extras
                            }
                            subfolderChecked = extras.getBoolean("subfolderChecked", false);
                        }
                        final Album lockAlbum = albumFinal;
                        final boolean lockSubfolders = subfolderChecked;
                        StringBuffer desc = new StringBuffer(getString(R.string.locker_panel_description));
                        if (subfolderChecked) {
                            desc.append(getString(R.string.locker_panel_subfolder));
                        }
                        activeDialog = new MessageDialog.Builder(this)
                                .setDialogId(22)
                                .setTitle(R.string.locker_panel_title)
                                .setIcon(R.drawable.btn_maybe_pressed)
                                .setMessage(desc.toString())
                                .setPositiveButton(R.string.trash_panel_btn_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                try {
                                                    // multiSelectMode is read when the button is
                                                    // pressed, not when the dialog is built. In
                                                    // multi-select mode the marked frames are locked,
                                                    // along with subfolders if that was checked.
                                                    // Otherwise an album from extras is locked without
                                                    // subfolders. With neither, the marked frames are
                                                    // locked without subfolders.
                                                    if (ViewPhotoList.this.multiSelectMode) {
                                                        if (lockSubfolders)
                                                            ViewPhotoList.this.lockMarkedFrames(true);
                                                        else
                                                            ViewPhotoList.this.lockMarkedFrames(false);
                                                    } else if (lockAlbum != null) {
                                                        ViewPhotoList.this.lockFramesInAlbum(lockAlbum, false);
                                                    } else {
                                                        ViewPhotoList.this.lockMarkedFrames(false);
                                                    }
                                                } catch (Exception e) {
                                                    AppLog.logError("ViewPhotoList", e, null);
                                                    ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.locker_none);
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.trash_panel_btn_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                    } catch (Exception e) {
                        AppLog.logError("ViewPhotoList", e, null);
                        showTextResource(R.string.move_dup_err, true);
                    }
                    break;

                // Same layout as case 2, but Yes trashes the album through moveAlbumToTrash
                // instead of the folder.
                case 23:
                    // Confirm deleting the album
                    activeDialog = new MessageDialog.Builder(this)
                            .setDialogId(23)
                            .setTitle(R.string.delete_dialog_title)
                            .setIcon(R.drawable.icon_delete)
                            .setMessage(message)
                            .setPositiveButton(R.string.delete_dialog_btn_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            moveAlbumToTrash();
                                        }
                                    })
                            .setNegativeButton(R.string.delete_dialog_btn_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    break;

                case 24:
                    // Text entry dialog
                    activeDialog = new PasswordDialog.Builder(this)
                            .applyStyle()
                            .setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        String input = ((PasswordDialog) dialog).getPasswordBox().getText().toString();
                                        ViewPhotoList.this.verifyPassword(input);
                                    } catch (Exception e) {

                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.move_none);
                                    }
                                }
                            })
                            .setEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    // Fires on the IME Done action, or on the first Enter
                                    // key-down. The || short-circuits, so event is read only when
                                    // the action is not Done.
                                    if (actionId == EditorInfo.IME_ACTION_DONE
                                            || (event.getAction() == KeyEvent.ACTION_DOWN
                                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                            && event.getRepeatCount() == 0)) {
                                        try {
                                            // As in case 7, the listener gets the text view rather
                                            // than the dialog, so the dismiss goes through
                                            // activeDialog.
                                            activeDialog.dismiss();
                                            ViewPhotoList.this.verifyPassword(((EditText) v).getText().toString());
                                            return true;
                                        } catch (Exception e) {
                                            AppLog.logError("ViewPhotoList", e, null);
                                        }
                                    }
                                    return false;
                                }
                            })
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

                // extras must be non-null and is read outside the inner try. A missing bundle ends
                // in the outer catch with no dialog. "powerShare" defaults to false.
                case 25:
                    // Share size picker
                    final boolean powerShare = extras.getBoolean("powerShare", false);
                    activeDialog = new ShareDialog.Builder(this)
                            .applyStyle()
                            .setQualityListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        boolean saveSelection = ((ShareDialog) dialog).isChecked();
                                        // The which value is compared with the radio button ids.
                                        // Index 1 (medium) is the default when none matches. For
                                        // example, radio_full gives 3, which picks
                                        // PhotoSettings.getShareSizeAt(3).
                                        int qualityIndex = 1;
                                        if (which == R.id.radio_low)
                                            qualityIndex = 0;
                                        else if (which == R.id.radio_medium)
                                            qualityIndex = 1;
                                        else if (which == R.id.radio_high)
                                            qualityIndex = 2;
                                        else if (which == R.id.radio_full)
                                            qualityIndex = 3;
                                        ViewPhotoList.this.shareMarkedFrames(PhotoSettings.getShareSizeAt(qualityIndex), powerShare);
                                        // Sharing starts first. The chosen quality is saved only
                                        // when the box is ticked, and then on a new thread so the
                                        // click does not wait on storage.
                                        if (saveSelection) {
                                            // qualityIndex is reassigned above, so the Runnable
                                            // captures this final copy instead.
                                            final int idx = qualityIndex;
                                            PhotoUtil.runOnNewThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PhotoSettings.setShareQuality((Activity) ViewPhotoList.this.context, idx);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        AppLog.logError("ViewPhotoList", e, null);
                                        ViewPhotoList.showErrorText(ViewPhotoList.this, R.string.share_resize_none);
                                    }
                                }
                            })
                            .setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    break;

            }

            // Applied to every dialog built here: the first Search key press is consumed, so it
            // does not start a search over the dialog. All other keys fall through.
            if (activeDialog != null) {
                activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                    }
                });
                // No dialog is shown while the activity is finishing, because showing a window for
                // a closing activity can fail. activeDialog still holds the built dialog.
                if (!isFinishing()) activeDialog.show();
            }
        } catch (Exception e) {
            AppLog.logError("ViewPhotoList", e, null);
        }
    }

}

/*
 * Builds each dialog through its Builder on a Robolectric activity, shows it, clicks or checks a
 * view found by id, and asserts what the listener recorded. Every listener made by listener(name)
 * writes "name:which" into the shared field choice, so each assertion reads the most recent
 * callback. Where one test clicks twice, the second write replaces the first before it is checked.
 * Text boxes are filled after the dialog is shown, and the test reads them back through the
 * dialog's getters.
 */
package com.privono.lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.privono.lib.ResourceIds.Drawables;
import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Strings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each dialog, built as ViewPhotoList.buildDialog builds it, reports the user's choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * A fresh activity for each test, made in setUp.
	 */
	private Activity activity;
	/** The last choice a listener got: "name:which". */
	private String choice;

	/**
	 * Key listener that consumes no key, passed where a builder asks for one.
	 */
	private static final View.OnKeyListener NO_KEYS = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return false;
		}
	};

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume, so a dialog can be shown on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Each call returns a new listener tagged with name; for example listener("ok") on a positive
	 * button leaves choice as "ok:-1", since BUTTON_POSITIVE is -1.
	 */
	private DialogInterface.OnClickListener listener(final String name) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				choice = name + ":" + which;
			}
		};
	}

	/**
	 * The view is looked up only after show(), so content a dialog builds while being shown is
	 * found too; the unchecked cast lets callers take the view type they assign to.
	 */
	private <T extends View> T show(Dialog dialog, int id) {
		dialog.show();
		return (T) dialog.findViewById(id);
	}

	@Test
	public void messageDialogReportsButtonAndShowsContent() {
		MessageDialog dialog = new MessageDialog.Builder(activity).setDialogId(1)
				.setTitle(Strings.crop_save_text).setIcon(Drawables.ic_warning)
				.setMessage(Strings.locker_setup_desc)
				.setPositiveButton(Strings.locker_btn_ok, listener("ok")).create();
		show(dialog, Ids.positiveButton).performClick();
		assertEquals("ok:" + DialogInterface.BUTTON_POSITIVE, choice);
		assertEquals(activity.getString(Strings.crop_save_text), ((TextView) dialog.findViewById(Ids.title)).getText().toString());
		// A message dialog given only a positive button keeps its negative button hidden.
		assertEquals(View.GONE, dialog.findViewById(Ids.negativeButton).getVisibility());

		MessageDialog welcome = new MessageDialog.Builder(activity).setDialogId(10)
				.setTitle(Strings.qs_header).createWithContent(Layouts.quickaction_item);
		// createWithContent puts the given layout into the content area, which then holds it as
		// its single child.
		LinearLayout content = show(welcome, Ids.content);
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void albumSelectDialogGivesTypedName() {
		AlbumSelectDialog dialog = new AlbumSelectDialog.Builder(activity).applyStyle().setTitle("Move")
				.setPositiveButton(listener("new")).setNegativeButton(listener("pick"))
.setKeyListener(NO_KEYS).create();
		View go = show(dialog, Ids.newAlbumGoButton);
		dialog.getNameBox().setText("Trips");
		go.performClick();
		assertEquals("new:" + DialogInterface.BUTTON_POSITIVE, choice);
		assertEquals("Trips", dialog.getNameBox().getText().toString());
		// The existing-album button runs the listener given to setNegativeButton yet still reports
		// BUTTON_POSITIVE, so only the listener name tells the two buttons apart.
		dialog.findViewById(Ids.existingAlbumGoButton).performClick();
		assertEquals("pick:" + DialogInterface.BUTTON_POSITIVE, choice);
	}

	@Test
	public void hideOptionsDialogGivesOptionAndSubfolders() {
		HideOptionsDialog dialog = new HideOptionsDialog.Builder(activity).applyStyle()
				.setPositiveButton(listener("hide")).setOption2Button(listener("lock"))
				.setOption3Shown(true).create();
		// The subfolder box is ticked before the option-2 click, and isChecked is expected to
		// still report it afterwards.
		show(dialog, Ids.checkbox_subfolder).performClick();
		dialog.findViewById(Ids.option2GoButton).performClick();
		// option2GoButton reaches the listener given to setOption2Button, again with
		// BUTTON_POSITIVE.
		assertEquals("lock:" + DialogInterface.BUTTON_POSITIVE, choice);
		assertTrue(dialog.isChecked());
	}

	@Test
	public void metadataDialogSavesEditedTitle() {
		MetadataDialog dialog = new MetadataDialog.Builder(activity).applyStyle()
				.setPositiveButton(listener("save")).setTitleKeyListener(NO_KEYS).setTitleText("Old").create();
		View save = show(dialog, Ids.save_button);
		// The text given through setTitleText("Old") is replaced before saving, so the assertion
		// shows the box holds the edited title.
		dialog.getTitleBox().setText("Beach");
		save.performClick();
		assertEquals("save:" + DialogInterface.BUTTON_POSITIVE, choice);
		assertEquals("Beach", dialog.getTitleBox().getText().toString());
	}

	@Test
	public void passwordDialogGivesPassword() {
		PasswordDialog dialog = new PasswordDialog.Builder(activity).applyStyle()
				.setPositiveButton(listener("go")).setEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						return false;
					}
				}).create();
		View go = show(dialog, Ids.passwordGoButton);
		// Typed after show, as a user would, and read back through getPasswordBox.
		dialog.getPasswordBox().setText("secret");
		go.performClick();
		assertEquals("go:" + DialogInterface.BUTTON_POSITIVE, choice);
		assertEquals("secret", dialog.getPasswordBox().getText().toString());
	}

	@Test
	public void rotateDialogGivesAngle() {
		RotateDialog dialog = new RotateDialog.Builder(activity).applyStyle().setRotate90Listener(listener("90"))
				.setRotate180Listener(listener("180")).setRotate270Listener(listener("270")).create();
		show(dialog, Ids.button180).performClick();
		// Only the listener name is asserted for rotation; the which value is left unchecked.
		assertTrue(choice.startsWith("180:"));
	}

	@Test
	public void shareDialogGivesPickedSize() {
		ShareDialog dialog = new ShareDialog.Builder(activity).applyStyle().setQualityListener(listener("size")).create();
		((RadioButton) show(dialog, Ids.radio_high)).setChecked(true);
		assertEquals("size:" + Ids.radio_high, choice);
	}

	@Test
	public void wallpaperDialogGivesMode() {
		WallpaperDialog dialog = new WallpaperDialog.Builder(activity).applyStyle().setFillListener(listener("fill"))
				.setCenterListener(listener("center")).setFillHeightListener(listener("fillHeight")).create();
		show(dialog, Ids.buttonCenter).performClick();
		// As with rotation, only the listener name is asserted.
		assertTrue(choice.startsWith("center:"));
	}
}

/*
 * Builds a themed dialog from the album-select panel and connects its two go buttons, its close
 * image and, optionally, its name field to listeners supplied by the caller. Callers chain Builder
 * setters and then call create(). create() inflates the panel, fills in the title, attaches each
 * listener that was set and returns the dialog. Every view click is passed on to the matching
 * DialogInterface listener, with the new dialog as the first argument. The dialog keeps the name
 * field only when a key listener was given, so getNameBox() returns null otherwise.
 */
package com.privono.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class AlbumSelectDialog extends Dialog {
	/**
	 * Set by the builder only when a key listener is supplied, and null otherwise, so a caller
	 * that reads the typed album name must also set a key listener.
	 */
	private EditText nameBox;
	@SuppressWarnings("unused")
	private int resourceId;

	public AlbumSelectDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}

	public void setNameBox(EditText nameBox) {
		this.nameBox = nameBox;
	}

	public EditText getNameBox() {
		return nameBox;
	}
	
	static public final class Builder {
		private Context context;
		private String title;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener neutralListener;
		private View.OnKeyListener keyListener;
		
		/**
		 * Passed to the dialog's constructor as its resourceId; it stays 0 unless applyStyle() is
		 * called before create().
		 */
		private int style;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			this.style = 7;
			
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			
			return this;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveListener = listener;
			
			return this;
		}
		
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
			
			return this;
		}
		
		public Builder setNeutralButton(DialogInterface.OnClickListener listener) {
			this.neutralListener = listener;
			
			return this;
		}
		
		public Builder setKeyListener(View.OnKeyListener listener) {
			this.keyListener = listener;
			
			return this;
		}
		
		public AlbumSelectDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final AlbumSelectDialog dialog = new AlbumSelectDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.photo_album_select_panel, null);
			
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// With no title set, the layout's own title text is left as inflated.
			if (title != null) {
				((TextView) layout.findViewById(Ids.title)).setText(title);
			}
			
			if (positiveListener != null) {
				((Button) layout.findViewById(Ids.newAlbumGoButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This anonymous class reads the builder's listener field at click time,
						// not when create() ran, so calling setPositiveButton again on the same
						// builder changes what this dialog's button does.
						positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (negativeListener != null) {
				((Button) layout.findViewById(Ids.existingAlbumGoButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (neutralListener != null) {
				((ImageView) layout.findViewById(Ids.negativeView))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						neutralListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
			
			// The name field is looked up and stored only inside this branch. Key events are
			// passed through unchanged, and the caller's return value decides whether the event is
			// consumed.
			if (keyListener != null) {
				dialog.setNameBox((EditText)layout.findViewById(Ids.move_edit_text));
				dialog.getNameBox().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return keyListener.onKey(v, keyCode, event);
					}
				});
			}
			
			// None of the handlers wired above dismiss the dialog, so each listener must call
			// dismiss() or cancel() on the dialog it receives if the dialog should close.
			dialog.setContentView(layout);
			
			return dialog;
		}
	}	
}

/*
 * Builds a themed dialog from the metadata panel with editable title and description fields, a
 * save button and a close image. Builder setters record listeners and the starting texts. create()
 * inflates the panel and wires the buttons. For each field it then stores the EditText on the
 * dialog, forwards the field's key events and fills in the starting text. A field is stored and
 * filled only when its key listener was given, so for a field without one the getter returns null
 * and its starting text is dropped.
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

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class MetadataDialog extends Dialog {
	private EditText titleBox;
	private EditText descBox;
	@SuppressWarnings("unused")
	private int resourceId;
	
	public MetadataDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}

	public void setTitleBox(EditText titleBox) {
		this.titleBox = titleBox;
	}
	
	/**
	 * Requires setTitleBox first. Non-empty text is selected in full so that the first keystroke
	 * replaces it; null or empty text leaves nothing to select.
	 */
	public void setTitleText(String text) {
		titleBox.setText(text);
		if (text != null && text.length() > 0)
			titleBox.selectAll();
	}

	public EditText getTitleBox() {
		return titleBox;
	}

	public void setDescBox(EditText descBox) {
		this.descBox = descBox;
	}
	
	/**
	 * Requires setDescBox first. Unlike the title, the text is not selected.
	 */
	public void setDescText(String text) {
		descBox.setText(text);
	}

	public EditText getDescBox() {
		return descBox;
	}
	
	static public final class Builder {
		private Context context;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private View.OnKeyListener titleKeyListener;
		private View.OnKeyListener descKeyListener;
		private String titleText;
		private String descText;
		
		/**
		 * Passed as the dialog's resourceId; it stays 0 unless applyStyle() is called.
		 */
		private int style;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			this.style = 16;
			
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
		
		public Builder setTitleKeyListener(View.OnKeyListener listener) {
			this.titleKeyListener = listener;
			
			return this;
		}
		
		public Builder setDescKeyListener(View.OnKeyListener listener) {
			this.descKeyListener = listener;
			
			return this;
		}
		
		public Builder setTitleText(String text) {
			this.titleText = text;
			
			return this;
		}
		
		public Builder setDescText(String text) {
			this.descText = text;
			
			return this;
		}
		
		public MetadataDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final MetadataDialog dialog = new MetadataDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.photo_metadata_panel, null);
			
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if (positiveListener != null) {
				((Button) layout.findViewById(Ids.save_button))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the builder's field at click time, so setting a new listener on
						// the builder after create() also changes this dialog.
						positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (negativeListener != null) {
				((ImageView) layout.findViewById(Ids.negativeView))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The close image does not dismiss the dialog by itself, so this listener
						// must call dismiss() or cancel() if the dialog should close.
						negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}

			if (titleKeyListener != null) {
				dialog.setTitleBox((EditText)layout.findViewById(Ids.metadata_edit_title));
				dialog.getTitleBox().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return titleKeyListener.onKey(v, keyCode, event);
					}
				});
				// Runs after setTitleBox, which setTitleText needs. A null starting text leaves
				// the field's inflated text in place.
				if (titleText != null)
					dialog.setTitleText(titleText);
			}

			if (descKeyListener != null) {
				dialog.setDescBox((EditText)layout.findViewById(Ids.metadata_edit_desc));
				dialog.getDescBox().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return descKeyListener.onKey(v, keyCode, event);
					}
				});
				// Same order as the title: the box is stored before setDescText uses it.
				if (descText != null)
					dialog.setDescText(descText);
			}
						
			dialog.setContentView(layout);
			
			return dialog;
		}
	}	
}

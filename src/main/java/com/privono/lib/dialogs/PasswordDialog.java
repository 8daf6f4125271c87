/*
 * Builds a themed dialog from the password panel with a go button, a close image and a password
 * field. create() inflates the panel and wires whichever button listeners were set. When an editor
 * action listener is given, it also stores the password field on the dialog and forwards the
 * field's editor actions, such as the soft keyboard's action key, to that listener. Callers read
 * the entered text through getPasswordBox(), which is null unless an editor action listener was
 * set.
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

public final class PasswordDialog extends Dialog {
	/**
	 * Assigned only by create(), and only when an editor action listener is present.
	 */
	private EditText passwordBox;
	@SuppressWarnings("unused")
	private int resourceId;

	public PasswordDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}

	public void setPasswordBox(EditText passwordBox) {
		this.passwordBox = passwordBox;
	}

	public EditText getPasswordBox() {
		return passwordBox;
	}
	
	static public final class Builder {
		private Context context;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private TextView.OnEditorActionListener editorActionListener;
		/**
		 * Passed as the dialog's resourceId; it stays 0 unless applyStyle() is called.
		 */
		private int style;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			this.style = 24;
			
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
		
		public Builder setEditorActionListener(TextView.OnEditorActionListener listener) {
			this.editorActionListener = listener;
			
			return this;
		}
		
		public PasswordDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final PasswordDialog dialog = new PasswordDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.locker_password_panel, null);
			
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if (positiveListener != null) {
				((Button) layout.findViewById(Ids.passwordGoButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only clicks on the go button reach this listener; a keyboard action on
						// the field goes to the editor action listener instead.
						positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (negativeListener != null) {
				((ImageView) layout.findViewById(Ids.negativeView))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}
			
			if (editorActionListener != null) {
				// The field is stored before the listener is set, because the next line reads it
				// back through getPasswordBox().
				dialog.setPasswordBox((EditText)layout.findViewById(Ids.locker_pwd_box));
				dialog.getPasswordBox().setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The caller's return value is passed straight back: true marks the action
						// as handled.
						return editorActionListener.onEditorAction(v, actionId, event);
					}
				});
			}
			
			dialog.setContentView(layout);
			
			return dialog;
		}
	}	
}

/*
 * Builds a themed dialog from the hide panel with up to two option buttons, a close image and an
 * optional subfolder checkbox, all wired to listeners supplied by the caller. Builder setters
 * record the listeners and the visibility flags. create() then inflates the panel, stores the
 * checkbox on the dialog, wires each listener that was set, hides the option 2 or option 3 rows
 * according to the flags and returns the dialog. Callers read the checkbox through isChecked(),
 * typically from inside a button listener.
 */
package com.privono.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class HideOptionsDialog extends Dialog {
	private CheckBox checkBox;
	@SuppressWarnings("unused")
	private int resourceId;
	
	public HideOptionsDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}
		
	/**
	 * Needs create() to have stored the checkbox. It returns the box's current state even when the
	 * option 3 row was hidden.
	 */
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}
	
	static public final class Builder {
		private Context context;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener option2Listener;
		private int style;
		/**
		 * Both flags default to false, so option 2 is shown and wired by default, and the checkbox
		 * row is hidden unless setOption3Shown(true) is called.
		 */
		private boolean option2Hidden = false;
		private boolean option3Shown = false;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			this.style = 21;
			
			return this;
		}

		public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveListener = listener;
			
			return this;
		}
		
		public Builder setOption2Button(DialogInterface.OnClickListener listener) {
			this.option2Listener = listener;
			
			return this;
		}
		
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
			
			return this;
		}
		
		public Builder hideOption2() {
			this.option2Hidden = false;
			
			return this;
		}
		
		public Builder setOption3Shown(boolean shown) {
			this.option3Shown = shown;
			
			return this;
		}
		
		public HideOptionsDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final HideOptionsDialog dialog = new HideOptionsDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.photo_hide_panel, null);
			
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Stored before the visibility steps below, so isChecked() works whether or not the
			// checkbox row is later set GONE.
			dialog.setCheckBox((CheckBox)layout.findViewById(Ids.checkbox_subfolder));
			
			if (positiveListener != null) {
				((Button) layout.findViewById(Ids.option1GoButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			// When option2Hidden is true, option 2 gets no click listener even if one was set. The
			// null checks let a layout without these rows still build.
			if (option2Hidden) {
				View option2divider = layout.findViewById(Ids.option2divider);
				if (option2divider != null)
					option2divider.setVisibility(View.GONE);
				View option2line = layout.findViewById(Ids.option2line);
				if (option2line != null)
					option2line.setVisibility(View.GONE);
			}
			else if (option2Listener != null) {
				((Button) layout.findViewById(Ids.option2GoButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Option 2 reports BUTTON_POSITIVE just as option 1 does, so one listener
						// shared by both cannot tell them apart by its which argument.
						option2Listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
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
			
			// GONE removes the checkbox and its divider from the layout pass, so they take up no
			// space, rather than only making them invisible.
			if (!option3Shown) {
				CheckBox cb = ((CheckBox) layout.findViewById(Ids.checkbox_subfolder));
				if (cb != null)
					cb.setVisibility(View.GONE);
				View option3divider = layout.findViewById(Ids.option3divider);
				if (option3divider != null)
					option3divider.setVisibility(View.GONE);
			}
			
			dialog.setContentView(layout);
			
			return dialog;
		}
	}
}

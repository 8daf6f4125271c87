/*
 * Builds a themed dialog from the share panel with a quality radio group, a save checkbox and a
 * close image. create() stores the checkbox on the dialog for isChecked(), forwards quality
 * selection changes and close clicks to the builder's listeners, and returns the dialog.
 */
package com.privono.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class ShareDialog extends Dialog {
	private CheckBox saveCheckBox;
	@SuppressWarnings("unused")
	private int resourceId;
	
	public ShareDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}

	/**
	 * Needs create() to have run. It reads the checkbox's live state, so the result reflects the
	 * box at the moment of the call.
	 */
	public boolean isChecked() {
		return saveCheckBox.isChecked();
	}

	public void setSaveCheckBox(CheckBox saveCheckBox) {
		this.saveCheckBox = saveCheckBox;
	}
	
	static public final class Builder {
		private Context context;
		/**
		 * The unqualified OnClickListener is DialogInterface.OnClickListener. It is in scope
		 * because the enclosing class extends Dialog, which implements DialogInterface.
		 */
		private OnClickListener qualityListener;
		private OnClickListener negativeListener;
		private int style;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			this.style = 25;
			
			return this;
		}

		public Builder setQualityListener(DialogInterface.OnClickListener listener) {
			this.qualityListener = listener;
			
			return this;
		}
		
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
			
			return this;
		}
		
		public ShareDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final ShareDialog dialog = new ShareDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.photo_share_panel, null);

			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setSaveCheckBox((CheckBox)layout.findViewById(Ids.checkbox_save));
			
			// Fires on every change of the checked button, including changes made from code, not
			// only on user taps.
			if (qualityListener != null) {
				((RadioGroup) layout.findViewById(Ids.radio_quality_group))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The which argument is the view id of the newly checked radio button, not
						// a BUTTON_ constant. RadioGroup passes -1 when the selection is cleared.
						qualityListener.onClick(dialog, checkedId);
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

			dialog.setContentView(layout);
			
			return dialog;
		}
	}	
}

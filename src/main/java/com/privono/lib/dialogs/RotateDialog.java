/*
 * Builds a themed dialog from the rotate panel with three image buttons for 90, 180 and 270
 * degrees and a close image. Each button has its own builder listener. create() attaches a
 * forwarding click handler only for the listeners that were set and returns the dialog. A button
 * without a listener stays in the layout, but this code does not handle its clicks.
 */
package com.privono.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class RotateDialog extends Dialog {
	@SuppressWarnings("unused")
	private int resourceId;
	
	public RotateDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}
	
	static public final class Builder {
		private Context context;
		private DialogInterface.OnClickListener rotate90Listener;
		private DialogInterface.OnClickListener rotate180Listener;
		private DialogInterface.OnClickListener rotate270Listener;
		private DialogInterface.OnClickListener negativeListener;
		private int style;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			// Passed as the dialog's resourceId; it stays 0 unless applyStyle() is called.
			this.style = 8;
			
			return this;
		}

		public Builder setRotate90Listener(DialogInterface.OnClickListener listener) {
			this.rotate90Listener = listener;
			
			return this;
		}
		
		public Builder setRotate180Listener(DialogInterface.OnClickListener listener) {
			this.rotate180Listener = listener;
			
			return this;
		}
		
		public Builder setRotate270Listener(DialogInterface.OnClickListener listener) {
			this.rotate270Listener = listener;
			
			return this;
		}
		
		public Builder setNegativeListener(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
			
			return this;
		}
		
		public RotateDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final RotateDialog dialog = new RotateDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.photo_rotate_panel, null);
			
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if (rotate90Listener != null) {
				((ImageButton) layout.findViewById(Ids.button90))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// All three rotate buttons pass BUTTON_POSITIVE, so the angle is known
						// only from which listener is called. A single listener registered for all
						// three could not tell them apart.
						rotate90Listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (rotate180Listener != null) {
				((ImageButton) layout.findViewById(Ids.button180))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rotate180Listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (rotate270Listener != null) {
				((ImageButton) layout.findViewById(Ids.button270))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rotate270Listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}

			// The close image does not dismiss the dialog by itself, so this listener must dismiss
			// or cancel the dialog it receives.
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

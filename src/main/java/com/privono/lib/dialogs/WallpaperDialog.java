/*
 * Builds a themed dialog from the wallpaper panel with three placement buttons (fill, center and
 * fill height) and a close image. create() inflates the panel, attaches a click handler for each
 * listener that was set and returns the dialog. Each handler passes the new dialog to the caller's
 * listener.
 */
package com.privono.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class WallpaperDialog extends Dialog {
	@SuppressWarnings("unused")
	private int resourceId;
	
	public WallpaperDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}
	
	static public final class Builder {
		private Context context;
		private DialogInterface.OnClickListener fillListener;
		private DialogInterface.OnClickListener centerListener;
		private DialogInterface.OnClickListener fillHeightListener;
		private DialogInterface.OnClickListener negativeListener;
		private int style;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder applyStyle() {
			// Passed as the dialog's resourceId; it stays 0 unless applyStyle() is called.
			this.style = 14;
			
			return this;
		}

		public Builder setFillListener(DialogInterface.OnClickListener listener) {
			this.fillListener = listener;
			
			return this;
		}
		
		public Builder setCenterListener(DialogInterface.OnClickListener listener) {
			this.centerListener = listener;
			
			return this;
		}
		
		public Builder setFillHeightListener(DialogInterface.OnClickListener listener) {
			this.fillHeightListener = listener;
			
			return this;
		}
		
		public Builder setNegativeListener(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
			
			return this;
		}
		
		public WallpaperDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final WallpaperDialog dialog = new WallpaperDialog(context,
					Styles.PhotoDialog, this.style);
			View layout = inflater.inflate(Layouts.wallpaper_panel, null);
			
			dialog.addContentView(layout,
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

			// Each lookup is cast to Button, so the views with these ids in the layout must be
			// Buttons, or create() throws ClassCastException.
			if (fillListener != null) {
				((Button) layout.findViewById(Ids.buttonFill)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// All three placement buttons pass BUTTON_POSITIVE, so callers tell them
						// apart by which listener they registered, not by the which argument.
						fillListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (centerListener != null) {
				((Button) layout.findViewById(Ids.buttonCenter)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						centerListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}

			if (fillHeightListener != null) {
				((Button) layout.findViewById(Ids.buttonFillHeight)).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fillHeightListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
				});
			}
			
			if (negativeListener != null) {
				((ImageView) layout.findViewById(Ids.negativeView))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The close image does not dismiss the dialog on its own, so this listener
						// has to call dismiss() or cancel() on the dialog it receives.
						negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			}

			dialog.setContentView(layout);
			
			return dialog;
		}
	}	
}

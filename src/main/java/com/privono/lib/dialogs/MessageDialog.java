/*
 * Builds a themed, general-purpose dialog with a title, an icon, up to two text buttons, and
 * either a message or an inflated content view. Builder setters accept strings or resource ids and
 * resolve the ids at once through the builder's context. create() and createWithContent() both end
 * in createWithLayout(), which inflates the layout, fills its views, hides any button that has no
 * text and returns the dialog. The value from setLayoutRes() only reaches the dialog's
 * constructor, while the layout that is inflated comes from the layoutId argument.
 */
package com.privono.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Styles;

public final class MessageDialog extends Dialog {
	@SuppressWarnings("unused")
	private int resourceId;
	
	public MessageDialog(Context context, int theme, int resourceId) {
		super(context, theme);
		this.resourceId = resourceId;
	}
	
	static public final class Builder {
		private Context context;
		private String titleText;
		private int iconRes;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private String positiveText;
		private String negativeText;
		/**
		 * Only handed to the dialog's constructor as resourceId; it does not choose which layout
		 * is inflated.
		 */
		private int layoutRes;
		private String messageText;
		private View contentView;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setLayoutRes(int id) {
			this.layoutRes = id;
			
			return this;
		}
		
		/** The dialog's id in the caller's dialog switch; the same as setLayoutRes. */
		public Builder setDialogId(int id) {
			return setLayoutRes(id);
		}
		
		public Builder setMessage(String message) {
			this.messageText = message;
			
			return this;
		}
		
		public Builder setMessageResource(int id) {
			// The text is fetched when this setter runs, so the context must be able to resolve
			// the id at that point.
			this.messageText = (String)context.getText(id);
			
			return this;
		}

		public Builder setTitleResource(int id) {
			this.titleText = (String)context.getText(id);
			
			return this;
		}
		
		public Builder setMessage(int id) {
			return setMessageResource(id);
		}
		
		public Builder setTitle(int id) {
			return setTitleResource(id);
		}
		
		public Builder setIcon(int iconRes) {
			return setIconRes(iconRes);
		}
		
		public Builder setTitle(String title) {
			this.titleText = title;
			
			return this;
		}

		public Builder setIconRes(int iconRes) {
			this.iconRes = iconRes;
			
			return this;
		}

		public Builder setPositiveButton(int buttonTextId,
				DialogInterface.OnClickListener listener) {
			// The button text is fixed here. A null listener still leaves the button visible with
			// this text, but nothing in this code handles its clicks.
			this.positiveText = (String)context.getText(buttonTextId);
			this.positiveListener = listener;
			
			return this;
		}
		
		public Builder setNegativeButton(int buttonTextId,
				DialogInterface.OnClickListener listener) {
			this.negativeText = (String)context.getText(buttonTextId);
			this.negativeListener = listener;
			
			return this;
		}
		
		public MessageDialog create() {
			return createWithLayout(Layouts.photo_dialog);
		}
		
		/**
		 * Uses the default photo_dialog layout with the given layout inflated into its content
		 * view.
		 */
		public MessageDialog createWithContent(int contentLayoutId) {
			// contentView stays on the builder, so a later create() on the same builder shows it
			// too, unless a message has been set, since the message takes precedence.
			this.contentView = LayoutInflater.from(context).inflate(contentLayoutId, null);
			
			return create();
		}
		
		public MessageDialog createWithLayout(int layoutId) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			final MessageDialog dialog = new MessageDialog(context,
					Styles.PhotoDialog, this.layoutRes);
			View layout = inflater.inflate(layoutId, null);
			
			dialog.addContentView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(Ids.title)).setText(this.titleText);
			((ImageView) layout.findViewById(Ids.icon)).setImageResource(this.iconRes);
			
			// Set Positive Button Text
			if (positiveText != null) {
				((Button) layout.findViewById(Ids.positiveButton)).setText(positiveText);
			
				// The listener is attached only when text was given. Without text the button is
				// hidden in the else branch, whatever listener was set.
				if (positiveListener != null) {
					((Button) layout.findViewById(Ids.positiveButton))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			}
			else {
				layout.findViewById(Ids.positiveButton).setVisibility(View.GONE);
			}
			
			// Set Negative Button Text
			if (negativeText != null) {
				((Button) layout.findViewById(Ids.negativeButton)).setText(negativeText);
				
				if (negativeListener != null) {
					((Button) layout.findViewById(Ids.negativeButton))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			}
			else {
				layout.findViewById(Ids.negativeButton).setVisibility(View.GONE);
			}
			
			// Set Message or Content
			if (messageText != null) {
				// A non-null message wins over contentView: with both set, the message is shown
				// and the content container keeps the children it was inflated with.
				TextView message = (TextView) layout.findViewById(Ids.message);
				message.setText(messageText);
				// LinkMovementMethod lets link spans in this TextView's text respond to taps.
				message.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else if (contentView != null) {
				((LinearLayout)layout.findViewById(Ids.content)).removeAllViews();
				((LinearLayout)layout.findViewById(Ids.content)).addView(this.contentView,
						new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// No handler here dismisses the dialog, so the button listeners must call dismiss()
			// themselves if the dialog should close.
			dialog.setContentView(layout);
			
			return dialog;
		}
	}
}

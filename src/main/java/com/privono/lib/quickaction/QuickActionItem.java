package com.privono.lib.quickaction;

import android.view.View;

/**
 *
 * An action item with a title, an icon and a click listener
 */
public final class QuickActionItem {

    private String title;
    /**
     * -1 means "no icon". ProgressDialog2.addItem hides the icon view when it sees this value.
     */
    private int iconResId = -1;
    private View.OnClickListener onClickListener;

	/**
	 *
	 * @param title String
	 */
    public QuickActionItem(String title) {
        // A null title is allowed. The title view is then hidden when the item is added.
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

	/**
	 *
	 * @param iconResId int res id
	 */
    public final void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public final int getIconResId() {
        return iconResId;
    }

	/**
	 *
	 * @param onClickListener OnClick listener object
	 */
    public final void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public final View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}

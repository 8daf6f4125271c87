/*
 * Base popup that shows an inflated content view in a PopupWindow, centred horizontally near the
 * bottom of the display, and dismisses it on any outside touch. setContentView must be called
 * before show, which otherwise throws IllegalStateException. Subclasses reuse contentView,
 * inflater and context from here. show measures the content on each call, so changes made before
 * it affect the position.
 */
package com.privono.lib.quickaction;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.privono.lib.ResourceIds;

/**
 * Base class for all quickactions
 */
public class QuickActionBase {

    protected final View anchorView;
    protected final Context context;
    protected final PopupWindow popupWindow;

    protected final LayoutInflater inflater;
    protected final WindowManager windowManager;
    protected View contentView;

    protected final int verticalOffset;
    protected int contentWidth = 0;
    protected int contentHeight = 0;
    protected final float density;
    private final int offset = 0;

    protected Drawable background = null;

    /**
     * Constructor for default vertical layout
     *
     * @param anchor Anchor view
     */
    public QuickActionBase(View anchor) {
        this.anchorView = anchor;
        this.context = anchorView.getContext();
        this.popupWindow = new PopupWindow(anchor.getContext());

        density = context.getResources().getDisplayMetrics().density;
        // 30 dp converted to pixels and rounded: density 1.5 gives 45, and density 2.0 gives 60.
        verticalOffset = (int) ((30 * density) + 0.5f);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Outside touches close the popup and are consumed. All other touches go on to the
                // content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();

                    return true;
                }

                return false;
            }
        });

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Set content view.
     *
     * @param rid Layout resource id
     */
    public final void setContentView(int rid) {
        this.contentView = inflater.inflate(rid, null);
        popupWindow.setContentView(contentView);
    }

    /**
     * Show quick action popup, centered horizontally at the bottom of the screen.
     */
    public void show() {
        if (contentView == null) throw new IllegalStateException("setContentView was not called with a view to display.");

        // A background is always set, an empty BitmapDrawable when none was assigned.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The measured size drives the position. x centres the popup, so a 400 px wide view on a
        // 1080 px display gets x = 340.
        contentWidth = contentView.getMeasuredWidth();
        contentHeight = contentView.getMeasuredHeight();

        int x = 0, y = 0;
        int windowWidth = windowManager.getDefaultDisplay().getWidth();
        int windowHeight = windowManager.getDefaultDisplay().getHeight();

        x = (windowWidth - contentWidth) / 2;
        // The top edge sits verticalOffset pixels below the point where the content would end
        // flush with the display bottom. For example, a 1920 px display, 300 px of content and an
        // offset of 60 give y = 1680.
        y = windowHeight - contentHeight + verticalOffset;
        popupWindow.setAnimationStyle(ResourceIds.Styles.Animations_GrowFromBottom);

        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Dismiss quickaction popup window
     */
    public final void dismiss() {
        popupWindow.dismiss();
    }
}

/*
 * Quick action popup that inserts item rows into a container from the quickaction layout and plays
 * a track animation on that container each time it is shown. The constructor inflates the layout
 * through the base class and finds the views that show and addItem later use. show reveals the
 * small header, places the popup through the base class, then hides both arrows. addItem builds
 * one row per QuickActionItem while holding a lock.
 */
package com.privono.lib.quickaction;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privono.lib.ResourceIds;
import com.privono.lib.util.AppLog;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Quick action popup that lists action items and animates them in on show
 */
public final class ProgressDialog2 extends QuickActionBase {

    private ReentrantLock lock = new ReentrantLock();

    private final ImageView arrowUp;
    private final ImageView arrowDown;
    private View smallHeader;

    private Animation trackAnimation;
    private ViewGroup itemContainer;

    /**
     * Constructor for default vertical layout
     *
     * @param anchor  Anchor view, on which this quick action will be shown
     */
    public ProgressDialog2(View anchor) {
        super(anchor);
        setContentView(ResourceIds.Layouts.quickaction);

        arrowUp = (ImageView) contentView.findViewById(ResourceIds.Ids.arrow_up);
        arrowDown = (ImageView) contentView.findViewById(ResourceIds.Ids.arrow_down);

        itemContainer = (ViewGroup) contentView.findViewById(ResourceIds.Ids.quickaction);

        trackAnimation = AnimationUtils.loadAnimation(context, ResourceIds.Animations.quickaction_track);

        trackAnimation.setInterpolator(new Interpolator() {
            @Override
            public final float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                float inner = (t * 1.55f) - 1.1f;

                return 1.2f - inner * inner;
            }
        });
    }

    /**
     * Show quickaction popup with its small header and the track animation.
     */
    @Override
    public final void show() {
        smallHeader = contentView.findViewById(ResourceIds.Ids.header_small);
        // The first call inflates the stub, which replaces itself in the layout. Later calls find
        // the inflated view, or null, and only make it visible.
        if (smallHeader instanceof ViewStub) {
            smallHeader = ((ViewStub) smallHeader).inflate();
        } else if (smallHeader != null) {
            smallHeader.setVisibility(View.VISIBLE);
        }
        super.show();
        arrowUp.setVisibility(View.INVISIBLE);
        arrowDown.setVisibility(View.INVISIBLE);
        itemContainer.startAnimation(trackAnimation);
    }

    /**
     * Add action item
     *
     * @param action  {@link QuickActionItem} object to add
     */
    public final void addItem(QuickActionItem action) {
        if (action == null) return;

        try {
            lock.lock();

            LinearLayout container = (LinearLayout) inflater.inflate(ResourceIds.Layouts.quickaction_item, null);
            ImageView icon = (ImageView) container.findViewById(ResourceIds.Ids.icon);
            TextView title = (TextView) container.findViewById(ResourceIds.Ids.title);

            // -1 is QuickActionItem's default and means no icon, so the icon view is hidden. A
            // null title likewise hides the text.
            if (action.getIconResId() != -1) icon.setImageResource(action.getIconResId());
            else icon.setVisibility(View.GONE);

            if (action.getTitle() != null) title.setText(action.getTitle());
            else title.setVisibility(View.GONE);

            if (action.getOnClickListener() != null) container.setOnClickListener(action.getOnClickListener());

            // Inserts before the last child: with 3 children the item goes to index 2. With none
            // the index is -1, which ViewGroup.addView treats as the end.
            int index = itemContainer.getChildCount();

            itemContainer.addView(container, --index);
        } catch (Exception e) {
            AppLog.logError("QuickActionPopup", e, null);
        } finally {
            lock.unlock();
        }
    }
}

/*
 * Builds a popup of rows from ActionItem icons and titles and places it beside an anchor view. The
 * constructor inflates the layout and sets up the PopupWindow once. addActionItem inflates one row
 * per item into the track and binds its click. show measures the content and picks screen
 * coordinates each time it is called. A row click goes to the item listener, then sets mDidAction
 * before dismissing, so the window's own dismiss callback can tell a choice from a plain close.
 */
package com.tallanor.starlink.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tallanor.starlink.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of icon and title rows shown next to an anchor view: above it when there is room
 * (the anchor is a footer button), otherwise below it. Choosing a row reports its position and
 * action id, then closes the popup; closing it any other way (a touch outside, Back) reports a
 * dismiss.
 */
public class QuickAction {

    public static final int VERTICAL = 1;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final PopupWindow mWindow;
    private final View mRootView;
    private final LinearLayout mTrack;
    /**
     * Kept in the same order as the rows in mTrack, so a row's position is also its index here and
     * in getActionItem.
     */
    private final List<ActionItem> actionItems = new ArrayList<ActionItem>();

    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    /**
     * True once a row was chosen, so closing the popup for that choice is not reported as a
     * dismiss.
     */
    private boolean mDidAction;

    /**
     * @param orientation VERTICAL lists the rows one under another, any other value side by side
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRootView = mInflater.inflate(R.layout.quick_action_popup, null);
        mTrack = (LinearLayout) mRootView.findViewById(R.id.quickActionTrack);
        mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        mWindow = new PopupWindow(context);
        mWindow.setContentView(mRootView);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // A focusable popup receives key events, so Back closes it.
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        // A background is needed for a touch outside to close the window.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // PopupWindow calls this for every dismissal, including the one a row click causes; the
        // mDidAction check keeps that one from being reported.
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!mDidAction && mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Adds a row at the end of the list.
     */
    public void addActionItem(ActionItem action) {
        actionItems.add(action);

        // Inflated with mTrack as parent but not attached, so the row layout's own layout params
        // apply; it is attached last, after its listener is set.
        View container = mInflater.inflate(R.layout.quick_action_item, mTrack, false);
        ImageView img = (ImageView) container.findViewById(R.id.quickActionIcon);
        TextView text = (TextView) container.findViewById(R.id.quickActionTitle);

        // A row without an icon hides the image view entirely, so the title takes its space.
        if (action.getIcon() != null) {
            img.setImageDrawable(action.getIcon());
        } else {
            img.setVisibility(View.GONE);
        }
        text.setText(action.getTitle());

        // Captured now, so the first row always reports 0 and the third reports 2, whatever is
        // added later.
        final int pos = actionItems.size() - 1;
        final int actionId = action.getActionId();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                // Set before dismiss, because dismiss runs the dismiss callback at once and would
                // otherwise report this choice as a plain close.
                mDidAction = true;
                mWindow.dismiss();
            }
        });

        mTrack.addView(container);
    }

    /**
     * @return the row added at this position
     */
    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Shows the popup next to the anchor, kept inside the screen's width.
     */
    public void show(View anchor) {
        // Reset on each show, so a popup reused after a choice reports later plain closes again.
        mDidAction = false;

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // Measured with no limits, so the size is the content's natural size and is known before
        // the window is on screen.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        int x = anchorRect.left;
        // Shifts the popup left to keep its right edge on screen. With a 1080 px screen, a 400 px
        // popup and an anchor at x 900, 900 + 400 > 1080 gives x 680. A 1200 px popup would give
        // -120, which the next check raises to 0.
        if (x + rootWidth > screenWidth) {
            x = screenWidth - rootWidth;
        }
        if (x < 0) {
            x = 0;
        }

        int y;
        // Places the popup above the anchor when it fits: an anchor top of 1700 and a height of
        // 300 give y 1400. With an anchor top of 100 the result would be negative, so the popup
        // opens at the anchor's bottom edge instead.
        if (anchorRect.top - rootHeight >= 0) {
            y = anchorRect.top - rootHeight;
        } else {
            y = anchorRect.bottom;
        }

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Told which row was chosen: its position in the list and its action id.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Told when the popup closes without a row being chosen.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

}

package com.tallanor.starlink.helpers;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id its listener switches on, a title and an icon.
 */
public class ActionItem {

    private int actionId;
    private String title;
    private Drawable icon;

    /**
     * The icon may be null; QuickAction then hides the row's icon view. The id is handed back
     * unchanged to the click listener.
     */
    public ActionItem(int actionId, String title, Drawable icon) {
        super();
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    /**
     * @return the action id
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the icon
     */
    public Drawable getIcon() {
        return icon;
    }

}

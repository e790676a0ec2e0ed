package com.tallanor.starlink.helpers;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id its listener switches on, a title and an icon.
 */
public class ActionItem {

    private int actionId;
    private String title;
    private Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        super();
        setActionId(actionId);
        setTitle(title);
        setIcon(icon);
    }

    /**
     * @return the action id
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * @param actionId the action id to set
     */
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the icon
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

}

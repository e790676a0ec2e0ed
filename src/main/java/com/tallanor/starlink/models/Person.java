package com.tallanor.starlink.models;

/**
 * One row of the user menu popup: an icon resource and a title.
 */
public class Person {

    private int iconResId;
    private String title;

    public Person(int iconResId, String title) {
        super();
        setIconResId(iconResId);
        setTitle(title);
    }

    /**
     * @return the icon drawable resource id
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * @param iconResId the icon drawable resource id to set
     */
    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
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

}

package com.tallanor.starlink.models;

/**
 * One row of the user menu popup: an icon resource and a title.
 */
public class Person {

    private int iconResId;
    private String title;

    /**
     * iconResId is used as a drawable resource id; it is not checked here.
     */
    public Person(int iconResId, String title) {
        super();
        this.iconResId = iconResId;
        this.title = title;
    }

    /**
     * @return the icon drawable resource id
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

}

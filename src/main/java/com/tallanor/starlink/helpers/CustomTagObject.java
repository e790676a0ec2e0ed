package com.tallanor.starlink.helpers;

/**
 * View tag of a product tile: the product id and its name.
 */
public class CustomTagObject {

    private String id;
    private String name;

    /**
     * Both values are kept as given, null included; the product id stays a string.
     */
    public CustomTagObject(String id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    /**
     * @return the product id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the product name
     */
    public String getName() {
        return name;
    }

}

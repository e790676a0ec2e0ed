package com.tallanor.starlink.helpers;

/**
 * View tag of an option radio button: the id posted for the option, a second value (the colour's
 * option_value_id, or the size's price text) and the name shown.
 */
public class CustomTagOption {

    private String id;
    private String dataId;
    private String name;

    public CustomTagOption(String id, String dataId, String name) {
        super();
        this.id = id;
        this.dataId = dataId;
        this.name = name;
    }

    /**
     * @return the option id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the second value
     */
    public String getDataId() {
        return dataId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

}

package com.tallanor.starlink.helpers;

/**
 * View tag of an option radio button: the id posted for the option and a second value (the
 * colour's option_value_id, or the size's price text).
 */
public class CustomTagOption {

    /**
     * Which of the two roles dataId plays depends on the button it tags, so readers must know the
     * button's kind.
     */
    private String id;
    private String dataId;

    /**
     * @param name the name shown on the button; nothing reads it back from the tag, so it is not kept
     */
    public CustomTagOption(String id, String dataId, String name) {
        super();
        this.id = id;
        this.dataId = dataId;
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

}

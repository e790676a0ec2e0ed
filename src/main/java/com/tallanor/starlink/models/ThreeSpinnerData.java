package com.tallanor.starlink.models;

/**
 * A spinner row with three parts: an id, the value sent to the server and the text shown.
 */
public class ThreeSpinnerData {

    private String id;
    private String value;
    private String text;

    public ThreeSpinnerData() {
        super();
    }

    public ThreeSpinnerData(String id, String value, String text) {
        super();
        setId(id);
        setValue(value);
        setText(text);
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

}

package com.tallanor.starlink.models;

/**
 * One spinner row: the value sent to the server and the text shown. A placeholder row has the
 * value "".
 */
public class CustomSpinnerData {

    private String value;
    private String text;

    public CustomSpinnerData() {
        super();
    }

    public CustomSpinnerData(String value, String text) {
        super();
        // Goes through the setters, so both constructors leave the same state.
        setValue(value);
        setText(text);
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
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * The spinner's default row views show this text.
     */
    @Override
    public String toString() {
        // The shown text, not the value, so two rows with the same text look alike. A row built
        // with the no-argument constructor returns null here.
        return text;
    }

}

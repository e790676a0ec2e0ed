package com.tallanor.starlink.models;

/**
 * One stored item: a notification (id, message text) or a recently viewed product (product id).
 * Kept as plain fields so Gson can store and read it back.
 */
public class AlertData {

    private String id;
    private String message;

    /**
     * Gson can create instances through this no-argument constructor before filling the fields.
     */
    public AlertData() {
        super();
    }

    /**
     * @param status passed by the callers (true for a new item); nothing reads it, so it is not kept
     */
    public AlertData(String id, String message, boolean status) {
        // status is dropped here, so only id and message survive being stored and read back.
        super();
        this.id = id;
        this.message = message;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

}

package com.tallanor.starlink.models;

/**
 * One stored item: a notification (id, message text) or a recently viewed product (product id).
 * Kept as plain fields so Gson can store and read it back.
 */
public class AlertData {

    private String id;
    private String message;
    private boolean status;

    public AlertData() {
        super();
    }

    public AlertData(String id, String message, boolean status) {
        super();
        setId(id);
        setMessage(message);
        setStatus(status);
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
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(boolean status) {
        this.status = status;
    }

}

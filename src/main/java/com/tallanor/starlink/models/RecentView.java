package com.tallanor.starlink.models;

/**
 * A viewed item id with the time it was viewed, both kept as strings.
 */
public class RecentView {

    private String vId;
    private String vTime;

    public RecentView() {
        super();
    }

    /**
     * Argument order is id first, then time.
     */
    public RecentView(String viewId, String viewTime) {
        super();
        setId(viewId);
        setTime(viewTime);
    }

    /**
     * @return the Id
     */
    public String getId() {
        return vId;
    }

    /**
     * @param Id the Id to set
     */
    public void setId(String Id) {
        this.vId = Id;
    }

    /**
     * @return the Time
     */
    public String getTime() {
        return vTime;
    }

    /**
     * @param Time the Time to set
     */
    public void setTime(String Time) {
        this.vTime = Time;
    }

}

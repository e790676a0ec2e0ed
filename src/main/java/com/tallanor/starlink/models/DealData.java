package com.tallanor.starlink.models;

/**
 * One slide: an image and the id of the product it leads to. The id arrives as text (a banner
 * link); text that is empty or not a whole number is kept as 0, meaning "no product".
 */
public class DealData {

    private String thumbnail;
    private int id;

    public DealData() {
        super();
    }

    /**
     * @return the thumbnail
     */
    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * @param thumbnail the thumbnail to set
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * @return the product id, 0 when there is none
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the product id as text; "", null or non-numeric text gives 0
     */
    public void setId(String id) {
        // 0 also stands for a null id.
        int value = 0;
        if (id != null) {
            try {
                // trim lets " 42 " read as 42. Text such as "3.5" or "12abc" throws and falls back
                // to 0.
                value = Integer.parseInt(id.trim());
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        this.id = value;
    }

}

package com.tallanor.starlink.models;

import com.tallanor.starlink.model.Saleable;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Equality and hashCode both use id and cartId, so two cart lines of one product stay apart.
 */
public class ProductData implements Saleable, Serializable {

    private static final long serialVersionUID = -4073256626483275668L;
    private String name;
    private BigDecimal price;
    private String price_display;
    private String format_price;
    private String thumbnail;
    private int id;
    private String slug;
    private String color;
    private String size;
    private int cartId;
    private boolean stock;
    /**
     * Defaults to the empty string, so getOptions returns non-null unless set to null.
     */
    private String options = "";

    public ProductData() {
        super();
    }

    public ProductData(int pId, String pName, BigDecimal pPrice, String thumbnail, String color, String size) {
        super();
        setId(pId);
        setName(pName);
        setPrice(pPrice);
        setThumbnail(thumbnail);
        setColor(color);
        setSize(size);
    }

    /**
     * This constructor sets cartId and format_price but leaves size null.
     */
    public ProductData(int pId, String pName, BigDecimal pPrice, String thumbnail, String color, String format_price, int cartId) {
        super();
        setId(pId);
        setName(pName);
        setPrice(pPrice);
        setThumbnail(thumbnail);
        setColor(color);
        setCartId(cartId);
        setFormat_price(format_price);
    }

    /**
     * Leaves id at 0, so all objects built this way are equal to each other.
     */
    public ProductData(String pName, String thumbnail) {
        super();
        setName(pName);
        setThumbnail(thumbnail);
    }

    /**
     * @return the stock
     */
    public boolean isStock() {
        return stock;
    }

    /**
     * @param stock the stock to set
     */
    public void setStock(boolean stock) {
        this.stock = stock;
    }

    /**
     * @return the cartId
     */
    public int getCartId() {
        return cartId;
    }

    /**
     * @return the format_price
     */
    public String getFormat_price() {
        return format_price;
    }

    /**
     * @param format_price the format_price to set
     */
    public void setFormat_price(String format_price) {
        this.format_price = format_price;
    }

    /**
     * @param cartId the cartId to set
     */
    public void setCartId(int cartId) {
        this.cartId = cartId;
    }

    @Override
    public boolean equals(Object o) {
        // Subclasses of ProductData also pass this check.
        if (!(o instanceof ProductData))
            return false;
        return id == ((ProductData) o).getId() && cartId == ((ProductData) o).cartId;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + id + cartId;
        return result;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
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
     * @return the slug
     */
    public String getSlug() {
        return slug;
    }

    /**
     * @param slug the slug to set
     */
    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * @return the price
     */
    @Override
    public BigDecimal getPrice() {
        return price;
    }

    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return the size
     */
    public String getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * @return the price_display
     */
    public String getPrice_display() {
        return price_display;
    }

    /**
     * @param price_display the price_display to set
     */
    public void setPrice_display(String price_display) {
        this.price_display = price_display;
    }

    /**
     * @return the options
     */
    public String getOptions() {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(String options) {
        this.options = options;
    }

}

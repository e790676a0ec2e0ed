package com.tallanor.starlink.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One order of the order history. The product list starts empty, so an order sent without
 * products still has a list to show.
 */
public class OrderData {

    private int id;
    private String name;
    private String status;
    private String addedDate;
    /**
     * Starts empty, so getProduct is not null for an order read without products. setProduct(null)
     * would bring the null back.
     */
    private List<ProductData> product = new ArrayList<ProductData>();

    public OrderData() {
        super();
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
     * @return the name (the order number text)
     */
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
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the date the order was added
     */
    public String getAddedDate() {
        return addedDate;
    }

    /**
     * @param addedDate the addedDate to set
     */
    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    /**
     * @return the products of this order
     */
    public List<ProductData> getProduct() {
        // The list itself, not a copy: adding to or removing from it changes this order.
        return product;
    }

    /**
     * @param product the products to set
     */
    public void setProduct(List<ProductData> product) {
        // Keeps the given list itself, so later changes to it show through this order.
        this.product = product;
    }

}

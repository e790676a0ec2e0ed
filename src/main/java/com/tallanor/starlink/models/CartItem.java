package com.tallanor.starlink.models;

/**
 * One cart line as the cart list shows it: the product and its quantity.
 */
public class CartItem {

    private ProductData product;
    private int quantity;

    /**
     * Until the setters run, product is null and quantity is 0.
     */
    public CartItem() {
        super();
    }

    /**
     * @return the product
     */
    public ProductData getProduct() {
        return product;
    }

    /**
     * @param product the product to set
     */
    public void setProduct(ProductData product) {
        this.product = product;
    }

    /**
     * @return the quantity
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * @param quantity the quantity to set
     */
    public void setQuantity(int quantity) {
        // Any int is kept as given, including zero or a negative number.
        this.quantity = quantity;
    }

}

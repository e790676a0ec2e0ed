package com.tallanor.starlink.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shopping cart: each product with its quantity, in the order the products were first added.
 *
 * Products are matched with equals, not through the map's hashing: ProductData's equals and
 * hashCode disagree (equal products may hash differently), so a product equal to one already in
 * the cart is found by walking the keys, and its quantity grows instead of a second line
 * appearing.
 */
public class Cart {

    private final Map<Saleable, Integer> cartItemMap = new LinkedHashMap<Saleable, Integer>();

    /**
     * Adds the quantity to the product already in the cart that equals this one, or adds the
     * product as a new line.
     */
    public void add(Saleable product, int quantity) {
        Saleable key = findProduct(product);
        if (key == null) {
            cartItemMap.put(product, quantity);
        } else {
            // The stored key object is reused, so the map finds its own entry again.
            cartItemMap.put(key, cartItemMap.get(key) + quantity);
        }
    }

    /**
     * Empties the cart.
     */
    public void clear() {
        cartItemMap.clear();
    }

    /**
     * @return the sum of the quantities of every line
     */
    public int getTotalQuantity() {
        int total = 0;
        for (Integer quantity : cartItemMap.values()) {
            total += quantity;
        }
        return total;
    }

    /**
     * @return a copy of the lines, product to quantity, in the order they were first added
     */
    public Map<Saleable, Integer> getItemWithQuantity() {
        return new LinkedHashMap<Saleable, Integer>(cartItemMap);
    }

    /**
     * @return the key equal to the product, or null when the cart holds none
     */
    private Saleable findProduct(Saleable product) {
        for (Saleable key : cartItemMap.keySet()) {
            if (key.equals(product)) {
                return key;
            }
        }
        return null;
    }

}

/*
 * Tracks quantities per Saleable in a LinkedHashMap. add merges into an existing key, and
 * getTotalQuantity sums the values. getItemWithQuantity hands out a copy, so callers cannot change
 * the cart through it.
 */
package com.tallanor.starlink.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shopping cart: each product with its quantity, in the order the products were first added.
 *
 * Products are matched as the map matches keys, by hashCode and equals. ProductData's equals and
 * hashCode both take in the cart_id, so two cart lines of one product (other options) stay two
 * lines; the same line added again grows its quantity.
 */
public class Cart {

    private final Map<Saleable, Integer> cartItemMap = new LinkedHashMap<Saleable, Integer>();

    /**
     * Adds the quantity to the line the map already holds for this product, or adds the product
     * as a new line.
     */
    public void add(Saleable product, int quantity) {
        Integer current = cartItemMap.get(product);
        // Adding 2 and then 3 of the same product leaves one line of 5; a first add stores the
        // quantity as given, 0 included.
        cartItemMap.put(product, current == null ? quantity : current + quantity);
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
            // Lines {A: 5, B: 1} give 6, and an empty cart gives 0.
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

}

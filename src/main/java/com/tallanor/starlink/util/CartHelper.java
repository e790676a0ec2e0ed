package com.tallanor.starlink.util;

import com.tallanor.starlink.model.Cart;

/**
 * Holds the one cart the whole app shares.
 */
public class CartHelper {

    /**
     * Created once when the class loads and never replaced, so every caller sees the same lines.
     */
    private static final Cart cart = new Cart();

    /**
     * @return the shared cart, the same instance on every call
     */
    public static Cart getCart() {
        return cart;
    }

}

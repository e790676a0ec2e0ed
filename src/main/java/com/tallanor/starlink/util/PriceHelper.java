package com.tallanor.starlink.util;

/**
 * Price text helpers.
 */
public class PriceHelper {

    public String TwoDecimalPrice(String realPrice) {
        String clearPrice = realPrice;
        // Only a null input reaches String.format.
        if (clearPrice == null) clearPrice = String.format("%.2f", realPrice);
        return clearPrice;
    }

}

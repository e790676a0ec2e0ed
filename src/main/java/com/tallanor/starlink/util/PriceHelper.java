package com.tallanor.starlink.util;

import java.math.BigDecimal;

/**
 * Price text helpers.
 */
public class PriceHelper {

    public String TwoDecimalPrice(String realPrice) {
        String clearPrice = realPrice;
        // A number text such as "699.5" becomes "699.50"; null stays null.
        if (clearPrice != null) clearPrice = String.format("%.2f", new BigDecimal(realPrice));
        return clearPrice;
    }

}

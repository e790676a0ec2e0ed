/*
 * Contract for a sold item: a BigDecimal price and a name.
 */
package com.tallanor.starlink.model;

import java.math.BigDecimal;

public interface Saleable {
    BigDecimal getPrice();

    String getName();
}

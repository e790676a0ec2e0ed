package com.tallanor.starlink.models;

/**
 * Type of ProductDetaills' ct_option_data field, which nothing sets or reads.
 */
public class ThreeSpinnerData {
}

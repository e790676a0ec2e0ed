/*
 * Collects the addresses and fixed values that the app's requests are built from: a server root
 * read from a system property, the image and page addresses derived from it, the API key and
 * credentials, a timeout, and relative API paths. Every address is built from BASE_URL by plain
 * concatenation, so pointing the app at another server changes all of them at once.
 */
package com.tallanor.starlink.app;

/**
 * Server addresses and the values every request carries. The shop server is chosen with the
 * system property {@code starlink.server}; endpoint paths are appended to it as they are.
 */
public class AppConfig {

    public static final String BASE_URL = System.getProperty("starlink.server", "http://127.0.0.1:8080");
    /**
     * Ends with a slash so that an image name can be appended directly.
     * AppController.clearImageCache builds its cache key the same way.
     */
    public static final String IMAGE_URL = BASE_URL + "/image/";

    // Sent as the form field "key" and, Base64 encoded, in the Basic Authorization header.
    public static final String API_KEY = "starlink-android-3f9c2a";
    public static final String API_CREDENTIALS = "starlink-app:7Qm2vX9d";

    // Initial socket timeout of every request, in milliseconds.
    public static final int TIMEOUT = 20000;

    // Name of the Intent extra that carries the page BrowserActivity opens.
    public static final String BROWSER_URL = "browser_url";

    /**
     * These are complete addresses, unlike the relative API paths below, which callers must prefix
     * with BASE_URL.
     */
    public static final String URL_OSN = BASE_URL + "/page/osn";
    public static final String URL_BEIN = BASE_URL + "/page/bein";
    public static final String URL_MOSAIC = BASE_URL + "/page/mosaic";
    public static final String URL_CORPORATES = BASE_URL + "/page/corporates";

    /**
     * Each path starts with a slash and names one exact endpoint, not a prefix: "/api/cart" and
     * "/api/cart/count" are separate endpoints.
     */
    public static final String HOME_URL = "/api/home";
    public static final String GET_CART_COUNT_URL = "/api/cart/count";
    public static final String GET_CART_URL = "/api/cart";
    public static final String ADD_TO_CART_URL = "/api/cart/add";
    public static final String REMOVE_FROM_CART_URL = "/api/cart/remove";
    public static final String ADD_TO_WISHLIST_URL = "/api/wishlist/add";
    public static final String WISHLIST_URL = "/api/wishlist";
    public static final String PRODUCT_DETAILS_URL = "/api/product";
    public static final String GET_PRODUCT_OPTIONS_URL = "/api/product/options";
    public static final String PRODUCT_LIST_URL = "/api/products";
    public static final String COMPARE_PRODUCTS_URL = "/api/compare";
    public static final String FILTER_URL = "/api/filters";
    public static final String MANUFACTURERS_URL = "/api/manufacturers";
    public static final String DEALS_URL = "/api/deals";
    public static final String FAQ_URL = "/api/faq";
    public static final String GET_STORE_DETAILS_URL = "/api/stores";
    public static final String REGISTER_URL = "/api/register";
    public static final String LOGIN_URL = "/api/login";
    public static final String LOGOUT_URL = "/api/logout";
    public static final String GET_NATIONALITY_URL = "/api/nationalities";
    public static final String EDIT_PROFILE_URL = "/api/profile";
    public static final String PROFILE_IMAGE_CHANGE = "/api/profile/image";
    public static final String CHANGE_PASSWORD_URL = "/api/password";
    public static final String ADDRESSES_URL = "/api/addresses";
    public static final String GET_ADDRESS_FIELDS_URL = "/api/address/fields";
    public static final String ADD_ADDRESS_URL = "/api/address/add";
    public static final String GET_ADDRESS_FOR_EDIT_URL = "/api/address";
    public static final String EDIT_ADDRESS_URL = "/api/address/edit";
    public static final String CHECKOUT_URL = "/api/checkout";
    public static final String GET_PAYMENT_METHODS_URL = "/api/payment/methods";
    public static final String PLACE_ORDER_URL = "/api/order/add";
    public static final String GET_MYORDERS_LIST_URL = "/api/orders";
    public static final String ORDER_DETAILS_URL = "/api/order";
}

package com.tallanor.starlink.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the shop's back end (part of the replacement server, not of the app): all state
 * of one server run, held in memory. The catalogue and reference data come from seed.json beside
 * this class; sessions, customers, carts and orders change while the server runs.
 */
public class ShopState {

    // ---- seed data, read with Gson (snake_case names in the file) ----

    static class Named { int id; String name; }

    static class FilterGroup { int id; int categoryId; String name; List<Named> filters; }

    static class AttributeGroup { int id; String name; List<Named> attributes; }

    static class Memory { int id; String price; }

    static class Colour { int id; List<Memory> memory; }

    static class Product {
        int id; String name; String model; int manufacturerId; List<Integer> categories; List<Integer> filters;
        String price; String special; int quantity; String image; List<String> images; int viewed;
        String dateAdded; String weight; String length; String width; String height; String description;
        Map<String, String> attributes; List<Colour> colors;
    }

    static class Banner { String image; String link; }

    static class Store { int id; String name; String image; String address; String telephone; String fax; String open; String geocode; }

    static class Faq { String question; String answer; }

    static class Zone { int id; int countryId; String name; }

    static class PaymentMethod { String code; String title; }

    static class Shipping { String code; String title; String cost; }

    static class Page { String title; String text; }

    static class Address {
        int id; String firstname; String lastname; String company;
        @SerializedName("address_1") String address1;
        @SerializedName("address_2") String address2;
        String city; String postcode; String telephone; int countryId; int zoneId;
    }

    static class SeedCustomer {
        String firstname; String lastname; String email; String password; String telephone; String dob; String gender;
        String nationality; List<Integer> wishlist; List<Address> addresses;
    }

    static class Seed {
        List<Named> categories; List<Named> manufacturers; List<FilterGroup> filterGroups; List<AttributeGroup> attributeGroups;
        List<Named> colors; List<Named> memories; List<Product> products; int homeSize; List<Banner> banners; List<Banner> deals;
        List<Store> stores; List<Faq> faq; List<Named> nationalities; List<Named> countries; List<Zone> zones;
        List<PaymentMethod> paymentMethods; Shipping shipping; String orderStatus; List<SeedCustomer> customers;
        Map<String, Page> pages;
    }

    // ---- run-time state ----

    static class Customer {
        int id; String firstname; String lastname; String email; String salt; String passwordHash; String telephone;
        String fax = ""; String landline = ""; String dob; String gender; String nationality; String image = "profile.png";
        final Map<Integer, Address> addresses = new LinkedHashMap<Integer, Address>();
        final LinkedHashSet<Integer> wishlist = new LinkedHashSet<Integer>();
        final List<Order> orders = new ArrayList<Order>();
    }

    static class CartLine { int cartId; Product product; int quantity; Colour colour; Memory memory; }

    static class Session {
        final String token; Customer customer; final List<CartLine> cart = new ArrayList<CartLine>();
        Address paymentAddress; Address shippingAddress; Shipping shippingMethod;
        Session(String token) { this.token = token; }
    }

    static class OrderLine { String name; String image; List<String[]> options; String price; int quantity; String total; }

    static class Order {
        int id; String dateAdded; String status; List<OrderLine> lines = new ArrayList<OrderLine>();
        List<String[]> totals; String paymentAddress; String paymentMethod; String comment;
        List<String[]> histories = new ArrayList<String[]>();
    }

    final Seed seed;
    final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<Integer, Customer> customers = new LinkedHashMap<Integer, Customer>();
    /** Uploaded avatars by image name, served under /image/ beside the seed images. */
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int nextCustomerId = 1, nextAddressId = 1, nextCartId = 1, nextOrderId = 1, nextUpload = 1;

    private ShopState(Seed seed) {
        this.seed = seed;
        for (Product p : seed.products) products.put(p.id, p);
        for (SeedCustomer sc : seed.customers) {
            Customer c = addCustomer(sc.firstname, sc.lastname, sc.email, sc.password, sc.telephone, sc.dob, sc.gender, sc.nationality);
            c.wishlist.addAll(sc.wishlist);
            for (Address a : sc.addresses) addAddress(c, a);
        }
    }

    /** A fresh state from the seed file on the class path. */
    static ShopState load() {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        InputStream in = ShopState.class.getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json not found beside " + ShopState.class.getName());
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ShopState(gson.fromJson(r, Seed.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    // ---- sessions and customers ----

    Session newSession() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        Session s = new Session(hex(b));
        sessions.put(s.token, s);
        return s;
    }

    Customer findCustomer(String email) {
        for (Customer c : customers.values()) if (c.email.equalsIgnoreCase(email.trim())) return c;
        return null;
    }

    Customer addCustomer(String first, String last, String email, String password, String telephone, String dob,
                         String gender, String nationality) {
        Customer c = new Customer();
        c.id = nextCustomerId++;
        c.firstname = first; c.lastname = last; c.email = email.trim(); c.telephone = telephone;
        c.dob = dob; c.gender = gender; c.nationality = nationality;
        setPassword(c, password);
        customers.put(c.id, c);
        return c;
    }

    void setPassword(Customer c, String password) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        c.salt = hex(b);
        c.passwordHash = hash(c.salt, password);
    }

    boolean checkPassword(Customer c, String password) {
        return c.passwordHash.equals(hash(c.salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    Address addAddress(Customer c, Address a) {
        a.id = nextAddressId++;
        c.addresses.put(a.id, a);
        return a;
    }

    String newUploadName(Customer c, String extension) {
        return "avatar_" + c.id + "_" + (nextUpload++) + extension;
    }

    // ---- catalogue ----

    Product product(String id) {
        Integer n = toInt(id);
        return n == null ? null : products.get(n);
    }

    static Integer toInt(String s) {
        if (s == null) return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String name(List<Named> list, int id) {
        for (Named n : list) if (n.id == id) return n.name;
        return null;
    }

    Zone zone(int id) {
        for (Zone z : seed.zones) if (z.id == id) return z;
        return null;
    }

    PaymentMethod paymentMethod(String code) {
        for (PaymentMethod m : seed.paymentMethods) if (m.code.equals(code)) return m;
        return null;
    }

    /** Option ids are derived from product and option value ids so that they are stable and unique. */
    static int colourOptionId(Product p) { return p.id * 10 + 1; }

    static int memoryOptionId(Product p) { return p.id * 10 + 2; }

    static int colourValueId(Product p, Colour c) { return p.id * 1000 + c.id; }

    static int memoryValueId(Product p, Colour c, Memory m) { return p.id * 1000 + c.id * 100 + m.id; }

    static boolean hasMemory(Product p) {
        if (p.colors == null) return false;
        for (Colour c : p.colors) if (c.memory != null && !c.memory.isEmpty()) return true;
        return false;
    }

    static BigDecimal basePrice(Product p) {
        return new BigDecimal(p.special != null && !p.special.isEmpty() ? p.special : p.price);
    }

    static BigDecimal unitPrice(CartLine l) {
        return l.memory != null ? new BigDecimal(l.memory.price) : basePrice(l.product);
    }

    static String money(BigDecimal v) {
        DecimalFormat f = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return "$" + f.format(v);
    }

    static String decimal(BigDecimal v) {
        return v.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    // ---- carts ----

    int cartCount(Session s) {
        int n = 0;
        for (CartLine l : s.cart) n += l.quantity;
        return n;
    }

    /** Adds to an existing line with the same product and options, else appends a new line. */
    void addToCart(Session s, Product p, int quantity, Colour colour, Memory memory) {
        for (CartLine l : s.cart) {
            if (l.product == p && l.colour == colour && l.memory == memory) {
                l.quantity += quantity;
                return;
            }
        }
        CartLine l = new CartLine();
        l.cartId = nextCartId++;
        l.product = p; l.quantity = quantity; l.colour = colour; l.memory = memory;
        s.cart.add(l);
    }

    /** True when the stock of the line's product covers all lines of that product in the cart. */
    boolean inStock(Session s, CartLine line) {
        int wanted = 0;
        for (CartLine l : s.cart) if (l.product == line.product) wanted += l.quantity;
        return wanted <= line.product.quantity;
    }

    boolean cartInStock(Session s) {
        for (CartLine l : s.cart) if (!inStock(s, l)) return false;
        return true;
    }

    List<String[]> lineOptions(CartLine l) {
        List<String[]> o = new ArrayList<String[]>();
        if (l.colour != null) o.add(new String[]{"Color", name(seed.colors, l.colour.id)});
        if (l.memory != null) o.add(new String[]{"Memory", name(seed.memories, l.memory.id)});
        return o;
    }

    BigDecimal subTotal(Session s) {
        BigDecimal t = BigDecimal.ZERO;
        for (CartLine l : s.cart) t = t.add(unitPrice(l).multiply(BigDecimal.valueOf(l.quantity)));
        return t;
    }

    /**
     * Order totals in display order: Sub-Total, the shipping method once chosen, Total. The cart
     * screen shows only its first entry, so it gets the same list with Total moved to the front.
     */
    List<String[]> totals(Session s) {
        List<String[]> t = new ArrayList<String[]>();
        BigDecimal sub = subTotal(s), total = sub;
        t.add(new String[]{"Sub-Total", money(sub)});
        if (s.shippingMethod != null) {
            BigDecimal cost = new BigDecimal(s.shippingMethod.cost);
            total = total.add(cost);
            t.add(new String[]{s.shippingMethod.title, money(cost)});
        }
        t.add(new String[]{"Total", money(total)});
        return t;
    }

    String grandTotal(Session s) {
        List<String[]> t = totals(s);
        return t.get(t.size() - 1)[1];
    }

    // ---- addresses and orders ----

    String formatAddress(Address a) {
        List<String> parts = new ArrayList<String>();
        parts.add((a.firstname + " " + a.lastname).trim());
        if (!a.company.isEmpty()) parts.add(a.company);
        parts.add(a.address1);
        if (!a.address2.isEmpty()) parts.add(a.address2);
        parts.add((a.city + " " + a.postcode).trim());
        Zone z = zone(a.zoneId);
        if (z != null && !z.name.equalsIgnoreCase(a.city)) parts.add(z.name);
        String country = name(seed.countries, a.countryId);
        if (country != null) parts.add(country);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) sb.append("<br />");
            sb.append(p);
        }
        return sb.toString();
    }

    /** Creates the order from the session's cart, takes the items from stock and empties the cart. */
    Order placeOrder(Session s, PaymentMethod method, String comment) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.dateAdded = today();
        o.status = seed.orderStatus;
        o.totals = totals(s);
        o.paymentAddress = formatAddress(s.paymentAddress);
        o.paymentMethod = method.title;
        o.comment = comment;
        for (CartLine l : s.cart) {
            OrderLine ol = new OrderLine();
            ol.name = l.product.name; ol.image = l.product.image; ol.options = lineOptions(l);
            ol.price = money(unitPrice(l)); ol.quantity = l.quantity;
            ol.total = money(unitPrice(l).multiply(BigDecimal.valueOf(l.quantity)));
            o.lines.add(ol);
            l.product.quantity -= l.quantity;
        }
        o.histories.add(new String[]{o.dateAdded, o.status, comment});
        s.customer.orders.add(o);
        s.cart.clear();
        clearCheckout(s);
        return o;
    }

    void clearCheckout(Session s) {
        s.paymentAddress = null;
        s.shippingAddress = null;
        s.shippingMethod = null;
    }
}

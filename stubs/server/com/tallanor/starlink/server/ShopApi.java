package com.tallanor.starlink.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tallanor.starlink.server.ShopState.Address;
import com.tallanor.starlink.server.ShopState.AttributeGroup;
import com.tallanor.starlink.server.ShopState.Banner;
import com.tallanor.starlink.server.ShopState.CartLine;
import com.tallanor.starlink.server.ShopState.Colour;
import com.tallanor.starlink.server.ShopState.Customer;
import com.tallanor.starlink.server.ShopState.Faq;
import com.tallanor.starlink.server.ShopState.FilterGroup;
import com.tallanor.starlink.server.ShopState.Memory;
import com.tallanor.starlink.server.ShopState.Named;
import com.tallanor.starlink.server.ShopState.Order;
import com.tallanor.starlink.server.ShopState.OrderLine;
import com.tallanor.starlink.server.ShopState.PaymentMethod;
import com.tallanor.starlink.server.ShopState.Product;
import com.tallanor.starlink.server.ShopState.Session;
import com.tallanor.starlink.server.ShopState.Store;
import com.tallanor.starlink.server.ShopState.Zone;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the shop's back end (part of the replacement server, not of the app): the
 * endpoints the app calls, one for each path in AppConfig.
 * Every answer is computed from {@link ShopState} and the request. Replies are JSON objects with
 * scalars as strings; application errors are {"error":{"key":"message"}} under the keys the
 * calling screen reads.
 */
class ShopApi {

    static final int PAGE_SIZE = 10;
    static final String API_KEY = "starlink-android-3f9c2a";

    /** One request: its parameters, its session and the reply being built. */
    static class Call {
        final Map<String, String> params;
        final Map<String, Multipart.Part> files;
        final String base;
        Session session;
        final JsonObject out = new JsonObject();

        Call(Map<String, String> params, Map<String, Multipart.Part> files, String base) {
            this.params = params;
            this.files = files;
            this.base = base;
        }

        String param(String name) {
            return raw(name).trim();
        }

        /** A parameter as sent (passwords are not trimmed), "" when absent. */
        String raw(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        Customer customer() {
            return session.customer;
        }

        String image(String name) {
            return name == null || name.isEmpty() ? "" : base + "/image/" + name;
        }

        void error(String key, String message) {
            if (!out.has("error")) out.add("error", new JsonObject());
            out.getAsJsonObject("error").addProperty(key, message);
        }

        boolean failed() {
            return out.has("error");
        }

        /** Adds error.login and answers true when the session has no customer. */
        boolean needsLogin() {
            if (session.customer != null) return false;
            error("login", "Warning: You must be logged in to use this function!");
            return true;
        }
    }

    interface Handler {
        void handle(Call c);
    }

    final ShopState state;
    final Map<String, Handler> routes = new HashMap<String, Handler>();
    /** Endpoints whose reply always carries the token (the app stores it from these). */
    final Set<String> tokenRoutes = new HashSet<String>();

    ShopApi(ShopState state) {
        this.state = state;
        routes.put("/api/cart/count", this::cartCount);
        routes.put("/api/logout", this::logout);
        routes.put("/api/home", this::home);
        routes.put("/api/cart", this::cart);
        routes.put("/api/product", this::product);
        routes.put("/api/cart/add", this::addToCart);
        routes.put("/api/cart/remove", this::removeFromCart);
        routes.put("/api/wishlist/add", this::toggleWishlist);
        routes.put("/api/wishlist", this::wishlist);
        routes.put("/api/product/options", this::productOptions);
        routes.put("/api/products", this::products);
        routes.put("/api/compare", this::compare);
        routes.put("/api/filters", this::filters);
        routes.put("/api/manufacturers", this::manufacturers);
        routes.put("/api/deals", this::deals);
        routes.put("/api/faq", this::faq);
        routes.put("/api/stores", this::stores);
        routes.put("/api/register", this::register);
        routes.put("/api/login", this::login);
        routes.put("/api/nationalities", this::nationalities);
        routes.put("/api/profile", this::profile);
        routes.put("/api/profile/image", this::profileImage);
        routes.put("/api/password", this::password);
        routes.put("/api/addresses", this::addresses);
        routes.put("/api/address/fields", this::addressFields);
        routes.put("/api/address/add", this::addAddress);
        routes.put("/api/address", this::addressForEdit);
        routes.put("/api/address/edit", this::editAddress);
        routes.put("/api/checkout", this::checkout);
        routes.put("/api/payment/methods", this::paymentMethods);
        routes.put("/api/order/add", this::placeOrder);
        routes.put("/api/orders", this::orders);
        routes.put("/api/order", this::orderDetails);
        Collections.addAll(tokenRoutes, "/api/cart/count", "/api/cart", "/api/cart/add", "/api/register",
                "/api/logout", "/api/login");
    }

    /**
     * Answers one API call, or null for an unknown path. The product options call carries neither
     * key nor token; every other call is refused with error.key for a wrong key, and a missing or
     * unknown token gets a new guest session whose token the reply carries.
     */
    JsonObject answer(String path, Map<String, String> params, Map<String, Multipart.Part> files, String base) {
        Handler h = routes.get(path);
        if (h == null) return null;
        Call c = new Call(params, files, base);
        if (path.equals("/api/product/options")) {
            h.handle(c);
            return c.out;
        }
        if (!API_KEY.equals(params.get("key"))) {
            String msg = "Warning: You do not have permission to access the API!";
            if (path.equals("/api/home") || path.equals("/api/product") || path.equals("/api/products")
                    || path.equals("/api/compare")) {
                c.out.addProperty("status", "403");
                c.out.addProperty("message", msg);
            }
            if (path.equals("/api/orders")) c.out.addProperty("order_total", "0");
            c.error("key", msg);
            return c.out;
        }
        String token = c.param("token");
        c.session = state.sessions.get(token);
        if (c.session == null) c.session = state.newSession();
        if (tokenRoutes.contains(path) || !c.session.token.equals(token)) c.out.addProperty("token", c.session.token);
        h.handle(c);
        return c.out;
    }

    // ---- JSON pieces ----

    private static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static JsonArray options(List<String[]> options) {
        JsonArray a = new JsonArray();
        for (String[] o : options) a.add(obj("name", o[0], "value", o[1]));
        return a;
    }

    private static JsonArray titledTexts(List<String[]> totals) {
        JsonArray a = new JsonArray();
        for (String[] t : totals) a.add(obj("title", t[0], "text", t[1]));
        return a;
    }

    /** A product row of the home lists. */
    private JsonObject homeRow(Call c, Product p) {
        return obj("product_id", String.valueOf(p.id), "name", p.name, "price", ShopState.money(ShopState.basePrice(p)),
                "thumb", c.image(p.image));
    }

    /** A product row of the product list and the wishlist. */
    private JsonObject listRow(Call c, Product p) {
        BigDecimal price = ShopState.basePrice(p);
        return obj("product_id", String.valueOf(p.id), "name", p.name, "thumb", c.image(p.image),
                "price", ShopState.money(price), "price_original", ShopState.decimal(price));
    }

    private JsonArray banners(Call c, List<Banner> list) {
        JsonArray a = new JsonArray();
        for (Banner b : list) a.add(obj("image", c.image(b.image), "link", b.link));
        return a;
    }

    // ---- cart ----

    void cartCount(Call c) {
        c.out.addProperty("cart_count", String.valueOf(state.cartCount(c.session)));
    }

    void cart(Call c) {
        Session s = c.session;
        if (!state.cartInStock(s)) {
            c.error("stock", "Products marked as not available are not in stock in the desired quantity!");
        }
        JsonArray products = new JsonArray();
        for (CartLine l : s.cart) {
            JsonObject row = obj("product_id", String.valueOf(l.product.id), "cart_id", String.valueOf(l.cartId),
                    "name", l.product.name, "price", ShopState.money(ShopState.unitPrice(l)), "image", c.image(l.product.image));
            row.addProperty("stock", state.inStock(s, l));
            row.add("option", options(state.lineOptions(l)));
            row.addProperty("quantity", String.valueOf(l.quantity));
            products.add(row);
        }
        c.out.add("products", products);
        // The cart screen shows totals[0] as the cart total: the grand total goes first.
        JsonArray totals = new JsonArray();
        if (!s.cart.isEmpty()) {
            List<String[]> t = state.totals(s);
            t.add(0, t.remove(t.size() - 1));
            totals = titledTexts(t);
        }
        c.out.add("totals", totals);
    }

    void addToCart(Call c) {
        Product p = state.product(c.param("product_id"));
        if (p == null) {
            c.error("store", "This product can not be bought: no such product!");
            return;
        }
        Integer quantity = ShopState.toInt(c.param("quantity"));
        if (quantity == null || quantity < 1) {
            c.error("quantity", "Please enter a valid quantity!");
            return;
        }
        Map<Integer, String> chosen = new HashMap<Integer, String>();
        Pattern optionKey = Pattern.compile("option\\[(\\d+)\\]");
        for (Map.Entry<String, String> e : c.params.entrySet()) {
            Matcher m = optionKey.matcher(e.getKey());
            if (!m.matches()) continue;
            int optionId = Integer.parseInt(m.group(1));
            if (p.colors == null || (optionId != ShopState.colourOptionId(p) && optionId != ShopState.memoryOptionId(p))) {
                c.error("option", "This product has no option " + optionId + "!");
                return;
            }
            chosen.put(optionId, e.getValue().trim());
        }
        Colour colour = null;
        Memory memory = null;
        if (p.colors != null) {
            String value = chosen.get(ShopState.colourOptionId(p));
            for (Colour col : p.colors) {
                if (String.valueOf(ShopState.colourValueId(p, col)).equals(value)) colour = col;
            }
            if (colour == null) {
                c.error("option", "Color required!");
                return;
            }
            String memValue = chosen.get(ShopState.memoryOptionId(p));
            if (colour.memory != null && !colour.memory.isEmpty()) {
                for (Memory mem : colour.memory) {
                    if (String.valueOf(ShopState.memoryValueId(p, colour, mem)).equals(memValue)) memory = mem;
                }
                if (memory == null) {
                    c.error("option", "Memory required!");
                    return;
                }
            } else if (memValue != null) {
                c.error("option", "This colour has no memory choice!");
                return;
            }
        }
        state.addToCart(c.session, p, quantity, colour, memory);
        c.out.addProperty("success", "Success: You have added " + p.name + " to your shopping cart!");
        c.out.addProperty("cart_count", String.valueOf(state.cartCount(c.session)));
    }

    void removeFromCart(Call c) {
        Integer id = ShopState.toInt(c.param("cart_id"));
        CartLine line = null;
        for (CartLine l : c.session.cart) if (id != null && l.cartId == id) line = l;
        if (line == null) {
            c.error("cart", "This item is not in your shopping cart!");
            return;
        }
        c.session.cart.remove(line);
        c.out.addProperty("success", "Success: You have removed " + line.product.name + " from your shopping cart!");
        c.out.addProperty("cart_count", String.valueOf(state.cartCount(c.session)));
    }

    // ---- home and catalogue ----

    void home(Call c) {
        List<Product> all = new ArrayList<Product>(state.products.values());
        JsonObject home = new JsonObject();
        JsonArray latest = new JsonArray(), popular = new JsonArray(), recent = new JsonArray();
        Collections.sort(all, NEWEST);
        for (Product p : all.subList(0, Math.min(state.seed.homeSize, all.size()))) latest.add(homeRow(c, p));
        Collections.sort(all, MOST_VIEWED);
        for (Product p : all.subList(0, Math.min(state.seed.homeSize, all.size()))) popular.add(homeRow(c, p));
        // dataIds: recently viewed ids, newest first, each followed by a comma.
        Set<Product> seen = new LinkedHashSet<Product>();
        for (String id : c.param("dataIds").split(",")) {
            Product p = state.product(id);
            if (p != null) seen.add(p);
        }
        for (Product p : seen) recent.add(homeRow(c, p));
        home.add("latest_products", latest);
        home.add("popular_products", popular);
        home.add("recent_products", recent);
        home.add("banners", banners(c, state.seed.banners));
        home.addProperty("login", c.customer() != null);
        c.out.addProperty("status", "201");
        c.out.add("home", home);
    }

    static final Comparator<Product> NEWEST = new Comparator<Product>() {
        public int compare(Product a, Product b) {
            int d = b.dateAdded.compareTo(a.dateAdded);
            return d != 0 ? d : b.id - a.id;
        }
    };

    static final Comparator<Product> MOST_VIEWED = new Comparator<Product>() {
        public int compare(Product a, Product b) {
            return a.viewed != b.viewed ? b.viewed - a.viewed : a.id - b.id;
        }
    };

    void product(Call c) {
        Product p = state.product(c.param("product_id"));
        if (p == null) {
            c.out.addProperty("status", "404");
            c.out.addProperty("message", "Product not found!");
            return;
        }
        p.viewed++;
        BigDecimal price = ShopState.basePrice(p);
        JsonObject o = obj("heading_title", p.name, "model", p.model, "stock", p.quantity > 0 ? "In Stock" : "Out Of Stock",
                "price", ShopState.money(price), "description", p.description, "product_id", String.valueOf(p.id),
                "price_original", ShopState.decimal(price), "popup", c.image(p.image));
        JsonArray images = new JsonArray();
        for (String img : p.images) images.add(obj("popup", c.image(img)));
        o.add("images", images);
        o.addProperty("wishlist", c.customer() != null && c.customer().wishlist.contains(p.id));
        JsonArray opts = new JsonArray();
        if (p.colors != null) {
            JsonObject colour = obj("product_option_id", String.valueOf(ShopState.colourOptionId(p)), "name", "Color");
            JsonArray values = new JsonArray();
            for (Colour col : p.colors) {
                values.add(obj("product_option_value_id", String.valueOf(ShopState.colourValueId(p, col)),
                        "option_value_id", String.valueOf(col.id), "name", ShopState.name(state.seed.colors, col.id)));
            }
            colour.add("product_option_value", values);
            opts.add(colour);
            if (ShopState.hasMemory(p)) {
                opts.add(obj("product_option_id", String.valueOf(ShopState.memoryOptionId(p)), "name", "Memory"));
            }
        }
        o.add("options", opts);
        JsonArray groups = new JsonArray();
        for (AttributeGroup g : state.seed.attributeGroups) {
            JsonArray attrs = new JsonArray();
            for (Named a : g.attributes) {
                String text = p.attributes.get(String.valueOf(a.id));
                if (text != null) attrs.add(obj("attribute_id", String.valueOf(a.id), "name", a.name, "text", text));
            }
            if (attrs.size() == 0) continue;
            JsonObject group = obj("attribute_group_id", String.valueOf(g.id), "name", g.name);
            group.add("attribute", attrs);
            groups.add(group);
        }
        o.add("attribute_groups", groups);
        c.out.addProperty("status", "201");
        c.out.add("products", o);
    }

    /** Memory values of one colour (id = the colour's option_value_id) with their prices. */
    void productOptions(Call c) {
        Product p = state.product(c.param("product_id"));
        Colour colour = null;
        if (p != null && p.colors != null) {
            for (Colour col : p.colors) if (String.valueOf(col.id).equals(c.param("id"))) colour = col;
        }
        if (colour == null || colour.memory == null || colour.memory.isEmpty()) {
            c.error("option", "No memory choice for this product and colour!");
            return;
        }
        JsonArray a = new JsonArray();
        for (Memory m : colour.memory) {
            a.add(obj("name", ShopState.name(state.seed.memories, m.id), "value", String.valueOf(ShopState.memoryValueId(p, colour, m)),
                    "option_price", ShopState.money(new BigDecimal(m.price))));
        }
        c.out.add("options1", a);
    }

    /**
     * Product list. Filter rule: the chosen filter ids are grouped by their filter group; a product
     * must carry at least one chosen filter of every group that has a chosen filter ("any within a
     * group, all across groups"). An id of no group matches nothing.
     */
    void products(Call c) {
        Integer category = idParam(c, "category_id");
        Integer maker = idParam(c, "manufacturer_id");
        String[] words = c.param("search_text").toLowerCase(Locale.ROOT).split("\\s+");
        Map<Integer, Set<Integer>> filterGroups = new TreeMap<Integer, Set<Integer>>();
        for (String piece : c.param("filter").split(",")) {
            Integer f = ShopState.toInt(piece);
            if (f == null) continue;
            int group = -f;
            for (FilterGroup g : state.seed.filterGroups) for (Named n : g.filters) if (n.id == f) group = g.id;
            if (!filterGroups.containsKey(group)) filterGroups.put(group, new HashSet<Integer>());
            filterGroups.get(group).add(f);
        }
        List<Product> found = new ArrayList<Product>();
        for (Product p : state.products.values()) {
            if (category != null && !p.categories.contains(category)) continue;
            if (maker != null && p.manufacturerId != maker) continue;
            boolean ok = true;
            String text = (p.name + " " + p.model).toLowerCase(Locale.ROOT);
            for (String w : words) if (!w.isEmpty() && !text.contains(w)) ok = false;
            for (Set<Integer> wanted : filterGroups.values()) if (Collections.disjoint(wanted, p.filters)) ok = false;
            if (ok) found.add(p);
        }
        final String sort = c.param("sort");
        final boolean desc = c.param("order").equalsIgnoreCase("DESC");
        if (sort.equals("p.price") || sort.equals("p.viewed") || sort.equals("pd.name") || sort.equals("p.date_added")) {
            Collections.sort(found, new Comparator<Product>() {
                public int compare(Product a, Product b) {
                    int d;
                    if (sort.equals("p.price")) d = ShopState.basePrice(a).compareTo(ShopState.basePrice(b));
                    else if (sort.equals("p.viewed")) d = Integer.compare(a.viewed, b.viewed);
                    else if (sort.equals("pd.name")) d = a.name.compareToIgnoreCase(b.name);
                    else d = a.dateAdded.compareTo(b.dateAdded);
                    if (desc) d = -d;
                    return d != 0 ? d : a.id - b.id;
                }
            });
        } else {
            Collections.sort(found, NEWEST);
        }
        int offset = Math.max(0, orZero(ShopState.toInt(c.param("offset"))));
        JsonArray rows = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE_SIZE); i++) rows.add(listRow(c, found.get(i)));
        JsonObject products = new JsonObject();
        products.add("products", rows);
        c.out.addProperty("status", "201");
        c.out.addProperty("products_total", String.valueOf(found.size()));
        c.out.add("products", products);
    }

    /** An id parameter: null when "" (no constraint); an id that is not a number matches nothing. */
    private static Integer idParam(Call c, String name) {
        String v = c.param(name);
        if (v.isEmpty()) return null;
        Integer n = ShopState.toInt(v);
        return n == null ? Integer.valueOf(-1) : n;
    }

    private static int orZero(Integer n) {
        return n == null ? 0 : n;
    }

    void compare(Call c) {
        JsonObject products = new JsonObject();
        Set<String> attributeIds = new HashSet<String>();
        for (int i = 0; c.params.containsKey("ids[" + i + "]"); i++) {
            Product p = state.product(c.param("ids[" + i + "]"));
            if (p == null) continue;
            String special = p.special == null || p.special.isEmpty() ? "" : ShopState.money(new BigDecimal(p.special));
            JsonObject o = obj("thumb", c.image(p.image), "name", p.name, "price", ShopState.money(new BigDecimal(p.price)),
                    "special", special, "model", p.model, "manufacturer", ShopState.name(state.seed.manufacturers, p.manufacturerId),
                    "description", p.description, "weight", p.weight, "length", p.length, "width", p.width, "height", p.height);
            JsonObject attrs = new JsonObject();
            for (AttributeGroup g : state.seed.attributeGroups) {
                for (Named a : g.attributes) {
                    String text = p.attributes.get(String.valueOf(a.id));
                    if (text != null) attrs.addProperty(String.valueOf(a.id), text);
                }
            }
            attributeIds.addAll(attrs.keySet());
            o.add("attribute", attrs);
            products.add(String.valueOf(p.id), o);
        }
        JsonObject groups = new JsonObject();
        for (AttributeGroup g : state.seed.attributeGroups) {
            JsonObject attrs = new JsonObject();
            for (Named a : g.attributes) {
                if (attributeIds.contains(String.valueOf(a.id))) attrs.add(String.valueOf(a.id), obj("name", a.name));
            }
            if (attrs.size() == 0) continue;
            JsonObject group = obj("name", g.name);
            group.add("attribute", attrs);
            groups.add(String.valueOf(g.id), group);
        }
        JsonObject compare = new JsonObject();
        compare.add("products", products);
        compare.add("attribute_groups", groups);
        c.out.addProperty("status", "201");
        c.out.add("compare", compare);
    }

    /** Filter groups of a category ("" = all), with product counts; sent last-shown first. */
    void filters(Call c) {
        Integer category = idParam(c, "category_id");
        List<JsonObject> groups = new ArrayList<JsonObject>();
        for (FilterGroup g : state.seed.filterGroups) {
            if (category != null && g.categoryId != category) continue;
            JsonArray filters = new JsonArray();
            for (Named f : g.filters) {
                int count = 0;
                for (Product p : state.products.values()) {
                    if ((category == null || p.categories.contains(category)) && p.filters.contains(f.id)) count++;
                }
                filters.add(obj("name", f.name, "filter_id", String.valueOf(f.id), "count", String.valueOf(count)));
            }
            JsonObject group = obj("filter_group_id", String.valueOf(g.id), "name", g.name);
            group.add("filter", filters);
            groups.add(group);
        }
        Collections.reverse(groups);
        JsonArray a = new JsonArray();
        for (JsonObject g : groups) a.add(g);
        c.out.add("filter_groups", a);
    }

    /** Makers with products in the category ("" = any), in name order. */
    void manufacturers(Call c) {
        Integer category = idParam(c, "category_id");
        Set<Integer> makers = new HashSet<Integer>();
        for (Product p : state.products.values()) {
            if (category == null || p.categories.contains(category)) makers.add(p.manufacturerId);
        }
        List<Named> list = new ArrayList<Named>();
        for (Named m : state.seed.manufacturers) if (makers.contains(m.id)) list.add(m);
        Collections.sort(list, new Comparator<Named>() {
            public int compare(Named a, Named b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        JsonArray a = new JsonArray();
        for (Named m : list) a.add(obj("manufacturer_id", String.valueOf(m.id), "name", m.name));
        c.out.add("manufacturers", a);
    }

    void deals(Call c) {
        c.out.add("deals", banners(c, state.seed.deals));
    }

    void faq(Call c) {
        JsonArray a = new JsonArray();
        for (Faq f : state.seed.faq) a.add(obj("question", f.question, "answer", f.answer));
        c.out.add("faq", a);
    }

    /** location_id "0" (or none) lists every store, another id that store only. */
    void stores(Call c) {
        String id = c.param("location_id");
        boolean all = id.isEmpty() || id.equals("0");
        JsonArray a = new JsonArray();
        for (Store s : state.seed.stores) {
            if (!all && !String.valueOf(s.id).equals(id)) continue;
            a.add(obj("location_id", String.valueOf(s.id), "name", s.name, "image", c.image(s.image), "address", s.address,
                    "telephone", s.telephone, "fax", s.fax, "open", s.open, "geocode", s.geocode));
        }
        c.out.add("locations", a);
    }

    // ---- customers ----

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private static boolean length(String v, int min, int max) {
        return v.length() >= min && v.length() <= max;
    }

    private JsonObject customerJson(Customer cu) {
        return obj("customer_id", String.valueOf(cu.id), "email", cu.email, "name", cu.firstname);
    }

    /** Binds a customer to the session; checkout choices made for another customer are dropped. */
    private void bind(Session s, Customer cu) {
        if (s.customer != cu) state.clearCheckout(s);
        s.customer = cu;
    }

    void register(Call c) {
        String first = c.param("firstname"), last = c.param("lastname"), email = c.param("email"), password = c.raw("password");
        String telephone = c.param("telephone"), nationality = c.param("nationality");
        if (EMAIL.matcher(email).matches() && state.findCustomer(email) != null) {
            c.error("error_warning", "Warning: E-Mail Address is already registered!");
        }
        if (!length(first, 1, 32)) c.error("error_firstname", "First Name must be between 1 and 32 characters!");
        if (!length(last, 1, 32)) c.error("error_lastname", "Last Name must be between 1 and 32 characters!");
        if (!EMAIL.matcher(email).matches()) c.error("error_email", "E-Mail Address does not appear to be valid!");
        if (!length(password, 4, 20)) c.error("error_password", "Password must be between 4 and 20 characters!");
        if (!length(telephone, 3, 32)) c.error("error_telephone", "Telephone must be between 3 and 32 characters!");
        if (ShopState.name(state.seed.nationalities, orZero(ShopState.toInt(nationality))) == null) {
            c.error("error_nationality", "Please select a nationality!");
        }
        if (c.failed()) return;
        Customer cu = state.addCustomer(first, last, email, password, telephone, c.param("dob"), c.param("gender"), nationality);
        bind(c.session, cu);
        c.out.addProperty("success", "Your account has been created.");
        c.out.add("customer", customerJson(cu));
    }

    void login(Call c) {
        Customer cu = state.findCustomer(c.param("email"));
        if (cu == null) {
            c.error("email", "Warning: No account is registered with this E-Mail Address!");
            return;
        }
        if (!state.checkPassword(cu, c.raw("password"))) {
            c.error("password", "Warning: The password is not correct!");
            return;
        }
        bind(c.session, cu);
        c.out.addProperty("success", "Welcome back, " + cu.firstname + "!");
        c.out.add("customer", customerJson(cu));
    }

    /** Unbinds the customer by ending the session; the reply carries a new guest token. */
    void logout(Call c) {
        state.sessions.remove(c.session.token);
        c.session = state.newSession();
        c.out.addProperty("token", c.session.token);
        c.out.addProperty("success", "You have been logged out.");
    }

    /** Adds the product to the customer's wishlist, or removes it when already there; guests get "login". */
    void toggleWishlist(Call c) {
        Product p = state.product(c.param("product_id"));
        if (p == null) {
            c.error("product", "Product not found!");
            return;
        }
        Customer cu = c.customer();
        if (cu == null) {
            c.out.addProperty("login", "You must log in or create an account to save " + p.name + " to your wish list!");
            return;
        }
        if (cu.wishlist.remove(p.id)) {
            c.out.addProperty("success", "Success: You have removed " + p.name + " from your wish list!");
        } else {
            cu.wishlist.add(p.id);
            c.out.addProperty("success", "Success: You have added " + p.name + " to your wish list!");
        }
    }

    void wishlist(Call c) {
        if (c.needsLogin()) return;
        JsonArray rows = new JsonArray();
        for (Integer id : c.customer().wishlist) {
            Product p = state.products.get(id);
            if (p != null) rows.add(listRow(c, p));
        }
        c.out.addProperty("products_total", String.valueOf(rows.size()));
        c.out.add("products", rows);
    }

    void nationalities(Call c) {
        c.out.add("nationalities", nationalityList());
    }

    private JsonArray nationalityList() {
        JsonArray a = new JsonArray();
        for (Named n : state.seed.nationalities) a.add(obj("nationality_id", String.valueOf(n.id), "nationality", n.name));
        return a;
    }

    /** Reads the profile, or with action=edit writes it. */
    void profile(Call c) {
        if (c.needsLogin()) return;
        Customer cu = c.customer();
        if (c.param("action").equals("edit")) {
            if (!length(c.param("firstname"), 1, 32)) c.error("firstname", "First Name must be between 1 and 32 characters!");
            if (!length(c.param("lastname"), 1, 32)) c.error("lastname", "Last Name must be between 1 and 32 characters!");
            if (!length(c.param("telephone"), 3, 32)) c.error("telephone", "Telephone must be between 3 and 32 characters!");
            if (ShopState.name(state.seed.nationalities, orZero(ShopState.toInt(c.param("nationality")))) == null) {
                c.error("nationality", "Please select a nationality!");
            }
            if (c.failed()) return;
            cu.firstname = c.param("firstname");
            cu.lastname = c.param("lastname");
            cu.telephone = c.param("telephone");
            cu.fax = c.param("fax");
            cu.landline = c.param("landline");
            cu.dob = c.param("dob");
            cu.gender = c.param("gender");
            cu.nationality = c.param("nationality");
            c.out.addProperty("success", "Success: Your account has been successfully updated.");
            return;
        }
        JsonObject o = c.out;
        o.addProperty("firstname", cu.firstname);
        o.addProperty("lastname", cu.lastname);
        o.addProperty("email", cu.email);
        o.addProperty("telephone", cu.telephone);
        o.addProperty("fax", cu.fax);
        o.addProperty("dob", cu.dob);
        o.addProperty("landline", cu.landline);
        o.add("nationalities", nationalityList());
        o.addProperty("nationality", cu.nationality);
        o.addProperty("gender", cu.gender);
        o.addProperty("image", cu.image);
    }

    /** The avatar upload (multipart parts avatar, key, token): a JPEG or PNG kept under /image/. */
    void profileImage(Call c) {
        if (c.needsLogin()) return;
        Multipart.Part part = c.files.get("avatar");
        byte[] data = part == null ? null : part.data;
        String ext = null;
        if (data != null && data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') ext = ".png";
        if (data != null && data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) ext = ".jpg";
        if (ext == null) {
            c.error("avatar", "Please upload a JPEG or PNG image as the part avatar!");
            return;
        }
        Customer cu = c.customer();
        state.uploads.remove(cu.image);
        cu.image = state.newUploadName(cu, ext);
        state.uploads.put(cu.image, data);
        c.out.addProperty("success", "Your profile picture has been changed.");
        c.out.addProperty("image", cu.image);
    }

    void password(Call c) {
        if (c.needsLogin()) return;
        Customer cu = c.customer();
        String password = c.raw("password");
        if (!state.checkPassword(cu, c.raw("old_password"))) {
            c.error("current_password", "Your current password is not correct!");
        }
        if (!length(password, 4, 20)) c.error("password", "Password must be between 4 and 20 characters!");
        if (!password.equals(c.raw("confirm"))) c.error("confirm", "Password confirmation does not match password!");
        if (c.failed()) return;
        state.setPassword(cu, password);
        c.out.addProperty("success", "Success: Your password has been successfully updated.");
    }

    // ---- addresses ----

    private void addLists(Call c) {
        JsonArray countries = new JsonArray(), zones = new JsonArray();
        for (Named n : state.seed.countries) countries.add(obj("country_id", String.valueOf(n.id), "name", n.name));
        for (Zone z : state.seed.zones) zones.add(obj("zone_id", String.valueOf(z.id), "name", z.name));
        c.out.add("countries", countries);
        c.out.add("zone", zones);
    }

    void addressFields(Call c) {
        addLists(c);
        Customer cu = c.customer();
        c.out.addProperty("fname", cu == null ? "" : cu.firstname);
        c.out.addProperty("lname", cu == null ? "" : cu.lastname);
        c.out.addProperty("telephone", cu == null ? "" : cu.telephone);
    }

    /** The customer's address named by address_id, or error.address. */
    private Address ownAddress(Call c) {
        Integer id = ShopState.toInt(c.param("address_id"));
        Address a = id == null ? null : c.customer().addresses.get(id);
        if (a == null) c.error("address", "Warning: This address is not in your address book!");
        return a;
    }

    /** Checks the address form; on success returns a filled address, else adds the field errors. */
    private Address addressForm(Call c) {
        if (!length(c.param("firstname"), 1, 32)) c.error("firstname", "First Name must be between 1 and 32 characters!");
        if (!length(c.param("lastname"), 1, 32)) c.error("lastname", "Last Name must be between 1 and 32 characters!");
        if (!length(c.param("address_1"), 3, 128)) c.error("address_1", "Address must be between 3 and 128 characters!");
        if (!length(c.param("city"), 2, 128)) c.error("city", "City must be between 2 and 128 characters!");
        if (c.param("postcode").length() > 10) c.error("postcode", "Postcode must be at most 10 characters!");
        int countryId = orZero(ShopState.toInt(c.param("country_id")));
        if (ShopState.name(state.seed.countries, countryId) == null) c.error("country", "Please select a country!");
        Zone zone = state.zone(orZero(ShopState.toInt(c.param("zone_id"))));
        if (zone == null || zone.countryId != countryId) c.error("zone", "Please select a region of the chosen country!");
        if (!length(c.param("telephone"), 3, 32)) c.error("telephone", "Telephone must be between 3 and 32 characters!");
        if (c.failed()) return null;
        Address a = new Address();
        a.firstname = c.param("firstname"); a.lastname = c.param("lastname"); a.company = c.param("company");
        a.address1 = c.param("address_1"); a.address2 = c.param("address_2"); a.city = c.param("city");
        a.postcode = c.param("postcode"); a.telephone = c.param("telephone"); a.countryId = countryId; a.zoneId = zone.id;
        return a;
    }

    private JsonObject addressRow(Address a) {
        return obj("address_id", String.valueOf(a.id), "address", state.formatAddress(a));
    }

    void addresses(Call c) {
        if (c.needsLogin()) return;
        JsonArray a = new JsonArray();
        for (Address ad : c.customer().addresses.values()) a.add(addressRow(ad));
        c.out.add("addresses", a);
    }

    void addAddress(Call c) {
        if (c.needsLogin()) return;
        Address a = addressForm(c);
        if (a == null) return;
        state.addAddress(c.customer(), a);
        c.out.addProperty("success", "Your address has been added.");
        c.out.addProperty("address_id", String.valueOf(a.id));
    }

    void addressForEdit(Call c) {
        if (c.needsLogin()) return;
        Address a = ownAddress(c);
        if (a == null) return;
        addLists(c);
        JsonObject o = obj("firstname", a.firstname, "lastname", a.lastname, "company", a.company, "address_1", a.address1,
                "address_2", a.address2, "postcode", a.postcode, "city", a.city, "telephone", a.telephone,
                "country_id", String.valueOf(a.countryId), "zone_id", String.valueOf(a.zoneId));
        c.out.add("address", o);
    }

    /** Updates an address; the reply lists the edited address first. */
    void editAddress(Call c) {
        if (c.needsLogin()) return;
        Address old = ownAddress(c);
        if (old == null) return;
        Address a = addressForm(c);
        if (a == null) return;
        a.id = old.id;
        c.customer().addresses.put(a.id, a);
        for (Session s : state.sessions.values()) {
            if (s.paymentAddress == old) s.paymentAddress = a;
            if (s.shippingAddress == old) s.shippingAddress = a;
        }
        JsonArray list = new JsonArray();
        list.add(addressRow(a));
        for (Address other : c.customer().addresses.values()) if (other != a) list.add(addressRow(other));
        c.out.addProperty("success", "Your address has been updated.");
        c.out.add("addresses", list);
    }

    // ---- checkout and orders ----

    /** Sets the payment and shipping address and the one shipping method; answers the grand total. */
    void checkout(Call c) {
        if (c.needsLogin()) return;
        Session s = c.session;
        if (s.cart.isEmpty()) {
            c.error("cart", "Your shopping cart is empty!");
            return;
        }
        if (!state.cartInStock(s)) {
            c.error("stock", "Some products in your cart are not in stock in the desired quantity!");
            return;
        }
        Address a = ownAddress(c);
        if (a == null) return;
        s.paymentAddress = a;
        s.shippingAddress = a;
        s.shippingMethod = state.seed.shipping;
        c.out.addProperty("success", "Success: Address and shipping method set.");
        c.out.addProperty("total", state.grandTotal(s));
    }

    void paymentMethods(Call c) {
        if (c.session.paymentAddress == null) {
            c.error("address", "Warning: Please choose a delivery address first!");
            return;
        }
        if (state.seed.paymentMethods.isEmpty()) {
            c.error("method", "Warning: No payment methods are available!");
            return;
        }
        JsonObject methods = new JsonObject();
        for (PaymentMethod m : state.seed.paymentMethods) methods.add(m.code, obj("title", m.title, "code", m.code));
        c.out.add("payment_methods", methods);
    }

    void placeOrder(Call c) {
        if (c.needsLogin()) return;
        Session s = c.session;
        PaymentMethod method = state.paymentMethod(c.param("payment_method"));
        if (s.cart.isEmpty()) c.error("product", "Warning: Your shopping cart is empty!");
        else if (!state.cartInStock(s)) c.error("stock", "Warning: Some products are not in stock in the desired quantity!");
        else if (s.paymentAddress == null) c.error("address", "Warning: Please choose a delivery address first!");
        else if (s.shippingAddress == null) c.error("shipping", "Warning: Shipping address required!");
        else if (s.shippingMethod == null) c.error("shipping_method", "Warning: Shipping method required!");
        else if (method == null) c.error("method", "Warning: Please choose a payment method!");
        if (c.failed()) return;
        Order o = state.placeOrder(s, method, c.param("comment"));
        c.out.addProperty("success", "Your order has been placed.");
        c.out.addProperty("order_id", String.valueOf(o.id));
    }

    /** The customer's orders, newest first, PAGE_SIZE from offset; order_total is always sent. */
    void orders(Call c) {
        if (c.customer() == null) {
            c.out.addProperty("order_total", "0");
            c.needsLogin();
            return;
        }
        List<Order> orders = new ArrayList<Order>(c.customer().orders);
        Collections.reverse(orders);
        c.out.addProperty("order_total", String.valueOf(orders.size()));
        int offset = Math.max(0, orZero(ShopState.toInt(c.param("offset"))));
        JsonArray a = new JsonArray();
        for (int i = offset; i < Math.min(orders.size(), offset + PAGE_SIZE); i++) {
            Order o = orders.get(i);
            JsonObject row = obj("order_id", String.valueOf(o.id), "status", o.status, "date_added", o.dateAdded);
            JsonArray products = new JsonArray();
            for (OrderLine l : o.lines) {
                JsonObject p = obj("name", l.name, "thumb", c.image(l.image));
                p.add("option", options(l.options));
                products.add(p);
            }
            row.add("products", products);
            a.add(row);
        }
        c.out.add("orders", a);
    }

    void orderDetails(Call c) {
        if (c.needsLogin()) return;
        Order order = null;
        for (Order o : c.customer().orders) if (String.valueOf(o.id).equals(c.param("order_id"))) order = o;
        if (order == null) {
            c.error("order", "Warning: This order could not be found!");
            return;
        }
        JsonObject d = obj("payment_address", order.paymentAddress, "order_id", String.valueOf(order.id),
                "payment_method", order.paymentMethod, "date_added", order.dateAdded);
        JsonArray products = new JsonArray();
        for (OrderLine l : order.lines) {
            JsonObject p = obj("thumb", c.image(l.image), "name", l.name, "price", l.price, "quantity", String.valueOf(l.quantity));
            p.add("option", options(l.options));
            p.addProperty("total", l.total);
            products.add(p);
        }
        d.add("products", products);
        d.add("totals", titledTexts(order.totals));
        JsonArray histories = new JsonArray();
        for (String[] h : order.histories) histories.add(obj("date_added", h[0], "status", h[1], "comment", h[2]));
        d.add("histories", histories);
        c.out.add("details", d);
    }
}

// Stand-in for the app's backend server (can't be had here): small in-memory working replacement.
// Shop/cart/orders/payments, booking, helpdesk + map search, photo-card sync.
package stubserver;

import stubserver.StubServer.Deny;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;
import stubserver.StubServer.Session;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Shop {
    private final StubServer s;

    Shop(StubServer s) { this.s = s; }

    private Api api() { return s.api; }

    Object call(String task, Req r) {
        switch (task) {
            case "v2_get_credit_products": return products(r, false);
            case "v2_get_products_foryou": return products(r, true);
            case "v2_shop_productcategory": return categories(r);
            case "v2_shop_updatecart": return updateCart(r);
            case "v2_shop_getorderdetail": return orderDetail(r);
            case "v2_shop_getorders": return orders(r);
            case "v2_shop_reorder": return reorder(r);
            case "v2_shop_placeorder": return placeOrder(r);
            default: return Api.fail(404, "Unknown task " + task);
        }
    }

    // ---------------------------------------------------------------- products

    M product(String id) { return s.find("products", "id", id); }

    private M productJson(M p, M c) {
        M cr = s.find("credits", "cdid", p.s("cdid"));
        String image = p.s("image").isEmpty() ? "images/product/" + p.s("id") + ".png" : p.s("image");
        M o = M.of("credit_product_id", p.s("id"), "product_name", p.s("name"), "description", p.s("description"), "cdid", p.s("cdid"),
                "credit_name", cr == null ? "" : cr.s("credit_name"), "credit_unit", cr == null ? "" : cr.s("credit_unit"), "image", image,
                "product_price", Json.write(p.d("price")), "price_before_discount", Json.write(p.d("before")), "currency", currency(c),
                "can_buy", p.get("can_buy") == null ? "Y" : p.s("can_buy"), "category", p.s("category"), "detail", p.s("detail"),
                "images", p.get("images") == null ? List.of(image) : p.list("images"));
        if (p.yes("try"))
            o.with("try", "Y").with("image_try", "images/try/" + p.s("id") + "/try.png").with("image_guide", "images/try/" + p.s("id") + "_guide.png")
             .with("image_logo", "images/try/" + p.s("id") + "_logo.png"); // LongTryActivity swaps image_try's last segment for its size
        return o;
    }

    static String currency(M c) { return c.s("currency").isEmpty() ? "THB" : c.s("currency"); }

    private Object products(Req r, boolean forYou) {
        M u = s.optUser(r);
        M c = api().needCard(r, "card_id");
        int offset = Math.max(0, (int) Api.lng(r.get("offset")));
        String cat = r.get("category"), kw = r.get("keyword").trim().toLowerCase();
        boolean fortry = r.get("fortry").equals("true");
        List<M> hits = new ArrayList<>();
        List<String> bought = new ArrayList<>();
        if (forYou && u != null)
            for (M o : s.list("orders")) if (o.s("uid").equals(u.s("uid"))) for (M it : o.maps("items")) bought.add(it.s("product"));
        for (M p : s.list("products")) {
            if (p.i("card") != c.i("id") || fortry && !p.yes("try")) continue;
            if (!tagMatch(p, cat, true) || !tagMatch(p, kw, false)) continue;
            if (forYou && bought.contains(p.s("id"))) continue;
            hits.add(p);
        }
        if (forYou) hits.sort(Comparator.comparing((M p) -> !p.list("tags").contains("recommended")));
        List<M> page = new ArrayList<>();
        for (int i = fortry ? 0 : offset; i < hits.size() && (fortry || page.size() < 10); i++) page.add(productJson(hits.get(i), c));
        return M.of("code", 200, "msg", "OK", "total", hits.size(), "data", page);
    }

    /** "#tag" filters on tags; otherwise a category id, or a keyword over name/description. */
    private static boolean tagMatch(M p, String f, boolean isCategory) {
        if (f.isEmpty() || f.equals("0")) return true;
        if (f.startsWith("#")) return p.list("tags").contains(f.substring(1).toLowerCase());
        if (isCategory) return p.s("category").equals(f);
        return (p.s("name") + " " + p.s("description")).toLowerCase().contains(f);
    }

    private Object categories(Req r) {
        s.optUser(r);
        M c = api().needCard(r, "card_id");
        List<M> out = new ArrayList<>();
        for (M k : s.list("shop_categories")) {
            if (k.i("card") != c.i("id")) continue;
            int n = 0;
            for (M p : s.list("products")) if (p.s("category").equals(k.s("id"))) n++;
            out.add(M.of("id", k.s("id"), "name", k.s("name"), "product_count", n, "thumbnail", k.s("thumbnail")));
        }
        return M.of("code", 200, "msg", "OK", "data", out);
    }

    // ---------------------------------------------------------------- cart and orders

    private M cart(M u, M c) {
        for (M k : s.list("carts")) if (k.s("uid").equals(u.s("uid")) && k.i("card") == c.i("id")) return k;
        M k = M.of("uid", u.s("uid"), "card", c.l("id"), "items", new ArrayList<>(), "updated", StubServer.now());
        s.list("carts").add(k);
        return k;
    }

    private static M method(List<M> methods, String id) {
        for (M m : methods) if (m.s("id").equals(id)) return m;
        return null;
    }

    private static long qrSeconds(M pm) { return (pm.l("expire_ms") > 0 ? pm.l("expire_ms") : 900000) / 1000; }

    private static long qrExpire(M o, M pm) { return o.l("qr_expire") > 0 ? o.l("qr_expire") : o.l("created") + qrSeconds(pm); }

    private static final String[][] STATUS = {{"N", "Waiting for payment", "Please complete the payment"}, {"P", "Waiting for delivery", "Payment received"},
            {"I", "Shipping", "Your order is on the way"}, {"C", "Completed", "Thank you"}, {"R", "Cancelled", "This order was cancelled"}};

    private static String[] status(String code) {
        for (String[] st : STATUS) if (st[0].equals(code)) return st;
        return new String[]{"O", "In cart", ""};
    }

    /** The shared cart/order object; an empty cart is {} (no status). */
    private M orderJson(M o, M c, M u, boolean isCart, String base) {
        if (isCart && o.maps("items").isEmpty()) return new M();
        List<M> detail = new ArrayList<>();
        double sum = 0;
        for (M it : o.maps("items")) {
            M p = product(it.s("product"));
            double price = it.get("price") != null ? it.d("price") : p.d("price");
            sum += price * it.l("amount");
            detail.add(M.of("amount", it.l("amount"), "credit_product_id", p.s("id"), "product_name", p.s("name"), "product_price", price,
                    "price_before_discount", Json.write(p.d("before")), "description", p.s("description"),
                    "image", p.s("image").isEmpty() ? "images/product/" + p.s("id") + ".png" : p.s("image")));
        }
        List<M> ship = c.maps("shipping_methods"), pay = c.maps("payment_methods");
        M sm = method(ship, o.s("shipping_method"));
        double fee = isCart ? (sm == null ? 0 : sm.d("fee")) : o.d("shipping_fee");
        String[] st = status(isCart ? "O" : o.s("status"));
        String id = isCart ? "0" : o.s("id");
        List<M> pms = new ArrayList<>();
        for (M m : pay) {
            List<Object> value = new ArrayList<>();
            for (Object v : m.list("value")) value.add(String.valueOf(v));
            if (m.s("type").equals("transfer")) {
                while (value.size() < 5) value.add("");
                value.set(3, isCart ? "" : base + "pay/transfer?order_id=" + id);
                value.set(4, isCart ? "" : String.valueOf(qrExpire(o, m))); // the QR's expiry, epoch seconds (OrderDetailFragment)
            }
            M cr = s.find("credits", "cdid", m.s("cdid"));
            pms.add(M.of("id", m.l("id"), "name", m.s("name"), "type", m.s("type"), "remark", m.s("remark"), "value", value,
                    "credit_name", cr == null ? "" : cr.s("credit_name"), "credit_unit", cr == null ? "" : cr.s("credit_unit"),
                    "min", m.l("min"), "max", m.l("max"), "weight", m.l("weight"), "current", m.s("id").equals(o.s("payment_method")) ? "1" : "0", "status", "A"));
        }
        List<M> sms = new ArrayList<>();
        for (M m : ship) {
            M x = M.of("id", m.l("id"), "name", m.s("name"), "remark", m.s("remark"), "weight", m.l("weight"), "fee", m.d("fee"),
                    "current", m.s("id").equals(o.s("shipping_method")) ? "1" : "0", "status", "A");
            for (String k : new String[]{"value1", "value2", "value3"}) if (m.get(k) != null) x.put(k, m.s(k));
            sms.add(x);
        }
        return M.of("status", st[0], "status_name", st[1], "status_remark", st[2], "currency", currency(c), "total_price", sum, // the items only: the app adds shipping_fee
                "noted", o.s("note"), "id", id, "card_id", Api.cid(c), "updated", o.l("updated"), "payment_method", o.s("payment_method"),
                "shipping_method", o.s("shipping_method"), "shipping_address", o.get("shipping_address") == null ? u.s("address") : o.s("shipping_address"),
                "shipping_fee", fee, "shipping_name", sm == null ? "" : sm.s("name"), "available_payment_method", pms, "available_shipping_method", sms,
                "customer", M.of("address", u.s("address"), "lname", u.s("lname"), "fname", u.s("fname"), "mail", u.s("email"), "tel", u.s("tel"),
                        "social", u.s("social"), "uid", u.s("uid")),
                "detail", detail, "tracking_number", o.s("tracking_number"), "tracking_url", o.s("tracking_url"));
    }

    private M order(M u, String id) {
        M o = s.find("orders", "id", id);
        if (o == null || !o.s("uid").equals(u.s("uid"))) throw new Deny(Api.fail(404, "Order not found"));
        return o;
    }

    private Object updateCart(Req r) {
        M u = s.needUser(r);
        M c = api().needCard(r, "card_id");
        M p = product(r.get("product_id"));
        if (p == null || p.i("card") != c.i("id")) return Api.fail(404, "Product not found");
        if ("N".equals(p.get("can_buy"))) return Api.fail(400, p.s("name") + " cannot be bought");
        long amount = Api.lng(r.get("amount")), time = Api.lng(r.get("time"));
        if (amount < 0 || amount > 99) return Api.fail(400, "Invalid quantity");
        M cart = cart(u, c);
        M item = null;
        for (M it : cart.maps("items")) if (it.s("product").equals(p.s("id"))) item = it;
        if (item != null && time > 0 && time < item.l("time")) return M.of("code", 200, "msg", "OK", "data", orderJson(cart, c, u, true, r.base)); // stale update
        if (item == null && amount > 0) cart.maps("items").add(item = M.of("product", p.s("id")));
        if (item != null) {
            if (amount == 0) cart.maps("items").remove(item);
            else item.with("amount", amount).with("time", time);
        }
        cart.put("updated", StubServer.now());
        return M.of("code", 200, "msg", "OK", "data", orderJson(cart, c, u, true, r.base));
    }

    private Object orderDetail(Req r) {
        M u = s.needUser(r);
        M c = api().needCard(r, "card_id");
        String id = r.get("order_id");
        boolean isCart = id.isEmpty() || id.equals("0");
        M o = isCart ? cart(u, c) : order(u, id);
        M pm = method(c.maps("payment_methods"), o.s("payment_method"));
        if (!isCart && r.get("qr").equals("true") && o.s("status").equals("N") && pm != null && pm.s("type").equals("transfer")
                && StubServer.now() >= qrExpire(o, pm)) o.put("qr_expire", StubServer.now() + qrSeconds(pm)); // asked for the QR past its expiry: a new one
        return M.of("code", 200, "msg", "OK", "data", orderJson(o, c, u, isCart, r.base));
    }

    private Object orders(Req r) {
        M u = s.needUser(r);
        M c = api().needCard(r, "card_id");
        List<M> mine = new ArrayList<>();
        for (M o : s.list("orders")) if (o.s("uid").equals(u.s("uid")) && o.i("card") == c.i("id")) mine.add(o);
        mine.sort(Comparator.comparingLong((M o) -> o.l("updated")).reversed());
        List<M> out = new ArrayList<>();
        for (M o : mine) {
            M j = orderJson(o, c, u, false, r.base);
            List<M> d = j.maps("detail");
            out.add(M.of("id", o.s("id"), "update_date", o.l("updated"), "status", j.s("status"), "status_name", j.s("status_name"),
                    "image", d.isEmpty() ? "" : d.get(0).s("image"), "price", j.d("total_price") + j.d("shipping_fee")));
        }
        return M.of("code", 200, "msg", "OK", "data", out);
    }

    private Object reorder(Req r) {
        M u = s.needUser(r);
        M c = api().needCard(r, "card_id");
        M o = order(u, r.get("order_id"));
        M cart = cart(u, c);
        for (M it : o.maps("items")) {
            M p = product(it.s("product"));
            if (p == null || "N".equals(p.get("can_buy"))) continue;
            M cur = null;
            for (M x : cart.maps("items")) if (x.s("product").equals(it.s("product"))) cur = x;
            if (cur == null) cart.maps("items").add(M.of("product", it.s("product"), "amount", it.l("amount"), "time", 0L));
            else cur.put("amount", cur.l("amount") + it.l("amount"));
        }
        cart.with("payment_method", o.s("payment_method")).with("shipping_method", o.s("shipping_method")).with("updated", StubServer.now());
        return M.of("code", 200, "msg", "OK", "data", orderJson(cart, c, u, true, r.base));
    }

    private Object placeOrder(Req r) {
        M u = s.needUser(r);
        M c = api().needCard(r, "card_id");
        boolean line = r.f.containsKey("return_uri") || r.has("order_id");
        M o;
        if (r.has("order_id")) {
            o = order(u, r.get("order_id"));
            if (!o.s("status").equals("N")) return Api.fail(409, "This order is already paid");
        } else {
            M cart = cart(u, c);
            if (cart.maps("items").isEmpty()) return Api.fail(400, "Your cart is empty");
            List<M> pay = c.maps("payment_methods"), ship = c.maps("shipping_methods");
            M pm = r.has("payment_method") ? method(pay, r.get("payment_method")) : pay.get(0);
            M sm = r.has("shipping_method") ? method(ship, r.get("shipping_method")) : ship.get(0);
            if (pm == null) return Api.fail(400, "Please choose a payment method");
            if (sm == null) return Api.fail(400, "Please choose a shipping method");
            String addr = r.has("shipping_address") ? r.get("shipping_address") : u.s("address");
            if (sm.yes("need_address") && addr.trim().isEmpty()) return Api.fail(400, "Please enter a shipping address");
            List<M> items = new ArrayList<>();
            double sum = 0;
            for (M it : cart.maps("items")) {
                double price = product(it.s("product")).d("price");
                items.add(M.of("product", it.s("product"), "amount", it.l("amount"), "price", price));
                sum += price * it.l("amount");
            }
            o = M.of("id", String.valueOf(s.nextId()), "uid", u.s("uid"), "card", c.l("id"), "items", items, "note", r.get("note"),
                    "payment_method", pm.s("id"), "shipping_method", sm.s("id"), "shipping_address", addr, "shipping_fee", sm.d("fee"),
                    "total", sum + sm.d("fee"), "status", "N", "created", StubServer.now(), "updated", StubServer.now(),
                    "tracking_number", "", "tracking_url", "");
            String type = pm.s("type");
            if (type.equals("cod")) o.put("status", "P");
            else if (type.equals("credits")) {
                M cr = s.find("credits", "cdid", pm.s("cdid"));
                if (cr == null || api().creditBalance(u, cr) + 1e-9 < o.d("total")) return Api.fail(400, "Not enough " + (cr == null ? "credits" : cr.s("credit_name")));
                s.list("credit_history").add(M.of("uid", u.s("uid"), "cdid", cr.s("cdid"), "amount", -o.d("total"), "name", "Order #" + o.s("id"),
                        "at", StubServer.now(), "tid", "O" + o.s("id")));
                o.put("status", "P");
            } else if (type.equals("omise") && !line) {
                if (!r.has("omise_token")) return Api.fail(400, "Card token missing");
                o.put("charge", r.get("omise_token"));
                if (!r.get("omise_token").contains("3ds")) o.put("status", "P");
            }
            s.list("orders").add(o);
            cart.maps("items").clear();
            cart.with("updated", StubServer.now()).with("payment_method", "").with("shipping_method", "");
        }
        String id = o.s("id"), base = r.base;
        if (line) {
            String ret = base + "linepay/return?order_id=" + id;
            return M.of("code", 200, "msg", "OK", "data", M.of("payment_app_uri", "line://pay/sandbox/payment?order_id=" + id,
                    "payment_web_uri", base + "linepay/pay?order_id=" + id, "return_uri", ret, "complete_uri", ret, "order_id", id));
        }
        if (o.s("status").equals("N") && !o.s("charge").isEmpty())
            return M.of("code", 288, "msg", "Authorize the payment", "data", M.of("authorize_uri", base + "omise/authorize?order_id=" + id,
                    "return_uri", base + "omise/return?order_id=" + id, "order_id", id));
        return M.of("code", 200, "msg", "Order placed", "data", orderJson(o, c, u, false, base));
    }

    /** Marks an order paid (LINE Pay return, 3-D Secure return, bank transfer page). */
    boolean payOrder(String id) {
        M o = s.find("orders", "id", id);
        if (o == null) return false;
        if (o.s("status").equals("N")) o.with("status", "P").with("updated", StubServer.now());
        return true;
    }

    Object payReturn(Req r) {
        boolean ok = r.has("order_id") ? payOrder(r.get("order_id")) : api().payCreditOrder(r.get("credit_order"));
        return M.of("success", ok, "order_id", r.get("order_id"), "credit_order", r.get("credit_order"));
    }

    // ---------------------------------------------------------------- helpdesk (10.1/10.2)

    int unreadHelpdesk(M u, M c) {
        long seen = u.m("hd_read").l(c.s("id"));
        int n = 0;
        for (M m : s.list("helpdesk"))
            if (m.s("uid").equals(u.s("uid")) && m.i("card") == c.i("id") && !m.s("user_type").equals("user") && m.l("ts") > seen) n++;
        return n;
    }

    Object helpdesk(String cmd, Req r) {
        if (cmd.startsWith("checkinvalidapp")) return M.of("result", "Success", "msg", "OK");
        M u = s.needUser(r);
        M c = api().needCard(r, "card_id");
        if (cmd.startsWith("postmsg")) {
            String image = s.saveUpload(r.file("image"));
            if (r.get("msg").trim().isEmpty() && image.isEmpty()) return M.of("result", "Fail", "msg", "Empty message");
            M m = M.of("msg_id", String.valueOf(s.nextId()), "uid", u.s("uid"), "card", c.l("id"), "msg", r.get("msg"), "image", image,
                    "user_type", "user", "username", s.fullName(u), "ts", StubServer.now());
            s.list("helpdesk").add(m);
            return M.of("result", "Success", "msg", "Success", "msg_id", m.s("msg_id"));
        }
        if (!cmd.startsWith("getmsg")) return M.of("result", "Fail", "msg", "Unknown command");
        long to = Api.lng(r.get("to"));
        int limit = r.has("limit") ? (int) Api.lng(r.get("limit")) : 20;
        List<M> mine = new ArrayList<>();
        for (M m : s.list("helpdesk")) if (m.s("uid").equals(u.s("uid")) && m.i("card") == c.i("id") && (to <= 0 || m.l("ts") < to)) mine.add(m);
        mine.sort(Comparator.comparingLong((M m) -> m.l("ts")).reversed());
        List<M> out = new ArrayList<>();
        for (M m : mine.subList(0, Math.min(limit, mine.size())))
            out.add(M.of("msg_id", m.s("msg_id"), "timestamp", m.l("ts"), "image", m.s("image"), "msg", m.s("msg"), "user_type", m.s("user_type"), "username", m.s("username")));
        u.m("hd_read").put(c.s("id"), StubServer.now());
        return M.of("result", out, "msg", "OK");
    }

    // ---------------------------------------------------------------- booking

    private static M bk(int code, String msg) { return M.of("code", code, "msg", msg, "statusCode", code, "statusMsg", msg); }

    private M slotById(String id) { return s.find("slots", "slot_id", Api.lng(id)); }

    private M apptJson(M a, String base) {
        M sl = slotById(a.s("slot_id"));
        return M.of("appointment_id", a.l("appointment_id"), "card_id", a.l("card"), "slot_id", a.l("slot_id"),
                "activity_id", sl == null ? 0 : sl.l("activity_id"), "activity_name", sl == null ? "" : sl.s("activity_name"),
                "image", sl == null ? "" : base + sl.s("image"), "status", a.s("status"), "start_time", a.l("start"), "end_time", a.l("end"),
                "contact", a.s("contact"), "remark", a.s("remark"), "duration", sl == null ? 0 : sl.l("duration"), "amount", a.l("amount"),
                "status_active", sl == null ? "I" : sl.s("status"), "description", sl == null ? "" : sl.s("description"));
    }

    private M slotJson(M sl, String base) {
        return M.of("slot_id", sl.s("slot_id"), "card_id", sl.s("card"), "activity_id", sl.s("activity_id"), "activity_name", sl.s("activity_name"),
                "image", base + sl.s("image"), "description", sl.s("description"), "start_time", sl.s("start"), "end_time", sl.s("end"),
                "weekdays", sl.s("weekdays"), "duration", sl.s("duration"), "capacity", sl.s("capacity"), "status", sl.s("status"));
    }

    private M hours(M c) {
        M out = new M();
        M h = c.m("opening_hours");
        for (String d : new String[]{"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"}) out.put(d, h.get(d));
        return out;
    }

    Object booking(String cmd, Req r) {
        String t = r.get("token");
        Session ss = s.sessions.get(t);
        if (ss == null) return t.isEmpty() || t.equals("null") ? bk(403, "Please log in first") : bk(401, "Access Denied");
        M u = ss.user;
        M c = s.card(r.get("card_id"));
        if (c == null) return bk(404, "Card not found");
        String base = r.base;
        long now = StubServer.now();
        switch (cmd) {
            case "getappointments": {
                boolean active = !r.get("status").equals("I");
                String kw = r.get("keyword").toLowerCase();
                List<M> out = new ArrayList<>();
                for (M a : s.list("appointments")) {
                    if (!a.s("uid").equals(u.s("uid")) || a.i("card") != c.i("id")) continue;
                    boolean isActive = (a.s("status").equals("W") || a.s("status").equals("A")) && a.l("end") >= now;
                    M j = apptJson(a, base);
                    if (isActive == active && (kw.isEmpty() || j.s("activity_name").toLowerCase().contains(kw))) out.add(j);
                }
                out.sort(Comparator.comparingLong((M a) -> a.l("start_time")));
                int off = (int) Math.max(0, Api.lng(r.get("offset")));
                return bk(200, "OK").with("data", out.subList(Math.min(off, out.size()), Math.min(off + 20, out.size())));
            }
            case "getappointment": {
                M a = s.find("appointments", "appointment_id", Api.lng(r.get("appointment_id")));
                if (a == null || !a.s("uid").equals(u.s("uid"))) return bk(404, "Appointment not found").with("data", List.of());
                return bk(200, "OK").with("data", List.of(apptJson(a, base)));
            }
            case "getslots": {
                String kw = r.get("keyword").toLowerCase();
                List<M> out = new ArrayList<>();
                for (M sl : s.list("slots"))
                    if (sl.i("card") == c.i("id") && sl.s("status").equals("A") && sl.l("end") > now && (kw.isEmpty() || sl.s("activity_name").toLowerCase().contains(kw)))
                        out.add(slotJson(sl, base));
                return bk(200, "OK").with("data", out).with("user", M.of("tel", u.s("tel"))).with("opening_hours", hours(c));
            }
            case "getslot": {
                M sl = slotById(r.get("slot_id"));
                if (sl == null || sl.i("card") != c.i("id")) return bk(404, "Slot not found");
                return bk(200, "OK").with("data", slotJson(sl, base));
            }
            case "create":
            case "update": {
                M a = null;
                if (cmd.equals("update")) {
                    a = s.find("appointments", "appointment_id", Api.lng(r.get("appointment_id")));
                    if (a == null || !a.s("uid").equals(u.s("uid"))) return bk(404, "Appointment not found");
                    if (!a.s("status").equals("W")) return bk(409, "Only waiting appointments can be changed");
                }
                M sl = slotById(r.get("slot_id"));
                if (sl == null || sl.i("card") != c.i("id") || !sl.s("status").equals("A")) return bk(404, "Slot not found");
                String err = checkBooking(sl, c, a, Api.lng(r.get("start_time")), Api.lng(r.get("end_time")), r.get("contact"));
                if (err != null) return bk(400, err);
                if (a == null) {
                    a = M.of("appointment_id", s.nextId(), "uid", u.s("uid"), "card", c.l("id"), "created", now);
                    s.list("appointments").add(a);
                }
                a.with("slot_id", sl.l("slot_id")).with("start", Api.lng(r.get("start_time"))).with("end", Api.lng(r.get("end_time")))
                 .with("contact", r.get("contact")).with("remark", r.get("remark")).with("amount", Math.max(1, Api.lng(r.get("amount"))))
                 .with("status", sl.yes("auto_approve") ? "A" : "W");
                if (u.s("tel").isEmpty()) u.put("tel", r.get("contact"));
                return bk(200, cmd.equals("create") ? "Booked" : "Updated").with("appointment_id", a.l("appointment_id")).with("data", List.of(apptJson(a, base)));
            }
            case "remove": {
                M a = s.find("appointments", "appointment_id", Api.lng(r.get("appointment_id")));
                if (a == null || !a.s("uid").equals(u.s("uid"))) return bk(404, "Appointment not found");
                if (!a.s("status").equals("W") && !a.s("status").equals("A")) return bk(409, "This appointment cannot be cancelled");
                a.put("status", "C");
                return bk(200, "Cancelled");
            }
            default: return bk(404, "Unknown booking call");
        }
    }

    private String checkBooking(M sl, M c, M self, long start, long end, String contact) {
        if (contact.trim().isEmpty()) return "Please enter a phone number";
        if (start <= 0 || end <= start) return "Invalid time";
        if (start < StubServer.now() - 300) return "This time has already passed";
        if (end - start != sl.l("duration") * 60) return "The booking must last " + sl.l("duration") + " minutes";
        if (start < sl.l("start") || end > sl.l("end") + 86400) return "This activity is not available on that date";
        ZonedDateTime zs = Instant.ofEpochSecond(start).atZone(Api.ZONE), ze = Instant.ofEpochSecond(end).atZone(Api.ZONE);
        String day = Api.DAYS[zs.getDayOfWeek().getValue() - 1];
        if (!sl.s("weekdays").contains(day)) return "This activity is not available on " + day;
        Object h = c.m("opening_hours").get(day);
        List<?> oh = h instanceof List ? (List<?>) h : List.of("08:00", "18:00");
        if (!c.m("opening_hours").isEmpty() && c.m("opening_hours").containsKey(day) && h == null) return "Closed on " + day;
        LocalTime open = LocalTime.parse(String.valueOf(oh.get(0))), close = LocalTime.parse(String.valueOf(oh.get(1)));
        if (zs.toLocalTime().isBefore(open) || ze.toLocalTime().isAfter(close) || !zs.toLocalDate().equals(ze.toLocalDate()))
            return "Please choose a time between " + open + " and " + close;
        int taken = 0;
        for (M a : s.list("appointments"))
            if (a != self && a.l("slot_id") == sl.l("slot_id") && (a.s("status").equals("W") || a.s("status").equals("A")) && a.l("start") < end && a.l("end") > start) taken++;
        if (sl.l("capacity") > 0 && taken >= sl.l("capacity")) return "This time is fully booked";
        return null;
    }

    // ---------------------------------------------------------------- map search (10.4), photo sync (5)

    Object mapSearch(Req r) {
        String tag = r.get("tag").toLowerCase(), kw = r.get("keyword").toLowerCase();
        int offset = (int) Math.max(0, Api.lng(r.get("offset"))), limit = r.has("limit") ? (int) Api.lng(r.get("limit")) : 10;
        List<M> hits = new ArrayList<>();
        for (M b : s.list("branches")) {
            M c = s.card(b.s("card"));
            String tags = (c == null ? "" : c.s("tags")).toLowerCase();
            if (!tag.isEmpty() && !tags.contains(tag)) continue;
            if (!kw.isEmpty() && !b.s("id").equalsIgnoreCase(kw) && !(b.s("name") + " " + b.s("address")).toLowerCase().contains(kw)) continue;
            hits.add(b);
        }
        if (r.has("lat") && r.has("lon")) {
            double lat = Api.dbl(r.get("lat")), lon = Api.dbl(r.get("lon"));
            hits.sort(Comparator.comparingDouble(b -> Api.distance(lat, lon, b.d("lat"), b.d("lon"))));
        }
        List<M> out = new ArrayList<>();
        for (M b : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            List<M> hrs = new ArrayList<>();
            for (Object d : b.m("hours").keySet()) {
                List<Object> se = b.m("hours").list((String) d);
                hrs.add(M.of("day", d, "start", se.get(0), "end", se.get(1)));
            }
            out.add(M.of("id", b.s("id"), "name", b.s("name"), "address", b.s("address"), "lat", b.d("lat"), "lon", b.d("lon"), "tel", b.s("tel"),
                    "working_hours", M.of("hours", hrs)));
        }
        return M.of("status", "OK", "total", hits.size(), "data", out);
    }

    Part photoImage(String fid) {
        for (M p : s.list("photocards"))
            for (M i : p.maps("images")) if (i.s("fid").equals(fid) && i.get("part") instanceof Part) return (Part) i.get("part");
        return null;
    }

    /** Backs up a photo card; replies "cardid:fid,..:order,..:version" as plain text. */
    String photoSync(Req r) {
        String t = r.has("token") ? r.get("token") : r.get("password").replace("token://", "");
        Session ss = s.sessions.get(t);
        if (ss == null) return "ERROR Access Denied";
        M u = ss.user;
        M p = null;
        for (M x : s.list("photocards")) if (x.s("card_id").equals(r.get("nid")) && x.s("uid").equals(u.s("uid"))) p = x;
        if (p == null) {
            p = M.of("card_id", "P" + s.nextId(), "uid", u.s("uid"), "images", new ArrayList<>(), "version", 0L);
            s.list("photocards").add(p);
        }
        String[] fids = r.get("fid").split(",", -1), ids = r.get("imageId").split(",", -1), orders = r.get("order").split(",", -1),
                defs = r.get("defaultOrder").split(",", -1);
        List<String> outF = new ArrayList<>(), outO = new ArrayList<>();
        int file = 0;
        for (int i = 0; i < ids.length && !r.get("imageId").isEmpty(); i++) {
            String fid = i < fids.length ? fids[i] : "", st = ids[i].replaceAll("^\\d+", ""), order = i < orders.length ? orders[i] : "0";
            long thumb = i < defs.length ? Api.lng(defs[i]) : 0;
            M img = null;
            for (M x : p.maps("images")) if (x.s("fid").equals(fid.replace("-", ""))) img = x;
            // a deleted photo never uploaded still comes with its file (the app sends one for every local photo)
            if (fid.startsWith("-") || st.startsWith("D")) { if (img != null) p.maps("images").remove(img); else file++; continue; }
            if (img == null) {
                Part part = r.file("imagefile" + file++);
                img = M.of("fid", String.valueOf(s.nextId()), "part", part);
                p.maps("images").add(img);
            }
            img.with("order", Api.lng(order)).with("thumb", thumb);
            outF.add(img.s("fid"));
            outO.add(order);
        }
        p.with("title", r.get("title")).with("tags", r.get("tags")).with("created", r.has("createDate") ? Api.lng(r.get("createDate")) : StubServer.now())
         .with("unique_id", Api.lng(r.get("uniqueId"))).with("deleted", false).with("changed", s.nextTick()).with("version", p.l("version") + 1);
        ss.seen.add(p.s("card_id"));
        return p.s("card_id") + ":" + String.join(",", outF) + ":" + String.join(",", outO) + ":" + p.l("version");
    }
}

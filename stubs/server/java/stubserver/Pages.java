// Stand-in for the app's backend server (can't be had here): small in-memory working replacement.
// Minimal HTML pages: register / forgot password / web login / profile / consent (they end on the
// custom-scheme URLs the app's WebViews watch), payment pages, about, product/post, store map, fallback.
package stubserver;

import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.StubServer.Session;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.finish;
import static stubserver.StubServer.html;

final class Pages {
    private final StubServer s;

    Pages(StubServer s) { this.s = s; }

    private static String seg(String v) { return enc(v).replace("+", "%20").replace("%40", "@"); }

    private static String hidden(Req r, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) if (r.has(k)) b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.get(k))).append("\">");
        return b.toString();
    }

    private static String field(String label, String name, String type, String value) {
        return "<label>" + esc(label) + "<input name=\"" + name + "\" type=\"" + type + "\" value=\"" + esc(value) + "\"></label>";
    }

    private static String form(String action, String inner, String button) {
        return "<form method=\"post\" action=\"" + esc(action) + "\">" + inner + "<button type=\"submit\">" + esc(button) + "</button></form>";
    }

    private static String error(String msg) { return msg == null ? "" : "<p style=\"color:#b00\" id=\"error\">" + esc(msg) + "</p>"; }

    Resp page(String path, String[] seg, Req r) {
        String last = seg.length == 0 ? "" : seg[seg.length - 1];
        boolean post = r.method.equals("POST");
        if (last.equals("register")) return register(r, post);
        if (last.equals("forgotpassword")) return forgot(r, post);
        if (last.equals("login") || last.equals("weblogin")) return webLogin(r, post);
        if (path.contains("editprofile/")) return profile(path.substring(path.indexOf("editprofile/") + 12).split("/")[0], r, post);
        if (path.contains("privateweb/consent")) return consent(path, r);
        if (path.contains("linepay/pay")) return payPage(r, "LINE Pay (local sandbox)", "linepay/return");
        if (path.contains("omise/authorize")) return payPage(r, "3-D Secure check (local)", "omise/return");
        if (path.contains("omise/return")) { s.shop.payOrder(r.get("order_id")); return html("Payment authorized", "<p>Order " + esc(r.get("order_id")) + " is paid.</p>"); }
        if (path.contains("pay/transfer")) {
            boolean ok = s.shop.payOrder(r.get("order_id"));
            return html(ok ? "Transfer received" : "Unknown order", "<p>Order " + esc(r.get("order_id")) + (ok ? " is paid." : " was not found.") + "</p>");
        }
        if (path.contains("onlinecard/product/")) return product(last, r);
        if (path.contains("onlinecard/post/")) return post(last);
        if (last.equals("about")) return html("About", "<p>Synera Cards: collect points, coupons and member cards from your favourite shops.</p>"
                + "<p>Language: " + esc(seg.length > 1 ? seg[seg.length - 2] : "en") + "</p><p>This is a local stand-in server.</p>");
        if (last.equals("store_map.php")) return storeMap(r);
        if (last.equals("app")) return html("Synera Cards", "<p>Open the app to see your cards.</p><p><a href=\"" + r.base + "clientjson\">clientjson</a></p>");
        if (path.isEmpty()) return html("Stand-in server", "<ul><li><a href=\"register\">Register</a></li><li><a href=\"login\">Web login</a></li>"
                + "<li><a href=\"forgotpassword\">Forgot password</a></li><li><a href=\"clientjson\">clientjson</a></li></ul>");
        return html("Synera Cards", "<p>Page: /" + esc(path) + "</p><p>This is a placeholder page of the local stand-in server.</p>");
    }

    /** Checks the sign-up fields and creates the user; returns an error text or null. */
    private String createUser(Req r, String social, M[] out) {
        String email = r.get("email").trim(), pw = r.get("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return "Please enter a valid e-mail address";
        if (s.find("users", "user", email) != null || s.find("users", "email", email) != null) return "This e-mail is already registered";
        if (social.isEmpty() && pw.length() < 6) return "The password must have at least 6 characters";
        if (r.get("fname").trim().isEmpty()) return "Please enter your first name";
        out[0] = s.api.newUser(email, pw.isEmpty() ? "" : StubServer.md5(pw), r.get("fname").trim(), r.get("lname").trim(), social);
        out[0].with("tel", r.get("tel").trim()).with("consent", r.has("consent") ? "Y" : "N");
        return null;
    }

    private String signupFields(Req r, boolean password) {
        return field("E-mail", "email", "email", r.get("email")) + (password ? field("Password", "password", "password", "") : "")
                + field("First name", "fname", "text", r.get("fname")) + field("Last name", "lname", "text", r.get("lname"))
                + field("Phone", "tel", "tel", r.get("tel"))
                + "<label><input type=\"checkbox\" name=\"consent\" value=\"Y\" style=\"display:inline;width:auto\"> I accept the terms and privacy policy</label>";
    }

    private Resp register(Req r, boolean post) {
        String err = null;
        if (post) {
            M[] u = new M[1];
            err = createUser(r, "", u);
            if (err == null) {
                Session ss = s.login(u[0], r.get("uuid"));
                return finish("Welcome", "synera://card/register/ok/" + ss.token + "/" + u[0].s("uid") + "/" + seg(s.fullName(u[0])));
            }
        }
        return html("Create an account", error(err) + form(r.base + "register", hidden(r, "uuid", "model", "device_name", "os_version", "client", "locale")
                + signupFields(r, true), "Register"));
    }

    private Resp forgot(Req r, boolean post) {
        String err = null;
        if (post) {
            M u = s.find("users", "email", r.get("email").trim());
            if (u == null) err = "No account uses this e-mail";
            else if (r.get("password").length() < 6) err = "The new password must have at least 6 characters";
            else {
                u.put("pass", StubServer.md5(r.get("password")));
                Session ss = s.login(u, r.get("uuid"));
                return finish("Password changed", "synera://card/register/ok/" + ss.token + "/" + u.s("uid") + "/" + seg(s.fullName(u)));
            }
        }
        return html("Reset password", error(err) + form(r.base + "forgotpassword", hidden(r, "uuid", "locale")
                + field("E-mail", "email", "email", r.get("email")) + field("New password", "password", "password", ""), "Set new password"));
    }

    private Resp webLogin(Req r, boolean post) {
        String err = null;
        if (post) {
            M u = s.find("users", "email", r.get("email").trim());
            if (u == null || !u.s("pass").equalsIgnoreCase(StubServer.md5(r.get("password")))) err = "Invalid e-mail or password";
            else {
                Session ss = s.login(u, r.get("uuid"));
                return finish("Signed in", "synera://card/login/" + seg(u.s("user")) + "/" + ss.token + "/" + u.s("uid"));
            }
        }
        return html("Sign in", error(err) + form(r.base + "login", hidden(r, "uuid", "locale")
                + field("E-mail", "email", "email", r.get("email")) + field("Password", "password", "password", ""), "Sign in"));
    }

    /** editprofile/<uid>: edit the signed-in user, or (uid 0) finish a social / plain sign-up. */
    private Resp profile(String uid, Req r, boolean post) {
        Session ss = s.sessions.get(r.get("token"));
        M u = ss != null && (uid.equals("0") || ss.user.s("uid").equals(uid)) ? ss.user : null;
        String err = null, action = r.base + "editprofile/" + uid;
        String keep = hidden(r, "token", "uuid", "socialtoken", "client", "locale", "msg");
        if (u == null || uid.equals("0") && r.has("socialtoken")) {
            String st = r.get("socialtoken");
            String[] p = st.split(":", -1);
            String social = p.length >= 3 ? p[0] + ":" + (p[1].isEmpty() ? p[2] : p[1]) : "";
            if (post) {
                M existing = social.isEmpty() ? null : s.find("users", "social", social);
                M[] nu = {existing};
                err = existing != null ? null : createUser(r, social, nu);
                if (err == null) {
                    Session n = s.login(nu[0], r.get("uuid"));
                    return finish("Welcome", "cardhost://card/login/ok/" + n.token + "/" + nu[0].s("uid") + "/" + seg(nu[0].s("email")));
                }
            }
            return html("Complete your profile", error(err) + form(action, keep + signupFields(r, social.isEmpty()), "Sign up"));
        }
        if (post) {
            if (r.get("fname").trim().isEmpty()) err = "Please enter your first name";
            else {
                for (String k : new String[]{"fname", "lname", "tel", "address"}) u.put(k, r.get(k).trim());
                if (r.has("consent")) u.put("consent", "Y");
                return finish("Profile saved", "cardhost://card/login/ok/" + r.get("token") + "/" + u.s("uid") + "/" + seg(u.s("email")));
            }
        }
        return html("My profile", error(err) + (r.has("msg") ? "<p>Please complete your profile to join card " + esc(r.get("msg")) + ".</p>" : "")
                + form(action, keep + "<p>" + esc(u.s("email")) + "</p>" + field("First name", "fname", "text", u.s("fname"))
                + field("Last name", "lname", "text", u.s("lname")) + field("Phone", "tel", "tel", u.s("tel"))
                + field("Address", "address", "text", u.s("address")), "Save")
                + "<p><a id=\"logout\" href=\"cardhost://card/login/\">Log out</a></p>");
    }

    private Resp consent(String path, Req r) {
        Session ss = s.sessions.get(r.get("token"));
        M c = s.card(r.get("card_id"));
        if (path.endsWith("consent/approve")) {
            if (ss == null) return html("Consent", "<p>Your session has expired. Please log in again.</p>");
            ss.user.put("consent", "Y");
            if (c != null && !ss.user.list("consents").contains(c.s("id"))) ss.user.list("consents").add(c.s("id"));
            return html("Thank you", "<p>Your consent has been recorded.</p>");
        }
        if (path.endsWith("consent/close")) return html("Consent", "<p>No consent was given.</p>");
        String q = "?token=" + enc(r.get("token")) + "&uuid=" + enc(r.get("uuid")) + (c == null ? "" : "&card_id=" + enc(r.get("card_id")));
        return html("Privacy consent", "<p>" + (c == null ? "Synera Cards" : esc(c.s("merchant")) + " (" + esc(c.s("name")) + ")")
                + " would like to keep your name, phone number and card activity to run its member program (PDPA).</p>"
                + "<p><a id=\"approve\" href=\"" + r.base + "privateweb/consent/approve" + q + "\">I agree</a></p>"
                + (r.get("close").equals("1") ? "<p><a id=\"close\" href=\"" + r.base + "privateweb/consent/close" + q + "\">Not now</a></p>" : "")
                + "<script>function backCallback(b){}</script>");
    }

    private Resp payPage(Req r, String title, String returnPath) {
        String which = r.has("order_id") ? "order_id=" + enc(r.get("order_id")) : "credit_order=" + enc(r.get("credit_order"));
        String amount = "";
        M o = r.has("order_id") ? s.find("orders", "id", r.get("order_id")) : s.find("credit_orders", "id", r.get("credit_order"));
        if (o == null) return html(title, "<p>Unknown order.</p>");
        amount = Json.write(o.get("total") != null ? o.d("total") : o.d("price"));
        return html(title, "<p>Amount: " + esc(amount) + " THB</p><p><a id=\"pay\" href=\"" + r.base + returnPath + "?" + which + "\">Pay now</a></p>");
    }

    private Resp product(String id, Req r) {
        M p = s.shop.product(id);
        if (p == null) return html("Product", "<p>Product not found.</p>");
        return html(p.s("name"), "<img src=\"" + r.base + "images/product/" + esc(p.s("id")) + ".png\" width=\"120\"><p>" + esc(p.s("description")) + "</p><p>"
                + esc(p.s("detail")) + "</p><p>Price: " + esc(Json.write(p.d("price"))) + " THB</p>");
    }

    private Resp post(String id) {
        M f = s.api.feed(id);
        if (f == null) return html("Post", "<p>Post not found.</p>");
        M c = s.card(f.s("card"));
        StringBuilder b = new StringBuilder("<p>" + esc(f.s("detail")) + "</p><p>" + f.list("likes").size() + " likes</p><ul>");
        for (M cm : f.maps("comments")) b.append("<li><b>").append(esc(cm.s("name"))).append("</b>: ").append(esc(cm.s("comment"))).append("</li>");
        return html(c == null ? "Post" : c.s("name"), b + "</ul>");
    }

    private Resp storeMap(Req r) {
        M c = s.card(r.get("card_id"));
        String tag = r.get("tag").toLowerCase();
        List<M> rows = new ArrayList<>(); // the asked branch, else the tag's branches (as the map search), else the card's
        for (M b : s.list("branches")) {
            M bc = s.card(b.s("card"));
            if (r.has("ooi") ? b.s("id").equals(r.get("ooi")) : !tag.isEmpty() ? bc != null && bc.s("tags").toLowerCase().contains(tag)
                    : c != null && b.i("card") == c.i("id")) rows.add(b);
        }
        StringBuilder b = new StringBuilder("<ul>");
        for (M x : rows)
            b.append("<li><a href=\"https://map.synera.com/p/").append(esc(x.s("id"))).append("\">").append(esc(x.s("name"))).append("</a> ")
             .append(esc(x.s("address"))).append(" (").append(x.d("lat")).append(", ").append(x.d("lon")).append(")</li>");
        String store = rows.isEmpty() ? "null" : Json.write(M.of("lat", rows.get(0).d("lat"), "lon", rows.get(0).d("lon"), "name", rows.get(0).s("name"), "id", rows.get(0).s("id")));
        return html(c == null ? "Stores" : c.s("name") + " stores", b + "</ul><div id=\"pos\"></div><script>"
                + "function moveTo(p){document.getElementById('pos').textContent='Centre: '+p.lat+', '+p.lon;}"
                + "var store=" + store + ";function getStore(){return store?JSON.stringify(store):'';}</script>"); // Share: android.onData(getStore())
    }

    Object clientJson(Req r) {
        List<M> cards = new ArrayList<>();
        for (M c : s.list("cards")) cards.add(M.of("card_id", Api.cid(c), "name", c.s("name"), "image", Api.img(c) + "/full"));
        return M.of("code", 200, "msg", "OK", "app_name", "Synera Cards", "base_url", r.base, "home_url", r.base + "app", "cards", cards);
    }
}

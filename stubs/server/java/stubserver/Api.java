// Stand-in for the app's backend server (can't be had here): small in-memory working replacement.
// Main JSON API: accounts, cards, feeds, coupons, points, credits, news.
package stubserver;

import stubserver.StubServer.Deny;
import stubserver.StubServer.Req;
import stubserver.StubServer.Session;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

final class Api {
    static final ZoneId ZONE = ZoneId.of("Asia/Bangkok");
    static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
    private final StubServer s;

    Api(StubServer s) { this.s = s; }

    static M ok(Object... kv) { return M.of("code", 200, "msg", "Success", "result", "Success").withAll(kv); }

    static long lng(String v) { return M.of("v", v).l("v"); }

    static double dbl(String v) { return M.of("v", v).d("v"); }

    static M fail(int code, String msg) { return M.of("code", code, "msg", msg, "result", "Fail"); }

    Object call(String task, Req r) {
        switch (task) {
            case "v2_login": return login(r);
            case "v2_login_third_party": return loginThirdParty(r);
            case "v2_logout": s.sessions.remove(r.get("token")); return M.of("result", "Success", "msg", "Success");
            case "v2_get_uid": {
                M u = s.optUser(r);
                return u == null ? M.of("msg", "Not logged in") : M.of("msg", "OK", "uid", u.s("uid"));
            }
            case "v2_check_version": return checkVersion(r);
            case "v2_register_push": {
                M u = s.optUser(r);
                M reg = s.find("push", "uuid", r.get("uuid"));
                if (reg == null) s.list("push").add(reg = M.of("uuid", r.get("uuid")));
                reg.with("uid", u == null ? "" : u.s("uid")).with("service", r.get("service")).with("push_token", r.get("push_token")).with("custom_id", r.get("custom_id"));
                return M.of("msg", "OK");
            }
            case "v2_get_cards": return getCards(r);
            case "v2_update_card": return updateCard(r);
            case "v2_get_store_categories": return M.of("msg", "OK", "categories", s.list("categories"));
            case "v2_get_online_cards": return onlineCards(r);
            case "v2_get_online_card_detail": return cardDetail(r);
            case "v2_get_card_by_custom_id": return cardByCustomId(r);
            case "v2_subscribe_online_card": return subscribeOnline(r);
            case "v2_subscribe_private_card": return subscribePrivate(r);
            case "v2_subscribe_by_ticket": return subscribeTicket(r);
            case "v2_bind_plastic_card":
            case "v2_unbind_plastic_card": return plastic(r, task.startsWith("v2_bind"));
            case "v2_bind_referrer_code": return referrer(r);
            case "v2_get_qr_verify_code": return qrCode(r);
            case "v2_add_card_comment": return addNote(r);
            case "v2_get_feeds": return feeds(r);
            case "v2_get_allposts": return allPosts(r);
            case "v2_update_feed": return updateFeed(r);
            case "v2_get_post_comments": return postComments(r);
            case "v2_update_post_comment": return deleteComment(r);
            case "v2_get_news": return news();
            case "v3_get_coupons": return coupons(r);
            case "v3_get_coupon_detail": return couponDetail(r);
            case "v2_use_code": return useCode(r);
            case "v2_get_point": return points(r);
            case "v2_get_rewards": return rewards(r);
            case "v2_use_point_product": return usePointProduct(r);
            case "v2_confirm_use_point": return confirmUsePoint(r);
            case "v2_add_point_ticket": return addPointTicket(r);
            case "v2_get_credits": return credits(r);
            case "v2_get_credits_price": return creditPrices(r);
            case "v2_get_credits_usage": return creditUsage(r);
            case "v2_create_credits_order": return createCreditOrder(r);
            case "v2_get_credits_by_promptpay": return promptPay(r);
            default: return s.shop.call(task, r);
        }
    }

    // ---------------------------------------------------------------- accounts

    private M session(M u, Req r) {
        Session ss = s.login(u, r.get("uuid"));
        return M.of("msg", "OK", "token", ss.token, "uid", u.s("uid"), "user", u.s("user"), "name", s.fullName(u));
    }

    private Object login(Req r) {
        String user = r.get("user").trim(), pass = r.get("pass").trim().toLowerCase();
        for (M u : s.list("users"))
            if ((u.s("user").equalsIgnoreCase(user) || u.s("email").equalsIgnoreCase(user)) && !user.isEmpty()) {
                if (!u.s("pass").equalsIgnoreCase(pass)) break;
                return session(u, r);
            }
        return M.of("msg", "Invalid username or password");
    }

    /** Signs in the identity handed over (Facebook id / oneid code), creating the user on first use. */
    private Object loginThirdParty(Req r) {
        String service = r.get("service"), tokenIn = r.get("access_token");
        String ident = service.equals("fb") ? r.get("user") : tokenIn;
        if (tokenIn.isEmpty() || ident.isEmpty()) return M.of("msg", "Missing access token");
        String social = service + ":" + ident;
        M u = s.find("users", "social", social);
        if (u == null) u = newUser(service + "_" + ident + "@" + service + ".local", "", service.equals("fb") ? "Facebook" : "OneID", "User " + ident, social);
        return session(u, r);
    }

    M newUser(String email, String md5pass, String fname, String lname, String social) {
        M u = M.of("uid", s.nextId(), "user", email, "email", email, "pass", md5pass, "fname", fname, "lname", lname,
                "tel", "", "address", "", "social", social, "consent", "N", "consents", new ArrayList<>());
        s.list("users").add(u);
        return u;
    }

    private Object checkVersion(Req r) {
        M u = s.optUser(r);
        M set = s.db.m("settings");
        M out = M.of("msg", "OK", "result", List.of(
                M.of("name", "force_upgrade", "value", set.get("force_upgrade") == null ? "N" : set.s("force_upgrade")),
                M.of("name", "disable_online", "value", set.get("disable_online") == null ? "N" : set.s("disable_online"))));
        if (u != null) {
            out.with("consent", u.yes("consent") ? "Y" : "N")
               .with("profile_complete", !u.s("fname").isEmpty() && !u.s("lname").isEmpty() && !u.s("tel").isEmpty())
               .with("fullname", s.fullName(u));
        }
        return out;
    }

    // ---------------------------------------------------------------- cards

    static String cid(M c) { return "OL" + c.s("id"); }

    static String img(M c) { return "client/getcardimg/" + c.s("id"); }

    M needCard(Req r, String key) {
        M c = s.card(r.get(key));
        if (c == null) throw new Deny(fail(404, "Card not found"));
        return c;
    }

    M needSub(M u, M c) {
        M sub = s.sub(u, c);
        if (sub == null) throw new Deny(fail(403, "Please join " + c.s("name") + " first"));
        return sub;
    }

    String category(String catId) {
        M c = s.find("categories", "cat_id", catId);
        return c == null ? "others" : c.s("name");
    }

    private M subAny(M u, M c) {
        for (M x : s.list("subscriptions")) if (x.s("uid").equals(u.s("uid")) && x.i("card") == c.i("id")) return x;
        return null;
    }

    boolean consented(M u, M c) { return !c.yes("consent") || u.list("consents").contains(c.s("id")); }

    String defaultLevel(M c) {
        Iterator<String> it = c.m("levels").keySet().iterator();
        return it.hasNext() ? it.next() : "";
    }

    M subscribe(M u, M c, String level) {
        M sub = subAny(u, c);
        boolean fresh = sub == null || sub.yes("deleted") || !sub.s("status").equals("Y");
        if (sub == null) s.list("subscriptions").add(sub = M.of("uid", u.s("uid"), "card", c.l("id")));
        if (fresh) sub.with("created", StubServer.now()).with("pin", "N").with("noti", "Y").with("hide", "N");
        if (!level.isEmpty() && c.m("levels").containsKey(level)) sub.put("level_id", level);
        else if (sub.s("level_id").isEmpty()) sub.put("level_id", defaultLevel(c));
        sub.with("status", "Y").with("deleted", false).with("changed", s.nextTick());
        if (fresh && c.l("welcome_points") > 0) addPoints(u, c, c.l("welcome_points"), "Welcome points");
        return sub;
    }

    private M cardEntry(M c, M sub, String status, M u) {
        M note = null;
        for (M n : s.list("notes")) if (n.s("uid").equals(u.s("uid")) && n.i("card") == c.i("id")) note = n;
        M o = M.of("card_id", cid(c), "status", status, "cat_id", c.s("cat_id"), "category", category(c.s("cat_id")),
                "pin", sub.yes("pin") ? Math.max(1, sub.l("pinned")) : 0, "description", note != null ? note.s("comment") : c.s("description"),
                "created", sub.l("created"), "sscreated", sub.l("created"), "expire_date", c.l("expire_date"),
                "changed", Math.max(sub.l("changed"), c.l("changed")), "images", img(c), "app", c.list("app"),
                "noti", sub.s("noti"), "hide", sub.s("hide"), "img_updated", c.s("img_updated"), "name", c.s("name"),
                "unique_id", c.l("id"), "level_id", sub.s("level_id"), "branch", sub.s("branch"));
        if (c.get("menu") != null) o.put("menu", c.list("menu"));
        return o;
    }

    private M photoEntry(M p, String status) {
        List<M> imgs = new ArrayList<>();
        String thumb = "";
        for (M i : p.maps("images")) {
            imgs.add(M.of("path", "client/getphotocardimg/" + i.s("fid") + "/full", "order", i.l("order"), "fid", i.s("fid"), "thumb", i.l("thumb")));
            if (thumb.isEmpty() || i.l("thumb") == 1) thumb = "client/getphotocardimg/" + i.s("fid") + "/crop";
        }
        M cat = s.find("categories", "name", p.s("tags"));
        String note = ""; // the owner's latest note, as for online cards
        for (M n : s.list("notes")) if (n.s("card").equals(p.s("card_id"))) note = n.s("comment");
        return M.of("card_id", p.s("card_id"), "status", status, "cat_id", cat == null ? "8" : cat.s("cat_id"),
                "category", p.s("tags").isEmpty() ? "others" : p.s("tags"), "pin", p.s("pin").isEmpty() ? "N" : p.s("pin"),
                "description", note, "created", p.l("created"), "expire_date", 0, "changed", p.l("changed"),
                "images", imgs, "images_thumb", thumb, "noti", "N", "hide", p.s("hide").isEmpty() ? "N" : p.s("hide"),
                "img_updated", String.valueOf(p.l("changed")), "name", p.s("title"), "unique_id", p.l("unique_id"));
    }

    /** Incremental sync: "A" for cards this session has not seen, "U" after, "D" for dropped ones. */
    private Object getCards(Req r) {
        M u = s.needUser(r);
        Session ss = s.session(r);
        long update = lng(r.get("update"));
        if (update <= 0) ss.seen.clear();
        List<M> cards = new ArrayList<>();
        M unread = new M();
        List<Object[]> near = new ArrayList<>();
        boolean hasLoc = r.has("lat") && r.has("lon");
        double lat = hasLoc ? dbl(r.get("lat")) : 0, lon = hasLoc ? dbl(r.get("lon")) : 0;
        for (M sub : s.list("subscriptions")) {
            if (!sub.s("uid").equals(u.s("uid"))) continue;
            M c = s.card(sub.s("card"));
            if (c == null) continue;
            String id = cid(c);
            boolean active = !sub.yes("deleted") && sub.s("status").equals("Y");
            if (active) {
                int n = 0;
                for (M f : s.list("feeds")) if (f.i("card") == c.i("id") && !f.list("read").contains(u.s("uid")) && !f.list("hidden").contains(u.s("uid"))) n++;
                if (n > 0) unread.put(id, n);
                if (hasLoc) {
                    double best = Double.MAX_VALUE;
                    for (M b : s.list("branches")) if (b.i("card") == c.i("id")) best = Math.min(best, distance(lat, lon, b.d("lat"), b.d("lon")));
                    if (best < 50_000) near.add(new Object[]{id, best});
                }
            }
            if (Math.max(sub.l("changed"), c.l("changed")) <= update && update > 0) continue;
            if (active) {
                cards.add(cardEntry(c, sub, ss.seen.contains(id) ? "U" : "A", u));
                ss.seen.add(id);
            } else if (ss.seen.remove(id)) cards.add(M.of("card_id", id, "status", "D"));
        }
        for (M p : s.list("photocards")) {
            if (!p.s("uid").equals(u.s("uid")) || (p.l("changed") <= update && update > 0)) continue;
            String id = p.s("card_id");
            if (!p.yes("deleted")) { cards.add(photoEntry(p, ss.seen.contains(id) ? "U" : "A")); ss.seen.add(id); }
            else if (ss.seen.remove(id)) cards.add(M.of("card_id", id, "status", "D"));
        }
        near.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        M nearObj = new M();
        for (Object[] o : near) nearObj.put((String) o[0], Math.round((Double) o[1]));
        return M.of("msg", "OK", "code", 200, "cards", cards, "near", nearObj, "unread_feeds", unread);
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object updateCard(Req r) {
        M u = s.needUser(r);
        String id = r.get("card_id"), action = r.get("action");
        M target;
        if (id.startsWith("OL")) {
            M c = needCard(r, "card_id");
            target = subAny(u, c);
            if (target == null || target.yes("deleted")) return action.equals("delete") ? ok() : fail(404, "You have not joined this card");
        } else {
            target = null;
            for (M p : s.list("photocards")) if (p.s("card_id").equals(id) && p.s("uid").equals(u.s("uid"))) target = p;
            if (target == null) return action.equals("delete") ? ok() : fail(404, "Card not found");
        }
        switch (action) {
            case "pin": case "unpin": target.put("pin", action.equals("pin") ? "Y" : "N"); target.put("pinned", StubServer.now()); break;
            case "noti": case "nonoti": target.put("noti", action.equals("noti") ? "Y" : "N"); break;
            case "hide": case "unhide": target.put("hide", action.equals("hide") ? "Y" : "N"); break;
            case "delete": target.put("deleted", true); break;
            default: return fail(400, "Unknown action");
        }
        target.put("changed", s.nextTick());
        return ok();
    }

    private M onlineItem(M c, M u) {
        M any = u == null ? null : subAny(u, c);
        String sub = any == null || any.yes("deleted") ? "N" : any.s("status").equals("Y") ? "Y" : "W";
        return M.of("card_id", cid(c), "name", c.s("name"), "description", c.s("description"), "price", String.valueOf(c.l("price")),
                "image", img(c) + "/full", "subscribed", sub, "expired", c.l("expire_date"), "status", c.s("status"),
                "full", c.yes("full") ? "Y" : "N", "self_subscribe", c.s("self_subscribe"), "cat_id", c.s("cat_id"),
                "merchant", c.s("merchant"), "img_updated", c.s("img_updated"));
    }

    private Object onlineCards(Req r) {
        M u = s.optUser(r);
        String cat = r.get("category"), kw = r.get("keyword").toLowerCase(), mode = r.get("mode");
        int offset = Math.max(0, (int) lng(r.get("offset")));
        List<M> list = new ArrayList<>();
        for (M c : s.list("cards")) {
            if (c.yes("unlisted")) continue;
            if (!cat.isEmpty() && !cat.equals("0") && !c.s("cat_id").equals(cat)) continue;
            if (!kw.isEmpty() && !(c.s("name") + " " + c.s("description") + " " + c.s("merchant") + " " + c.s("tags")).toLowerCase().contains(kw)) continue;
            if (mode.equals("featured") && !c.yes("featured")) continue;
            if (mode.equals("notown") && u != null && s.sub(u, c) != null) continue;
            list.add(c);
        }
        if (r.has("lat") && r.has("lon")) {
            double lat = dbl(r.get("lat")), lon = dbl(r.get("lon"));
            list.sort(Comparator.comparingDouble(c -> {
                double best = 1e12;
                for (M b : s.list("branches")) if (b.i("card") == c.i("id")) best = Math.min(best, distance(lat, lon, b.d("lat"), b.d("lon")));
                return best;
            }));
        }
        List<M> page = new ArrayList<>();
        for (int i = offset; i < list.size() && page.size() < 10; i++) page.add(onlineItem(list.get(i), u));
        return M.of("code", 200, "msg", "OK", "data", page, "cards", page);
    }

    private Object cardDetail(Req r) {
        M u = s.optUser(r);
        M c = s.card(r.get("card_id"));
        if (c == null) return fail(404, "Card not found");
        M sub = s.sub(u, c);
        M any = u == null ? null : subAny(u, c);
        M o = M.of("code", c.s("id"), "msg", "OK", "card_id", cid(c), "benefits", c.s("benefits"), "cat_id", c.s("cat_id"),
                "created", c.l("created"), "description", c.s("description"), "expired", c.l("expire_date"),
                "greeting_msg", c.s("greeting_msg"), "merchant_name", c.s("merchant"), "merchant_tel", c.s("tel"),
                "merchant_url", c.s("url"), "mid", c.s("id"), "name", c.s("name"), "need_verify", c.yes("need_verify") ? "Y" : "N",
                "period", c.l("period"), "image", img(c) + "/full", "price", String.valueOf(c.l("price")), "status", c.s("status"),
                "updated", c.l("changed"), "ooi_id", c.s("ooi_id"), "tags", c.s("tags"), "img_updated", c.s("img_updated"),
                "publish", "Y", "self_subscribe", c.s("self_subscribe"), "full", c.yes("full") ? "Y" : "N",
                "subscribed", sub != null ? "Y" : any != null && !any.yes("deleted") ? "W" : "N",
                "plastic_card_img", "images/plastic/" + c.s("id") + "_front.png", "plastic_back", "images/plastic/" + c.s("id") + "_back.png");
        if (sub != null) {
            o.with("level_id", sub.s("level_id")).with("level", c.m("levels").s(sub.s("level_id"))).with("branch", sub.s("branch"))
             .with("referrer_code", sub.s("referrer")).with("plastic_card_no", sub.s("plastic")).with("verify_code", sub.s("otp"));
        }
        return o;
    }

    private Object cardByCustomId(Req r) {
        String want = r.get("custom_id");
        M c = s.find("cards", "custom_id", want);
        if (c == null) c = s.card(want);
        if (c == null) return fail(404, "No card for this app");
        M u = s.optUser(r);
        M sub = s.sub(u, c);
        if (sub == null) sub = M.of("pin", "N", "noti", "Y", "hide", "N", "created", c.l("created"), "changed", c.l("changed"));
        return M.of("code", 200, "msg", "OK", "data", cardEntry(c, sub, "A", u == null ? new M() : u));
    }

    private Object subscribeOnline(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        if (s.sub(u, c) != null) return ok("msg", "Success");
        if (!c.s("self_subscribe").equals("Y")) return fail(403, "This card cannot be joined from the app");
        if (!consented(u, c)) return fail(451, "Consent required");
        if (!c.s("password").isEmpty() && !StubServer.md5(c.s("password")).equalsIgnoreCase(r.get("pass")))
            return fail(403, r.has("pass") ? "password is incorrect" : "password is required");
        if (c.l("price") > 0) {
            M sub = subAny(u, c);
            if (sub == null) s.list("subscriptions").add(sub = M.of("uid", u.s("uid"), "card", c.l("id")));
            sub.with("status", "W").with("deleted", false).with("created", StubServer.now());
            return M.of("msg", "Request payment", "code", String.format("%d%06d", c.l("id"), u.l("uid") % 1_000_000), "result", "Fail");
        }
        subscribe(u, c, "");
        return ok("msg", "Success", "card_id", cid(c));
    }

    private Object subscribePrivate(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        if (c.s("totp").isEmpty()) return fail(400, "This is not a private card");
        if (!c.s("totp").equals(r.get("totp"))) return fail(403, "Invalid or expired code");
        if (!consented(u, c)) return M.of("code", 260, "msg", "Consent required", "data", M.of("card_id", cid(c)));
        subscribe(u, c, r.get("level"));
        return ok("msg", "Welcome to " + c.s("name"), "data", M.of("card_id", cid(c)));
    }

    private Object subscribeTicket(Req r) {
        M u = s.needUser(r);
        M t = s.find("card_tickets", "serial", r.get("serial"));
        if (t == null) return fail(404, "Ticket not found");
        if (!t.s("used_by").isEmpty()) return fail(409, "This ticket has already been used");
        M c = s.card(t.s("card"));
        if (c == null) return fail(404, "Card not found");
        if (r.has("card_id") && s.card(r.get("card_id")) != c) return M.of("code", 260, "msg", "This ticket belongs to " + c.s("name"), "data", M.of("card_id", cid(c)));
        if (!consented(u, c)) return M.of("code", 260, "msg", "Consent required", "data", M.of("card_id", cid(c)));
        subscribe(u, c, t.s("level"));
        t.put("used_by", u.s("uid"));
        return ok("msg", "Welcome to " + c.s("name"), "data", M.of("card_id", cid(c)));
    }

    private Object plastic(Req r, boolean bind) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        M sub = needSub(u, c);
        String code = r.get("card_barcode").trim();
        if (!c.list("app").contains("enable_plastic")) return fail(400, "This card has no plastic card");
        if (code.isEmpty()) return fail(400, "Please enter the card number");
        if (bind) {
            for (M o : s.list("subscriptions")) if (o != sub && o.s("plastic").equals(code) && !o.yes("deleted")) return fail(409, "This card number is already in use");
            sub.with("plastic", code).with("plastic_profile", r.get("profile"));
        } else {
            if (!sub.s("plastic").equals(code)) return fail(400, "This card number is not bound to you");
            sub.put("plastic", "");
        }
        sub.put("changed", s.nextTick());
        return ok();
    }

    private Object referrer(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        M sub = needSub(u, c);
        String code = r.get("referrer_code").trim();
        if (!c.list("app").contains("enable_referrer")) return fail(400, "This card has no referral program");
        if (!sub.s("referrer").isEmpty()) return fail(409, "You already entered a referrer code");
        M owner = null;
        for (M o : s.list("subscriptions")) if (o.i("card") == c.i("id") && ("R" + o.s("uid")).equalsIgnoreCase(code)) owner = o;
        boolean seeded = c.list("referrer_codes").contains(code.toUpperCase());
        if (owner == null && !seeded) return fail(404, "Unknown referrer code");
        if (owner != null && owner.s("uid").equals(u.s("uid"))) return fail(400, "You cannot refer yourself");
        sub.with("referrer", code.toUpperCase()).with("changed", s.nextTick());
        if (c.l("referrer_points") > 0) addPoints(u, c, c.l("referrer_points"), "Referral bonus");
        if (owner != null && c.l("referrer_points") > 0) addPoints(s.user(owner.s("uid")), c, c.l("referrer_points"), "Referral reward");
        return ok();
    }

    private Object qrCode(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        M sub = needSub(u, c);
        String otp = String.format("%06d", (int) (Math.random() * 1_000_000));
        sub.with("otp", otp).with("otp_at", StubServer.now());
        String member = String.format("%04d%08d", c.l("id"), u.l("uid"));
        return M.of("code", 200, "msg", "OK", "data", M.of("code", otp, "verifycode", cid(c) + ":" + u.s("uid") + ":" + otp,
                "displaycode", member.replaceAll("(\\d{4})(?=\\d)", "$1 ")));
    }

    /** The card a note is kept on: an online card, or one of the user's own photo cards (its notes keep its card_id). */
    private M noteCard(Req r, M u) {
        for (M p : s.list("photocards"))
            if (u != null && p.s("card_id").equals(r.get("card_id")) && p.s("uid").equals(u.s("uid")) && !p.yes("deleted")) return M.of("id", p.s("card_id"));
        return needCard(r, "card_id");
    }

    private Object addNote(Req r) {
        M u = s.needUser(r);
        M c = noteCard(r, u);
        String text = r.get("comment");
        String image = s.saveUpload(r.file("image"));
        if (text.isEmpty() && image.isEmpty()) return fail(400, "Empty comment");
        s.list("notes").add(M.of("id", "n" + s.nextId(), "uid", u.s("uid"), "card", c.get("id"), "comment", text, "image", image, "created", StubServer.now()));
        M sub = s.sub(u, c);
        if (sub != null) sub.put("changed", s.nextTick());
        return ok();
    }

    // ---------------------------------------------------------------- feeds

    M feed(String id) { return s.find("feeds", "feed_id", id); }

    private M feedJson(M f, M u, boolean numericCard) {
        String uid = u == null ? "" : u.s("uid");
        int mine = 0;
        for (M cm : f.maps("comments")) if (cm.s("uid").equals(uid)) mine = 1;
        return M.of("card_id", numericCard ? f.s("card") : "OL" + f.s("card"), "feed_id", f.s("feed_id"), "detail", f.s("detail"),
                "created", f.l("created"), "type", f.s("type"), "expired", f.l("expire"), "link", f.s("link"), "status", "A",
                "be_read", f.list("read").contains(uid) ? "Y" : "N", "image", f.s("image"), "source_id", f.s("source_id").isEmpty() ? f.s("feed_id") : f.s("source_id"),
                "liked", f.list("likes").contains(uid) ? 1 : 0, "commented", mine, "like_count", f.list("likes").size(),
                "comment_count", f.list("comments").size(), "share_count", f.l("shares"));
    }

    private static <T> List<T> page(List<T> all, Predicate<T> keep, int size) {
        List<T> out = new ArrayList<>();
        for (T t : all) if (keep.test(t) && out.size() < size) out.add(t);
        return out;
    }

    private Object feeds(Req r) {
        M u = s.optUser(r);
        M c = r.get("app").equals("comment") ? noteCard(r, u) : needCard(r, "card_id");
        String app = r.get("app").isEmpty() ? "default" : r.get("app");
        long to = lng(r.get("to")), from = lng(r.get("from"));
        boolean peek = to == 1 && from == 1;
        String uid = u == null ? "" : u.s("uid");
        List<M> out = new ArrayList<>();
        if (app.equals("coupon")) {
            if (u == null) throw new Deny(fail(403, "Please log in first"));
            for (M cp : cardCoupons(c)) {
                if (to > 1 && cp.l("created") >= to) continue;
                if (out.size() >= 10) break;
                M j = couponJson(cp, u);
                List<Object> days = cp.get("usable_day") == null ? List.of((Object[]) DAYS) : cp.list("usable_day");
                out.add(M.of("feed_id", cp.s("id"), "detail", cp.s("detail"), "created", cp.l("created"), "type", "coupon",
                        "expired", cp.l("expire"), "link", "", "status", j.s("status"), "be_read", "Y", "image", cp.s("image"),
                        "source_id", cp.s("id"), "begin_date", cp.l("begin"), "used", uses(cp, u).size(), "limit_no", cp.l("limit_no"),
                        "limited", j.s("limited"), "usable_day", days));
            }
        } else if (app.equals("comment")) {
            if (u == null) throw new Deny(fail(403, "Please log in first"));
            List<M> notes = new ArrayList<>(s.list("notes"));
            notes.sort(Comparator.comparingLong((M n) -> n.l("created")).reversed());
            for (M n : page(notes, n -> n.s("uid").equals(uid) && n.s("card").equals(c.s("id")) && (to <= 1 || n.l("created") < to), 10))
                out.add(M.of("feed_id", n.s("id"), "detail", n.s("comment"), "created", n.l("created"), "type", "comment", "expired", 0,
                        "link", "", "status", "A", "be_read", "Y", "image", n.s("image"), "source_id", n.s("id")));
        } else {
            List<M> fs = sortedFeeds();
            for (M f : page(fs, f -> f.i("card") == c.i("id") && !f.list("hidden").contains(uid) && (to <= 1 || f.l("created") < to), 10))
                out.add(feedJson(f, u, false));
        }
        M unreadApps = M.of("feed", 0, "helpdesk", 0);
        if (u != null) {
            int n = 0;
            for (M f : s.list("feeds")) if (f.i("card") == c.i("id") && !f.list("read").contains(uid) && !f.list("hidden").contains(uid)) n++;
            unreadApps.with("feed", n).with("helpdesk", s.shop.unreadHelpdesk(u, c));
            if (app.equals("default") && !peek)
                for (M f : s.list("feeds")) if (f.i("card") == c.i("id") && !f.list("read").contains(uid)) f.list("read").add(uid);
        }
        return M.of("code", 200, "msg", "OK", "unread_apps", unreadApps, "feeds", out);
    }

    private List<M> sortedFeeds() {
        List<M> fs = new ArrayList<>(s.list("feeds"));
        fs.sort(Comparator.comparingLong((M f) -> f.l("created")).reversed());
        return fs;
    }

    private Object allPosts(Req r) {
        M u = s.needUser(r);
        long to = lng(r.get("to"));
        List<M> out = new ArrayList<>();
        for (M f : page(sortedFeeds(), f -> s.sub(u, s.card(f.s("card"))) != null && !f.list("hidden").contains(u.s("uid")) && (to <= 1 || f.l("created") < to), 10))
            out.add(feedJson(f, u, true));
        return M.of("code", 200, "msg", "OK", "feeds", out);
    }

    private Object updateFeed(Req r) {
        M u = s.needUser(r);
        String id = r.get("feed_id"), action = r.get("action"), uid = u.s("uid");
        if (action.equals("delete")) {
            M note = s.find("notes", "id", id);
            if (note != null && note.s("uid").equals(uid)) s.list("notes").remove(note);
            else if (feed(id) != null && !feed(id).list("hidden").contains(uid)) feed(id).list("hidden").add(uid);
            return ok();
        }
        M f = feed(id);
        if (f == null) return fail(404, "Post not found");
        switch (action) {
            case "like": if (!f.list("likes").contains(uid)) f.list("likes").add(uid); break;
            case "unlike": f.list("likes").remove(uid); break;
            case "share": f.put("shares", f.l("shares") + 1); break;
            case "comment": {
                String image = s.saveUpload(r.file("image"));
                if (r.get("comment").trim().isEmpty() && image.isEmpty()) return fail(400, "Empty comment");
                f.maps("comments").add(M.of("cid", s.nextId(), "uid", uid, "name", s.fullName(u), "comment", r.get("comment"), "image", image, "created", StubServer.now()));
                break;
            }
            default: return fail(400, "Unknown action");
        }
        return ok("like_count", f.list("likes").size(), "comment_count", f.list("comments").size());
    }

    private Object postComments(Req r) {
        s.optUser(r);
        M f = feed(r.get("pid"));
        if (f == null) return fail(404, "Post not found");
        long to = lng(r.get("to"));
        List<M> cs = new ArrayList<>(f.maps("comments"));
        cs.sort(Comparator.comparingLong((M c) -> c.l("created")).reversed());
        List<M> out = new ArrayList<>();
        for (M c : page(cs, c -> to <= 0 || c.l("created") < to, 20))
            out.add(M.of("cid", c.s("cid"), "comment", c.s("comment"), "name", c.s("name"), "created", c.s("created"), "image", c.s("image"), "uid", c.s("uid")));
        return M.of("msg", "OK", "comment_count", f.list("comments").size(), "like_count", f.list("likes").size(), "comments", out);
    }

    private Object deleteComment(Req r) {
        M u = s.needUser(r);
        for (M f : s.list("feeds"))
            for (Iterator<M> it = f.maps("comments").iterator(); it.hasNext(); ) {
                M c = it.next();
                if (c.s("cid").equals(r.get("cid"))) {
                    if (!c.s("uid").equals(u.s("uid"))) return fail(403, "You can only delete your own comments");
                    it.remove();
                    return ok();
                }
            }
        return ok("msg", "Already deleted");
    }

    private Object news() {
        List<M> out = new ArrayList<>();
        List<M> all = new ArrayList<>(s.list("news"));
        all.sort(Comparator.comparingLong((M n) -> n.l("created")).reversed());
        for (M n : all) {
            M c = s.card(n.s("card"));
            out.add(M.of("card_id", "OL" + n.s("card"), "card_name", c == null ? "" : c.s("name"), "created", n.s("created"),
                    "img_path", n.s("img_path"), "link", n.s("link"), "news_id", n.s("news_id"), "size", n.s("size"), "type", n.s("type")));
        }
        return M.of("code", 200, "msg", "OK", "news", out);
    }

    // ---------------------------------------------------------------- coupons

    List<M> cardCoupons(M c) {
        List<M> out = new ArrayList<>();
        for (M cp : s.list("coupons")) if (cp.i("card") == c.i("id")) out.add(cp);
        out.sort(Comparator.comparingLong((M x) -> x.l("created")).reversed());
        return out;
    }

    List<M> uses(M cp, M u) {
        List<M> out = new ArrayList<>();
        for (M x : s.list("coupon_uses")) if (x.s("coupon").equals(cp.s("id")) && x.s("uid").equals(u.s("uid"))) out.add(x);
        return out;
    }

    private M couponJson(M cp, M u) {
        long now = StubServer.now();
        List<M> used = uses(cp, u);
        boolean soldOut = cp.yes("limited") && cp.l("available") <= 0;
        String st = now > cp.l("expire") && cp.l("expire") > 0 ? "E" : (cp.l("limit_no") > 0 && used.size() >= cp.l("limit_no")) || soldOut ? "U" : "A";
        M o = M.of("source_id", cp.s("id"), "created", cp.l("created"), "detail", cp.s("detail"), "expired", cp.l("expire"), "status", st,
                "image", cp.s("image"), "begin_date", cp.l("begin"), "limit_no", cp.l("limit_no"), "limited", soldOut ? "Y" : "N",
                "usable_day", cp.get("usable_day"), "total_count", cp.l("total"), "available_count", cp.l("available"),
                "updated", Math.max(cp.l("updated"), cp.l("created")), "used_count", used.size());
        if (cp.yes("live")) {
            M sub = s.sub(u, s.card(cp.s("card")));
            long lastUse = used.isEmpty() ? 0 : used.get(used.size() - 1).l("used");
            o.with("live_begin", cp.l("begin")).with("duration", cp.l("duration")).with("duration_type", cp.s("duration_type"))
             .with("pass_code", StubServer.md5(u.s("uid") + ":" + cp.s("id")).substring(0, 6).toUpperCase())
             .with("use_date", String.valueOf(lastUse)).with("received", sub == null ? cp.l("created") : Math.max(sub.l("created"), cp.l("created")));
        }
        return o;
    }

    private Object coupons(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        String filter = r.get("filter");
        int offset = Math.max(0, (int) lng(r.get("offset")));
        List<M> all = new ArrayList<>();
        for (M cp : cardCoupons(c)) {
            M j = couponJson(cp, u);
            boolean valid = j.s("status").equals("A");
            if (filter.equals("V") && !valid || filter.equals("I") && valid) continue;
            all.add(j);
        }
        return M.of("code", 200, "msg", "OK", "data", all.subList(Math.min(offset, all.size()), Math.min(offset + 10, all.size())));
    }

    private Object couponDetail(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        M cp = s.find("coupons", "id", r.get("coupon_id"));
        if (cp == null || cp.i("card") != c.i("id")) return fail(404, "Coupon not found");
        M j = couponJson(cp, u);
        List<M> list = new ArrayList<>();
        for (M x : uses(cp, u))
            list.add(M.of("code", x.s("code"), "used", x.l("used"), "received", x.l("received"), "expired", cp.l("expire"), "status", "U", "usage_status", "used"));
        return M.of("code", 200, "msg", "OK", "data", j.with("list", list));
    }

    /** Redeems "UC" coupon codes, "UD" credit payments and "UP" point deductions. */
    private Object useCode(Req r) {
        M u = s.needUser(r);
        String raw = r.get("code").replace("ldcd://", "");
        String[] p = raw.split(":");
        int k = -1;
        for (int i = 0; i < p.length; i++) if (p[i].equals("UC") || p[i].equals("UD") || p[i].equals("UP")) { k = i; break; }
        if (k < 0 || p.length < k + 3) return fail(400, "Invalid code");
        M c = p[k + 1].length() > 1 ? s.card(p[k + 1].substring(1)) : null;
        if (c == null) return fail(404, "Card not found");
        if (s.sub(u, c) == null) return fail(403, "Please join " + c.s("name") + " first");
        String tid = "T" + s.nextId();
        long now = StubServer.now();
        switch (p[k]) {
            case "UC": {
                String cpId = r.has("feed_id") && s.find("coupons", "id", r.get("feed_id")) != null ? r.get("feed_id") : String.valueOf(lng(p[k + 2]));
                M cp = s.find("coupons", "id", cpId);
                if (cp == null || cp.i("card") != c.i("id")) return fail(404, "Coupon not found");
                if (cp.l("begin") > now) return fail(400, "This coupon cannot be used yet");
                if (cp.l("expire") > 0 && now > cp.l("expire")) return fail(400, "This coupon has expired");
                if (cp.get("usable_day") != null && !cp.list("usable_day").contains(DAYS[LocalDate.now(ZONE).getDayOfWeek().getValue() - 1]))
                    return fail(400, "This coupon cannot be used today");
                if (cp.l("limit_no") > 0 && uses(cp, u).size() >= cp.l("limit_no")) return fail(400, "You have already used this coupon");
                if (cp.yes("limited") && cp.l("available") <= 0) return fail(400, "This coupon is sold out");
                if (cp.yes("limited")) cp.put("available", cp.l("available") - 1);
                M sub = s.sub(u, c);
                s.list("coupon_uses").add(M.of("uid", u.s("uid"), "coupon", cpId, "code", tid, "used", now, "received", sub.l("created")));
                cp.put("updated", now);
                return M.of("code", tid, "msg", "Coupon used", "result", "Success");
            }
            case "UD": {
                M cr = s.find("credits", "cdid", p[k + 2]);
                double amount = p.length > k + 3 ? dbl(p[k + 3]) : 0;
                if (cr == null || cr.i("card") != c.i("id")) return fail(404, "Credit not found");
                if (amount <= 0) return fail(400, "Invalid amount");
                if (creditBalance(u, cr) + 1e-9 < amount) return fail(400, "Not enough " + cr.s("credit_name"));
                String name = p.length > k + 4 ? p[k + 4] : "Used credits";
                s.list("credit_history").add(M.of("uid", u.s("uid"), "cdid", cr.s("cdid"), "amount", -amount, "name", name, "at", now, "tid", tid));
                return M.of("code", tid, "msg", "Paid " + Json.write(amount) + " " + cr.s("credit_unit"), "result", "Success");
            }
            default: {
                long pts = lng(p[k + 2]);
                if (pts <= 0) return fail(400, "Invalid amount");
                if (balance(u, c) < pts) return fail(400, "Not enough points");
                M e = addPoints(u, c, -pts, p.length > k + 3 ? p[k + 3] : "Used points");
                return M.of("code", e.s("tid"), "msg", "Used " + pts + " points", "result", "Success");
            }
        }
    }

    // ---------------------------------------------------------------- points

    long balance(M u, M c) {
        long b = 0;
        for (M e : s.list("point_history")) if (e.s("uid").equals(u.s("uid")) && e.i("card") == c.i("id")) b += e.l("amount");
        return b;
    }

    M addPoints(M u, M c, long amount, String name) {
        M e = M.of("uid", u.s("uid"), "card", c.l("id"), "amount", amount, "name", name, "at", StubServer.now(), "tid", "P" + s.nextId());
        s.list("point_history").add(e);
        return e;
    }

    private Object points(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        String filter = r.get("filter");
        List<M> mine = new ArrayList<>();
        for (M e : s.list("point_history")) if (e.s("uid").equals(u.s("uid")) && e.i("card") == c.i("id")) mine.add(e);
        mine.sort(Comparator.comparingLong((M e) -> e.l("at")));
        long running = 0, gained = 0, used = 0;
        List<M> hist = new ArrayList<>();
        for (M e : mine) {
            running += e.l("amount");
            if (e.l("amount") >= 0) gained += e.l("amount"); else used -= e.l("amount");
            if (filter.equals("G") && e.l("amount") < 0 || filter.equals("U") && e.l("amount") >= 0) continue;
            hist.add(0, M.of("amount", String.valueOf(e.l("amount")), "at", e.l("at"), "name", e.s("name"),
                    "balance", String.valueOf(running), "transaction_id", e.s("tid")));
        }
        long now = filter.equals("G") ? gained : filter.equals("U") ? used : running;
        return M.of("code", 200, "msg", "OK", "data", M.of("now", now, "expiring", 0, "history", hist));
    }

    private Object rewards(Req r) {
        s.needUser(r);
        M c = needCard(r, "card_id");
        long now = StubServer.now();
        List<M> out = new ArrayList<>();
        for (M w : s.list("rewards")) {
            if (w.i("card") != c.i("id") || w.l("expire") > 0 && w.l("expire") < now) continue;
            out.add(M.of("card_id", cid(c), "display_amount", w.s("display_amount"), "start_date", w.l("start"), "expire_date", w.l("expire"),
                    "image_path", "client/getappimg/" + c.s("id") + "/pointproduct/" + w.s("reward_id") + "/", "name", w.s("name"),
                    "priority", w.l("priority"), "point_amount", -w.l("point_amount"), "remark", w.s("remark"), "reward_id", w.s("reward_id")));
        }
        out.sort(Comparator.comparingLong((M w) -> w.l("priority")));
        return M.of("code", 200, "msg", "OK", "data", out);
    }

    private Object usePointProduct(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        needSub(u, c);
        M w = s.find("rewards", "reward_id", r.get("pp_id"));
        if (w == null || w.i("card") != c.i("id")) return fail(404, "Reward not found");
        long now = StubServer.now();
        if (w.l("start") > now || w.l("expire") > 0 && w.l("expire") < now) return fail(400, "This reward is not available now");
        if (w.yes("need_id") && !r.has("thaiid")) return fail(312, "Please enter your Thai ID and credit card number");
        if (w.yes("need_id") && !r.get("thaiid").matches("\\d{13}")) return fail(400, "Invalid Thai ID");
        if (balance(u, c) < w.l("point_amount")) return fail(400, "Not enough points");
        M e = addPoints(u, c, -w.l("point_amount"), "Redeemed: " + w.s("name"));
        return M.of("code", 200, "msg", "Redeemed " + w.s("name"), "data", M.of("card_id", cid(c), "new", w.l("point_amount"),
                "now", balance(u, c), "transaction_id", e.s("tid"), "remark", w.s("remark")));
    }

    private Object confirmUsePoint(Req r) {
        M u = s.needUser(r);
        M q = s.find("point_requests", "tid", r.get("tid"));
        if (q == null || !q.s("uid").equals(u.s("uid"))) return fail(404, "Request not found");
        if (!q.s("status").equals("W")) return fail(409, "This request was already answered");
        M c = s.card(q.s("card"));
        if (r.get("status").equals("1")) {
            if (balance(u, c) < q.l("points")) return fail(400, "Not enough points");
            addPoints(u, c, -q.l("points"), q.s("remark").isEmpty() ? "Used points" : q.s("remark"));
            q.put("status", "A");
        } else q.put("status", "R");
        return M.of("code", 200, "msg", "OK", "data", M.of("card_id", cid(c), "now", balance(u, c)));
    }

    private Object addPointTicket(Req r) {
        M u = s.needUser(r);
        M t = s.find("point_tickets", "serial", r.get("serial"));
        if (t == null) return fail(404, "Ticket not found");
        if (!t.s("used_by").isEmpty()) return fail(409, "This ticket has already been used");
        M c = s.card(t.s("card"));
        if (r.has("card_id") && s.card(r.get("card_id")) != c) return fail(400, "This ticket belongs to " + c.s("name"));
        needSub(u, c);
        t.put("used_by", u.s("uid"));
        addPoints(u, c, t.l("points"), "Ticket " + t.s("serial"));
        return M.of("code", 200, "msg", "You got " + t.l("points") + " points", "data", M.of("card_id", cid(c), "new", t.l("points"), "now", balance(u, c)));
    }

    // ---------------------------------------------------------------- credits

    double creditBalance(M u, M cr) {
        double b = 0;
        for (M e : s.list("credit_history")) if (e.s("uid").equals(u.s("uid")) && e.s("cdid").equals(cr.s("cdid"))) b += e.d("amount");
        return b;
    }

    private M needCredit(Req r, M c) {
        M cr = s.find("credits", "cdid", r.get("cdid"));
        if (cr == null || cr.i("card") != c.i("id")) throw new Deny(fail(404, "Credit not found"));
        return cr;
    }

    private Object credits(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        List<M> out = new ArrayList<>();
        for (M cr : s.list("credits"))
            if (cr.i("card") == c.i("id"))
                out.add(M.of("cdid", cr.s("cdid"), "credit_name", cr.s("credit_name"), "credit_unit", cr.s("credit_unit"),
                        "amount", creditBalance(u, cr), "can_buy", cr.s("can_buy")));
        return M.of("code", 200, "msg", "OK", "data", out);
    }

    private Object creditPrices(Req r) {
        s.needUser(r);
        M c = needCard(r, "card_id");
        M cr = needCredit(r, c);
        List<M> out = new ArrayList<>();
        for (M p : cr.maps("prices")) {
            M o = M.of("cdpid", p.s("cdpid"), "card_id", cid(c), "cdid", cr.s("cdid"), "name", p.s("name"), "currency", cr.s("currency"),
                    "credit_value", p.d("credit_value"), "canbuy", cr.s("can_buy"), "price", p.d("price"));
            if (p.get("gateway") != null) o.put("gateway", p.list("gateway"));
            out.add(o);
        }
        return M.of("code", 200, "msg", "OK", "data", out);
    }

    private Object creditUsage(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        M cr = needCredit(r, c);
        List<M> hist = new ArrayList<>();
        for (M e : s.list("credit_history"))
            if (e.s("uid").equals(u.s("uid")) && e.s("cdid").equals(cr.s("cdid")))
                hist.add(0, M.of("transaction_id", e.s("tid"), "amount", e.d("amount"), "name", e.s("name"), "at", e.l("at")));
        hist.sort(Comparator.comparingLong((M e) -> e.l("at")).reversed());
        return M.of("code", 200, "msg", "OK", "data", M.of("now", creditBalance(u, cr), "expiring", 0, "history", hist));
    }

    private Object createCreditOrder(Req r) {
        M u = s.needUser(r);
        M c = needCard(r, "card_id");
        M cr = needCredit(r, c);
        if (!cr.s("can_buy").equals("Y")) return fail(400, "This credit cannot be bought");
        M price = null;
        for (M p : cr.maps("prices")) if (p.s("cdpid").equals(r.get("cdpid"))) price = p;
        if (price == null) return fail(404, "Package not found");
        String id = String.valueOf(s.nextId());
        s.list("credit_orders").add(M.of("id", id, "uid", u.s("uid"), "cdid", cr.s("cdid"), "value", price.d("credit_value"),
                "price", price.d("price"), "name", price.s("name"), "status", "N", "created", StubServer.now()));
        String page = r.base + "linepay/pay?credit_order=" + id;
        return M.of("code", 200, "msg", "OK", "data", M.of("web", page, "app", page, "order_id", id));
    }

    /** Called by the payment page: credits the bought package once. */
    boolean payCreditOrder(String id) {
        M o = s.find("credit_orders", "id", id);
        if (o == null) return false;
        if (o.s("status").equals("N")) {
            o.put("status", "P");
            s.list("credit_history").add(M.of("uid", o.s("uid"), "cdid", o.s("cdid"), "amount", o.d("value"), "name", "Top up: " + o.s("name"),
                    "at", StubServer.now(), "tid", "C" + o.s("id")));
        }
        return true;
    }

    private Object promptPay(Req r) {
        s.needUser(r);
        M pp = s.find("promptpay", "id", r.get("promptpay").trim());
        if (pp == null) return fail(404, "Unknown PromptPay id");
        M cr = s.find("credits", "cdid", pp.s("cdid"));
        List<M> data = List.of(M.of("cdid", cr.s("cdid"), "card_id", "OL" + cr.s("card"), "credit_name", cr.s("credit_name"), "credit_unit", cr.s("credit_unit")));
        return pp.yes("active") ? M.of("code", 200, "msg", "OK", "data", data) : M.of("code", 252, "msg", "This PromptPay account is not active", "data", data);
    }
}

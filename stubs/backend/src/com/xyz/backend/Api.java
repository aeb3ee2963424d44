/*
 * 后端替身（back-end replacement）：代替真实的 Web 后端，供测试与启动程序在本机运行。
 * 本类保存内存中的全部状态（由 data.json 初始化），并按路径计算每个接口的回复。
 */
package com.xyz.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Api {

    static final String SP = "@@";
    /**
     * Every change made through the routes (likes, comments, orders, payments, uploads) is applied
     * to this object in memory only. Nothing in this class writes it back to data.json, so a
     * restart of the stub starts again from the seed data.
     */
    static JSONObject db;      // 全部状态
    static String site;        // 站点根，形如 http://localhost:8080/
    static long nextId;
    static final Set<String> seedMedia = new HashSet<>();           // 种子数据里的照片与视频名（占位图）
    static final Map<String, byte[]> uploaded = new HashMap<>();    // 上传的照片：/uploads/ 下的名字 -> 字节

    /** 一次请求：参数（同名参数取第一个）、登录用户、上传的文件（文件名与字节） */
    static class Req {
        final Map<String, String> p;
        final List<Map.Entry<String, byte[]>> files;
        JSONObject me;
        long uid;

        Req(Map<String, String> p, List<Map.Entry<String, byte[]>> files) {
            this.p = p;
            this.files = files;
            me = byId("users", s("log_ui"));
            if (me == null && !s("cookie_un").isEmpty()) {
                me = login(s("cookie_un"), s("cookie_up"));
            }
            uid = me == null ? 0 : me.optLong("id");
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static void load(JSONObject data, int port) {
        db = data;
        site = "http://localhost:" + port + "/";
        nextId = maxId(db) + 1;
        Matcher m = Pattern.compile("\"([\\w.-]+\\.(?:png|jpg|jpeg|gif|mp4))\"").matcher(db.toString());
        while (m.find()) seedMedia.add(m.group(1));
    }

    // ---------------------------------------------------------------- 路由
    static JSONObject route(String path, Req r) {
        switch (path) {
            case "/app/pullconfig": return pullConfig(r);
            case "/app/slientlogin": return silentLogin(r);
            case "/app/social/check": return socialCheck(r);
            case "/app/search": return searchProducts(r);
            case "/navcategories": return navCats(r);
            case "/tweets/search": return searchTweets(r);
            case "/tweets/item": return tweetItem(r);
            case "/tweets/tweetreplies": return tweetReplies(r);
            case "/users/item": return userItem(r);
            case "/app/postad": return postAd(r);
            case "/pay/ali/sign": return paySign(r);
            case "/pay/ali/synnotice": return paySynNotice(r);
            case "/app/sharebyemail": return shareByEmail(r);
            default: break;
        }
        if (r.me == null) {
            // 以下接口都需要登录
            if (!PER_USER.contains("|" + path + "|")) return null;
            JSONObject res = fail("logged_in", "请先登录");
            return "/profile/addflag".equals(path) ? put(res, "submit", "请先登录") : res;
        }
        switch (path) {
            case "/profile/my_new_msgs_stats": return msgStats(r);
            case "/sh/upl_user_photo": return uploadPhotos(r);
            case "/profile/updatephotos": return updatePhotos(r);
            case "/users/item/follow": return follow(r);
            case "/tweets/like": return toggle(r, "tweets", "likers", "liked", "like_count");
            case "/tweets/addfavorite": return toggle(r, "tweets", "favers", "faved", "fav_count");
            case "/products/addfavorite": return toggle(r, "products", "favers", null, null);
            case "/valuestuff/likeproof": return toggle(r, "proofs", "likers", "liked", "like_count");
            case "/valuestuff/favitem": return toggle(r, "proofs", "favers", null, "fav_count");
            case "/tweets/addtweetreply": return addReply(r);
            case "/tweets/removetweetreply": return removeReply(r);
            case "/profile/addflag": return addFlag(r);
            case "/profile/matchedorders/apply": return apply(r);
            case "/profile/myprofile": return myProfile(r);
            case "/profile/blockunblock": return blockUnblock(r);
            case "/profile/mynotices": return myNotices(r);
            case "/app/item": return productPayState(r);
            case "/profile/rechargefrombalance": return rechargeFromBalance(r);
            case "/profile/app/updatebaseinfo": return updateBaseInfo(r);
            case "/profile/tweets/updatetradeinfo": return updateTradeInfo(r);
            case "/profile/tweets/removeitemphoto": return removeItemPhoto(r);
            case "/sh/v2profile/buyorders": return orders(r, "buyer_id");
            case "/sh/v2profile/sellorders": return orders(r, "seller_id");
            case "/sh/myv3allshorders": return orders(r, null);
            case "/sh/v2profile/orderitem": return orderItem(r, true);
            case "/sh/v2profile/morderitems": return orderItem(r, false);
            case "/sh/v2profile/cancelorder": return cancelOrder(r);
            case "/sh/v2profile/udporder": return updateOrder(r);
            case "/sh/v2profile/updateorderdelno": return updateDeliveryNo(r);
            case "/sh/v2profile/myfollowingbizs": return followingBizs(r);
            case "/sh/myv3worksheetlist": return workSheets(r);
            default: return null;
        }
    }

    static final String PER_USER = "|/profile/my_new_msgs_stats|/sh/upl_user_photo|/profile/updatephotos|/users/item/follow"
            + "|/tweets/like|/tweets/addfavorite|/products/addfavorite|/valuestuff/likeproof|/valuestuff/favitem"
            + "|/tweets/addtweetreply|/tweets/removetweetreply|/profile/addflag|/profile/matchedorders/apply|/profile/myprofile"
            + "|/profile/blockunblock|/profile/mynotices|/app/item|/profile/rechargefrombalance|/profile/app/updatebaseinfo"
            + "|/profile/tweets/updatetradeinfo|/profile/tweets/removeitemphoto|/sh/v2profile/buyorders|/sh/v2profile/sellorders"
            + "|/sh/myv3allshorders|/sh/v2profile/orderitem|/sh/v2profile/morderitems|/sh/v2profile/cancelorder"
            + "|/sh/v2profile/udporder|/sh/v2profile/updateorderdelno|/sh/v2profile/myfollowingbizs|/sh/myv3worksheetlist|";

    // ---------------------------------------------------------------- 应用与登录
    static JSONObject pullConfig(Req r) {
        JSONObject c = db.optJSONObject("config");
        JSONObject wb = c.optJSONObject("weibo");
        JSONObject wx = c.optJSONObject("weixin");
        String upd = c.optString("version") + SP + site + c.optString("apk") + SP + c.optString("version_desc") + SP + c.optString("recheck_days");
        JSONArray cats = new JSONArray();
        for (JSONObject cat : all("cats")) cats.put(cat(cat));
        return put(ok(), "app_version_info", o("versionUdpInfo", upd,
                        "weiboApiInfo", wb.optString("token_url") + SP + wb.optString("ak") + SP + wb.optString("as"),
                        "weixinApiInfo", wx.optString("ak") + SP + wx.optString("as")),
                "catsInfo", cats, "user_cert", r.me == null ? 0 : r.me.optInt("cert"),
                "pay_info", c.optJSONObject("ad_slots"));
    }

    static JSONObject login(String name, String pass) {
        for (JSONObject u : all("users")) {
            if (!name.isEmpty() && name.equals(u.optString("name")) && pass.equals(u.optString("pass"))) return u;
        }
        return null;
    }

    static JSONObject silentLogin(Req r) {
        JSONObject u = login(r.s("name"), r.s("pass"));
        if (u == null) u = byId("users", r.s("puid"));
        if (u == null) return fail("error_404", "用户名或密码错误");
        long id = u.optLong("id");
        return put(ok(), "user", o("uid", id, "uname", u.optString("nick"), "uphoto", url(u.optString("avatar")),
                "hasuphoto", u.optString("avatar").isEmpty() ? 0 : 1, "uphone", u.optString("phone"),
                "tags", u.optJSONArray("tags"), "is_member", u.optInt("is_member"),
                "membership_expire", u.optString("membership_expire"),
                "blockers", join(blockersOf(id)), "black_list", join(u.optJSONArray("blocks"))));
    }

    static JSONObject socialCheck(Req r) {
        if (r.s("open_id").isEmpty()) return fail("error_500", "缺少社交帐号");
        for (JSONObject u : all("users")) {
            if (r.s("open_id").equals(u.optString("open_id"))) {
                return put(ok(), "user_id", u.optLong("id"), "user", o("uname", u.optString("nick"),
                        "uphoto", url(u.optString("avatar")), "hasuphoto", u.optString("avatar").isEmpty() ? 0 : 1,
                        "uphone", u.optString("phone")));
            }
        }
        return put(ok(), "user_id", 0);
    }

    static JSONObject msgStats(Req r) {
        int msgs = 0, notices = 0;
        for (JSONObject m : all("messages")) if (m.optLong("to") == r.uid && m.optInt("read") == 0) msgs++;
        for (JSONObject n : all("notices")) if (n.optLong("user_id") == r.uid && n.optInt("read") == 0) notices++;
        return put(ok(), "stats", o("msg_count", msgs, "sys_msg_count", notices));
    }

    /** 头像上传：登记照片记录，字节留在内存里，在 /uploads/ 下以所给的名字提供 */
    static JSONObject uploadPhotos(Req r) {
        if (r.files.isEmpty()) return fail("error_404", "没有收到照片");
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<String, byte[]> f : r.files) {
            long id = nextId++;
            String ext = f.getKey().toLowerCase(Locale.ROOT).endsWith(".gif") ? ".gif" : ".png";
            arr("uploads").put(o("id", id, "user_id", r.uid, "file", "up" + id + ext));
            uploaded.put("up" + id + ext, f.getValue());
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        return put(ok(), "photo_ids", ids.toString());
    }

    static JSONObject updatePhotos(Req r) {
        int n = 0;
        for (String id : r.s("photo_ids").split(",")) {
            JSONObject up = byId("uploads", id.trim());
            if (up == null || up.optLong("user_id") != r.uid) continue;
            arr(r.me, "photos").put(o("id", up.optLong("id"), "file", up.optString("file")));
            if (r.me.optString("avatar").isEmpty()) put(r.me, "avatar", up.optString("file"));
            remove(arr("uploads"), up);
            n++;
        }
        return n == 0 ? fail("error_404", "照片不存在") : ok();
    }

    // ---------------------------------------------------------------- 产品与分类
    static JSONObject cat(JSONObject c) {
        return o("id", c.optLong("id"), "name", c.optString("name"), "modes", c.optString("modes"));
    }

    static JSONObject navCats(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : all("cats")) {
            if ("1".equals(r.s("is_digital")) && c.optInt("is_digital") != 1) continue;
            rows.add(cat(c));
        }
        return put(ok(), "rl", slice(rows, 0, r.i("l", rows.size())));
    }

    static JSONObject searchProducts(Req r) {
        String type = r.s("product_type"), cat = r.s("filter_by_category");
        String trade = r.s("trade_type"), filter = r.s("filter_type");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : all("products")) {
            if (!type.isEmpty() && !type.equalsIgnoreCase(p.optString("product_type"))) continue;
            if (!cat.isEmpty() && !cat.equals(p.optString("cat_id"))) continue;
            if (!trade.isEmpty() && !trade.equalsIgnoreCase(p.optString("trade_type"))) continue;
            if ("1".equals(r.s("is_digital")) && p.optInt("is_digital") != 1) continue;
            if ("follow".equalsIgnoreCase(filter) && !follows(r.me, p.optLong("adder_id"))) continue;
            found.add(p);
        }
        found.sort(Comparator.comparing((JSONObject p) -> p.optString("add_time")).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : found) {
            long adder = p.optLong("adder_id");
            rows.add(o("id", p.optLong("id"), "name", p.optString("name"), "price", p.optString("price"),
                    "photo", url(p.optString("photo")), "adder_id", adder, "adder_name", nick(adder), "adder_avatar", avatar(adder),
                    "faved", has(p, "favers", r.uid) ? 1 : 0, "favers_count", arr(p, "favers").length(),
                    "product_type", p.optString("product_type")));
        }
        return page(rows, r.i("s", 0), r.i("l", 10));
    }

    static JSONObject productPayState(Req r) {
        JSONObject p = byId("products", r.s("item_id"));
        if (p == null) return fail("error_404", "产品不存在");
        return put(ok(), "item_info", o("recharge", p.optString("recharge"), "recharge_payed", p.optInt("recharge_payed"),
                "my_post_balance", r.me.optString("balance"), "price", o("p", p.optString("price"))));
    }

    static JSONObject rechargeFromBalance(Req r) {
        JSONObject p = byId("products", r.s("item_id"));
        if (p == null) return fail("error_404", "产品不存在");
        if (p.optLong("adder_id") != r.uid) return fail("error_500", "只能为自己发布的任务充值");
        if (p.optInt("recharge_payed") == 1) return fail("error_500", "该任务已充值");
        double due = num(p.optString("recharge")), balance = num(r.me.optString("balance"));
        if (due > balance) return fail("error_500", "余额不足");
        put(r.me, "balance", money(balance - due));
        put(p, "recharge_payed", 1);
        return ok();
    }

    static JSONObject updateBaseInfo(Req r) {
        JSONObject p = byId("products", r.s("item_id"));
        if (p == null) return fail("error_404", "产品不存在");
        if (p.optLong("adder_id") != r.uid) return fail("error_500", "只能修改自己发布的产品");
        String title = r.s("title").trim(), desc = r.s("desc").trim();
        if (title.isEmpty() || title.length() > 200) return fail("error_404", "标题需为 1 到 200 个字符");
        if (desc.length() > 2000) return fail("error_404", "描述最多 2000 个字符");
        put(p, "name", title, "desc", desc, "support_offer", "1".equals(r.s("support_offer")) ? "1" : "",
                "support_check", "1".equals(r.s("support_check")) ? "1" : "");
        if (!r.s("trade_type").isEmpty()) put(p, "trade_type", r.s("trade_type"));
        return ok();
    }

    // ---------------------------------------------------------------- 技能贴
    static JSONObject tweetRow(JSONObject t, Req r) {
        long adder = t.optLong("adder_id");
        return o("id", t.optLong("id"), "adder_id", adder, "adder_name", nick(adder), "adder_avatar", avatar(adder),
                "name", t.optString("name"), "desc", t.optString("desc"), "add_time", t.optString("add_time"),
                "photos", photos(t.optJSONArray("photos"), false), "followed", follows(r.me, adder) ? 1 : 0,
                "liked", has(t, "likers", r.uid) ? 1 : 0, "likers_count", arr(t, "likers").length(),
                "faved", has(t, "favers", r.uid) ? 1 : 0, "favers_count", arr(t, "favers").length(),
                "replies_count", comments(t.optLong("id")).size());
    }

    static JSONObject searchTweets(Req r) {
        String filter = r.s("filter_type");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : all("tweets")) {
            if (t.optInt("on_shelf", 1) != 1) continue;
            if ("nearby".equalsIgnoreCase(filter) && (r.me == null || !r.me.optString("city").equals(t.optString("city")))) continue;
            rows.add(t);
        }
        Comparator<JSONObject> newest = Comparator.comparing((JSONObject t) -> t.optString("add_time")).reversed();
        // 推荐：按点赞数，其次按时间；其余按时间倒序
        rows.sort("recommend".equalsIgnoreCase(filter) || filter.isEmpty()
                ? Comparator.comparing((JSONObject t) -> -arr(t, "likers").length()).thenComparing(newest) : newest);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : rows) out.add(tweetRow(t, r));
        return page(out, r.i("s", 0), r.i("l", 20));
    }

    static JSONObject tweetItem(Req r) {
        JSONObject t = byId("tweets", r.s("item_id"));
        if (t == null) return fail("error_404", "该技能贴不存在");
        put(t, "view_count", t.optInt("view_count") + 1);
        JSONObject info = tweetRow(t, r);
        long adder = t.optLong("adder_id");
        for (String k : new String[]{"applier_type", "join_type", "item_type", "trade_type", "price", "inventory", "begins_date", "begins_time",
                "ends_date", "ends_time", "province", "address", "neighborhoods", "lat", "lon", "country_id", "prov_id",
                "city_id", "county_id", "address1", "neighborhood_ids"}) {
            put(info, k, t.optString(k));
        }
        JSONArray cats = new JSONArray();
        StringBuilder ids = new StringBuilder(), names = new StringBuilder();
        for (int i = 0; i < arr(t, "cat_ids").length(); i++) {
            JSONObject c = byId("cats", arr(t, "cat_ids").optString(i));
            if (c == null) continue;
            cats.put(o("name", c.optString("name")));
            ids.append(ids.length() == 0 ? "" : ",").append(c.optLong("id"));
            names.append(names.length() == 0 ? "" : ",").append(c.optString("name"));
        }
        List<JSONObject> cs = comments(t.optLong("id"));
        JSONArray first = new JSONArray();
        for (int i = 0; i < cs.size() && i < 15; i++) first.put(commentRow(cs.get(i)));
        put(info, "adder_city", city(adder), "outbound_skills", skills(arr(t, "outbound_skills")),
                "inbound_skills", skills(arr(t, "inbound_skills")), "view_count", t.optInt("view_count"),
                "match_count", matches(t.optLong("id"), 0).size(), "video_url", url(t.optString("video")),
                "cat_arr", cats, "cat_ids", ids.toString(), "cat", names.toString(), "on_shelf", t.optInt("on_shelf", 1),
                "comments", first, "replies_count", cs.size(), "photos", photos(t.optJSONArray("photos"), true));
        return put(ok(), "item_info", info);
    }

    static JSONArray skills(JSONArray names) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length(); i++) out.put(o("name", names.optString(i), "title", names.optString(i)));
        return out;
    }

    static List<JSONObject> comments(long tweetId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : all("comments")) if (c.optLong("item_id") == tweetId) out.add(c);
        out.sort(Comparator.comparing((JSONObject c) -> c.optString("add_time")).thenComparing(c -> c.optLong("id")).reversed());
        return out;
    }

    static JSONObject commentRow(JSONObject c) {
        long adder = c.optLong("adder_id");
        return o("id", c.optLong("id"), "detail", c.optString("detail"), "adder_id", adder,
                "adder_name", nick(adder), "adder_avatar", avatar(adder), "add_time", c.optString("add_time"));
    }

    static JSONObject tweetReplies(Req r) {
        JSONObject t = byId("tweets", r.s("item_id"));
        if (t == null) return fail("error_404", "该技能贴不存在");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : comments(t.optLong("id"))) rows.add(commentRow(c));
        return put(ok(), "rl", slice(rows, r.i("s", 0), r.i("l", 15)));
    }

    static JSONObject addReply(Req r) {
        JSONObject t = byId("tweets", r.s("item_id"));
        String detail = r.s("detail").trim();
        if (t == null) return fail("error_404", "该技能贴不存在");
        if (detail.length() < 2) return fail("error_404", "评论内容最少2个字符");
        JSONObject c = o("id", nextId++, "item_id", t.optLong("id"), "adder_id", r.uid, "detail", detail, "add_time", now());
        arr("comments").put(c);
        return put(ok(), "rl", new JSONArray().put(commentRow(c)));
    }

    static JSONObject removeReply(Req r) {
        JSONObject c = byId("comments", r.s("rid"));
        if (c == null) return fail("error_404", "评论不存在");
        JSONObject t = byId("tweets", c.optString("item_id"));
        if (c.optLong("adder_id") != r.uid && (t == null || t.optLong("adder_id") != r.uid)) {
            return fail("error_500", "只能删除自己的评论");
        }
        remove(arr("comments"), c);
        return ok();
    }

    static JSONObject addFlag(Req r) {
        if (byId("tweets", r.s("item_id")) == null) return fail("submit", "举报对象不存在");
        if (r.s("detail").trim().isEmpty()) return fail("submit", "请选择举报原因");
        arr("flags").put(o("id", nextId++, "user_id", r.uid, "item_id", r.s("item_id"), "type", r.s("type"),
                "detail", r.s("detail").trim(), "add_time", now()));
        return ok();
    }

    static List<JSONObject> matches(long tweetId, long userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : all("matches")) {
            if (m.optLong("tweet_id") == tweetId && (userId == 0 || m.optLong("user_id") == userId)) out.add(m);
        }
        return out;
    }

    static JSONObject apply(Req r) {
        JSONObject t = byId("tweets", r.s("tweet_id"));
        if (t == null) return fail("error_500", "该技能贴不存在");
        long tid = t.optLong("id");
        if (t.optLong("adder_id") == r.uid) return fail("error_500", "不能申请自己的技能贴");
        List<JSONObject> mine = matches(tid, r.uid);
        if (!mine.isEmpty()) {
            // 已申请过：报告原有的申请
            return put(ok(), "order_id", mine.get(0).optLong("id"), "match_count", matches(tid, 0).size());
        }
        if (r.s("apply_items").trim().isEmpty() || r.s("post_items").trim().isEmpty()) {
            return fail("error_500", "请选择交换的技能");
        }
        JSONObject m = o("id", nextId++, "tweet_id", tid, "user_id", r.uid, "add_time", now());
        for (String k : new String[]{"apply_items", "post_items", "quantity", "price_plus", "note", "item_type"}) put(m, k, r.s(k));
        arr("matches").put(m);
        return put(ok(), "order_id", m.optLong("id"), "match_count", matches(tid, 0).size());
    }

    static JSONObject updateTradeInfo(Req r) {
        JSONObject t = byId("tweets", r.s("item_id"));
        if (t == null) return fail("error_404", "该技能贴不存在");
        if (t.optLong("adder_id") != r.uid) return fail("error_500", "只能修改自己的技能贴");
        if (r.i("inventory", 0) <= 0) return fail("error_404", "数量需为正整数");
        if (r.s("item_type").isEmpty()) return fail("error_404", "请选择类型");
        for (String k : new String[]{"item_type", "applier_type", "join_type", "begins_date", "begins_time", "ends_date", "ends_time"}) {
            put(t, k, r.s(k));
        }
        put(t, "inventory", String.valueOf(r.i("inventory", 0)));
        return ok();
    }

    static JSONObject removeItemPhoto(Req r) {
        JSONObject t = byId("tweets", r.s("item_id"));
        if (t == null) return fail("error_404", "该技能贴不存在");
        if (t.optLong("adder_id") != r.uid) return fail("error_500", "只能修改自己的技能贴");
        JSONObject ph = find(arr(t, "photos"), r.s("photo_id"));
        if (ph == null) return fail("error_404", "照片不存在");
        remove(arr(t, "photos"), ph);
        return ok();
    }

    // ---------------------------------------------------------------- 用户
    static JSONObject myProfile(Req r) {
        JSONObject info = o("name", r.me.optString("nick"),
                "outbound_skills", arr(r.me, "outbound_skills"), "inbound_skills", arr(r.me, "inbound_skills"));
        if (r.s("l").isEmpty()) return put(ok(), "user_info", info);
        // 分页参数：附带我发布的技能贴
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : all("tweets")) if (t.optLong("adder_id") == r.uid) rows.add(o("id", t.optLong("id")));
        return put(page(rows, r.i("s", 0), r.i("l", 20)), "user_info", info);
    }

    static JSONObject userItem(Req r) {
        JSONObject u = byId("users", r.s("user_id"));
        if (u == null) return fail("error_404", "用户不存在");
        long id = u.optLong("id");
        int products = 0, tweets = 0, sold = 0;
        for (JSONObject p : all("products")) if (p.optLong("adder_id") == id) products++;
        for (JSONObject t : all("tweets")) if (t.optLong("adder_id") == id) tweets++;
        for (JSONObject o : all("orders")) if (o.optLong("seller_id") == id && "done".equals(o.optString("status"))) sold++;
        JSONArray proofs = new JSONArray();
        for (JSONObject p : all("proofs")) {
            if (p.optLong("user_id") != id) continue;
            proofs.put(o("id", p.optLong("id"), "title", p.optString("title"), "summary", p.optString("summary"),
                    "code", p.optString("code"), "videos", photos(p.optJSONArray("videos"), false),
                    "photo_records", photos(p.optJSONArray("photo_records"), false), "like_count", arr(p, "likers").length(),
                    "liked", has(p, "likers", r.uid) ? 1 : 0, "fav_count", arr(p, "favers").length(), "adder_id", id));
        }
        return put(ok(), "user_info", o("name", u.optString("nick"), "points", u.optInt("points"),
                "level", u.optString("level"), "avatar_raw", url(u.optString("avatar")), "location", u.optString("city"),
                "story", u.optString("story"), "sold_count", sold, "follower_count", followers(id),
                "follow_count", arr(u, "follows").length(), "product_count", products, "proofs", proofs,
                "proof_count", proofs.length(), "tweet_count", tweets, "followed", follows(r.me, id) ? 1 : 0,
                "is_member", u.optInt("is_member"), "blocker_count", blockersOf(id).length(),
                "blocked", r.me != null && has(r.me, "blocks", id) ? 1 : 0));
    }

    static JSONObject follow(Req r) {
        JSONObject u = byId("users", r.s("user_id"));
        if (u == null) return fail("error_404", "用户不存在");
        if (u.optLong("id") == r.uid) return fail("error_500", "不能关注自己");
        boolean on = flip(r.me, "follows", u.optLong("id"));
        return put(ok(), "followed", on ? 1 : 0, "user_id", u.optLong("id"), "follower_count", followers(u.optLong("id")));
    }

    static JSONObject blockUnblock(Req r) {
        JSONObject u = byId("users", r.s("user_id"));
        if (u == null) return fail("error_404", "用户不存在");
        if (u.optLong("id") == r.uid) return fail("error_500", "不能屏蔽自己");
        if (r.me.optInt("is_member") != 1) return fail("error_500", "屏蔽功能仅限会员使用");
        boolean on = flip(r.me, "blocks", u.optLong("id"));
        return put(ok(), "blocked", on ? 1 : 0, "blocker_count", blockersOf(u.optLong("id")).length(),
                "black_list", join(arr(r.me, "blocks")));
    }

    static JSONObject myNotices(Req r) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : all("notices")) if (n.optLong("user_id") == r.uid) mine.add(n);
        mine.sort(Comparator.comparing((JSONObject n) -> n.optString("add_time")).thenComparing(n -> n.optLong("id")).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject n : mine) {
            rows.add(o("id", n.optLong("id"), "detail", n.optString("detail"), "add_time", n.optString("add_time"),
                    "entry_type", n.optString("entry_type"), "entry_id", n.optString("entry_id")));
        }
        JSONObject res = page(rows, r.i("s", 0), r.i("l", 10));
        // 列出的通知记为已读
        JSONArray rl = res.optJSONArray("rl");
        for (int i = 0; i < rl.length(); i++) put(byId("notices", rl.optJSONObject(i).optString("id")), "read", 1);
        return res;
    }

    // ---------------------------------------------------------------- 广告、支付、分享
    static JSONObject postAd(Req r) {
        for (String k : new String[]{"title", "phone", "em", "d"}) {
            if (r.s(k).trim().isEmpty()) return fail("submit", "请填写完整的广告信息");
        }
        arr("ads").put(o("id", nextId++, "user_id", r.uid, "title", r.s("title"), "phone", r.s("phone"), "em", r.s("em"),
                "d", r.s("d"), "s", r.s("s"), "add_time", now()));
        return ok();
    }

    /**
     * Nothing in this class ever moves a payment past WAIT_BUYER_PAY or fills its cash, so
     * paySynNotice answers "" for every payment made here. The order string built below also has
     * no sign or sign_type field, unlike the signed order that CheckoutAlipaySignWS asks for.
     */
    static JSONObject paySign(Req r) {
        String price = db.optJSONObject("config").optJSONObject("ad_slots").optString(r.s("pc"));
        if (price.isEmpty()) return fail("error_404", "广告位不存在");
        long id = nextId++;
        arr("payments").put(o("id", id, "user_id", r.uid, "subject", r.s("subject"), "pc", r.s("pc"), "total", price,
                "status", "WAIT_BUYER_PAY", "cash", ""));
        String info = "partner=\"2088000000000000\"&seller_id=\"pay@skill.example\"&out_trade_no=\"" + id
                + "\"&subject=\"" + r.s("subject") + "\"&body=\"" + r.s("pc") + "\"&total_fee=\"" + price
                + "\"&notify_url=\"" + site + "pay/ali/notify\"&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\"&_input_charset=\"utf-8\"";
        return put(ok(), "order_info", info, "payment_id", id);
    }

    static JSONObject paySynNotice(Req r) {
        JSONObject pay = byId("payments", r.s("payment_id"));
        if (pay == null) return fail("error_404", "支付记录不存在");
        String settled = pay.optString("cash").isEmpty() ? ""
                : pay.optLong("id") + SP + pay.optString("total") + SP + pay.optString("status") + SP + pay.optString("cash");
        return put(ok(), "payment", settled);
    }

    /**
     * This stub sends no mail. It only adds the message to the in-memory outbox table and prints
     * it to standard output, with the product link built on the local site root.
     */
    static JSONObject shareByEmail(Req r) {
        if (r.s("email_tos").trim().isEmpty()) return fail("error_404", "请填写收件人");
        if (r.s("title").trim().isEmpty()) return fail("error_404", "请填写标题");
        JSONObject mail = o("id", nextId++, "user_id", r.uid, "product_id", r.s("product_id"), "to", r.s("email_tos"),
                "cc", r.s("ccs"), "title", r.s("title"), "detail", r.s("detail"), "app", r.s("app"),
                "link", site + "digitchanws/ws/h5/_product?pro_id=" + r.s("product_id"), "add_time", now());
        arr("outbox").put(mail);
        System.out.println("outbox: " + mail);
        return ok();
    }

    // ---------------------------------------------------------------- 订单与工单
    static JSONObject orders(Req r, String side) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : all("orders")) {
            boolean mine = side == null ? o.optLong("buyer_id") == r.uid || o.optLong("seller_id") == r.uid : o.optLong(side) == r.uid;
            if (!mine) continue;
            if (!r.s("ot").isEmpty() && !r.s("ot").equalsIgnoreCase(o.optString("ot"))) continue;
            if (!r.s("order_type").isEmpty() && !r.s("order_type").equalsIgnoreCase(o.optString("order_type"))) continue;
            found.add(o);
        }
        found.sort(Comparator.comparing((JSONObject o) -> o.optString("add_time")).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : found) rows.add(o("id", o.optLong("id"), "order_status", o.optString("status")));
        return page(rows, r.i("s", 0), r.i("l", 10));
    }

    static JSONObject myOrder(Req r) {
        JSONObject o = byId("orders", r.s("order_id"));
        return o != null && (o.optLong("buyer_id") == r.uid || o.optLong("seller_id") == r.uid) ? o : null;
    }

    static JSONObject orderItem(Req r, boolean withOrder) {
        JSONObject o = myOrder(r);
        if (o == null) return fail("error_404", "订单不存在");
        List<JSONObject> rows = new ArrayList<>();
        double total = 0;
        JSONArray items = arr(o, "items");
        for (int i = 0; i < items.length(); i++) {
            rows.add(o("id", items.optJSONObject(i).optLong("id")));
            total += num(items.optJSONObject(i).optString("price")) * items.optJSONObject(i).optInt("quantity");
        }
        JSONObject res = page(rows, r.i("s", 0), r.i("l", 10));
        return withOrder ? put(res, "order", o("order_status", o.optString("status"), "delivery_no", o.optString("delivery_no"),
                "seller_name", nick(o.optLong("seller_id")), "total", money(total))) : res;
    }

    static JSONObject cancelOrder(Req r) {
        JSONObject o = myOrder(r);
        if (o == null) return fail("error_404", "订单不存在");
        if (o.optLong("buyer_id") != r.uid) return fail("error_500", "只有买家可以取消订单");
        if (!"new".equals(o.optString("status")) && !"paid".equals(o.optString("status"))) {
            return fail("error_500", "订单当前状态不能取消");
        }
        put(o, "status", "cancelled");
        return put(ok(), "order_status", "cancelled");
    }

    static JSONObject updateOrder(Req r) {
        JSONObject o = myOrder(r);
        if (o == null) return fail("error_404", "订单不存在");
        if (o.optLong("seller_id") != r.uid) return fail("error_500", "只有卖家可以更新订单状态");
        if (!"|new|paid|shipped|done|cancelled|".contains("|" + r.s("order_status") + "|")) return fail("error_404", "订单状态无效");
        put(o, "status", r.s("order_status"));
        return put(ok(), "order_status", o.optString("status"));
    }

    static JSONObject updateDeliveryNo(Req r) {
        JSONObject o = myOrder(r);
        if (o == null) return fail("error_404", "订单不存在");
        if (o.optLong("seller_id") != r.uid) return fail("error_500", "只有卖家可以填写物流单号");
        if (r.s("delivery_no").trim().isEmpty()) return fail("error_404", "请填写物流单号");
        put(o, "delivery_no", r.s("delivery_no").trim());
        return put(ok(), "delivery_no", o.optString("delivery_no"));
    }

    static JSONObject followingBizs(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray f = arr(r.me, "follows");
        for (int i = 0; i < f.length(); i++) {
            JSONObject u = byId("users", f.optString(i));
            if (u == null) continue;
            int products = 0;
            for (JSONObject p : all("products")) if (p.optLong("adder_id") == u.optLong("id")) products++;
            rows.add(o("id", u.optLong("id"), "name", u.optString("nick"), "product_count", products));
        }
        return page(rows, r.i("s", 0), r.i("l", 10));
    }

    static JSONObject workSheets(Req r) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject w : all("sheets")) {
            if (w.optLong("user_id") != r.uid) continue;
            if (!r.s("item_type").isEmpty() && !r.s("item_type").equals(w.optString("item_type"))) continue;
            if (!r.s("item_subtype").isEmpty() && !r.s("item_subtype").equals(w.optString("item_subtype"))) continue;
            found.add(w);
        }
        found.sort(Comparator.comparing((JSONObject w) -> w.optString("add_time")).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject w : found) rows.add(o("id", w.optLong("id")));
        return page(rows, r.i("s", 0), r.i("l", 10));
    }

    // ---------------------------------------------------------------- 通用工具
    static JSONObject toggle(Req r, String table, String list, String flag, String count) {
        JSONObject it = byId(table, r.s("item_id"));
        if (it == null) return fail("error_404", "内容不存在");
        boolean on = flip(it, list, r.uid);
        // 只回客户端读的键（键为 null 的不回；产品收藏的回复无人读）
        return put(ok(), count == null ? null : "item_id", it.optLong("id"), flag, on ? 1 : 0, count, arr(it, list).length());
    }

    /** 在 id 列表中加入或移除 v，返回之后是否包含 */
    static boolean flip(JSONObject o, String key, long v) {
        JSONArray a = arr(o, key);
        for (int i = 0; i < a.length(); i++) {
            if (a.optLong(i) == v) {
                a.remove(i);
                return false;
            }
        }
        a.put(v);
        return true;
    }

    static boolean has(JSONObject o, String key, long v) {
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optLong(i) == v) return true;
        return false;
    }

    static boolean follows(JSONObject me, long id) {
        return me != null && has(me, "follows", id);
    }

    static int followers(long id) {
        int n = 0;
        for (JSONObject u : all("users")) if (has(u, "follows", id)) n++;
        return n;
    }

    static JSONArray blockersOf(long id) {
        JSONArray out = new JSONArray();
        for (JSONObject u : all("users")) if (has(u, "blocks", id)) out.put(u.optLong("id"));
        return out;
    }

    static String nick(long id) {
        JSONObject u = byId("users", "" + id);
        return u == null ? "" : u.optString("nick");
    }

    static String avatar(long id) {
        JSONObject u = byId("users", "" + id);
        return u == null ? "" : url(u.optString("avatar"));
    }

    static String city(long id) {
        JSONObject u = byId("users", "" + id);
        return u == null ? "" : u.optString("city");
    }

    static String url(String file) {
        return file == null || file.isEmpty() ? "" : site + "uploads/" + file;
    }

    /** [{id,file}] 变为 [{url}]，withId 时为 [{id,url}] */
    static JSONArray photos(JSONArray files, boolean withId) {
        JSONArray out = new JSONArray();
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            out.put(o(withId ? "id" : null, f.optLong("id"), "url", url(f.optString("file"))));
        }
        return out;
    }

    static JSONObject page(List<JSONObject> rows, int s, int l) {
        return put(ok(), "rc", rows.size(), "rl", slice(rows, s, l));
    }

    static JSONArray slice(List<JSONObject> rows, int s, int l) {
        JSONArray rl = new JSONArray();
        for (int i = Math.max(s, 0); i < rows.size() && i < Math.max(s, 0) + Math.max(l, 0); i++) rl.put(rows.get(i));
        return rl;
    }

    static String join(JSONArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; a != null && i < a.length(); i++) b.append(i == 0 ? "" : ",").append(a.optString(i));
        return b.toString();
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    static JSONArray arr(String table) {
        return arr(db, table);
    }

    static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(o, key, a);
        }
        return a;
    }

    static List<JSONObject> all(String table) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = arr(table);
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONObject byId(String table, String id) {
        return find(arr(table), id);
    }

    static JSONObject find(JSONArray a, String id) {
        if (id == null || id.trim().isEmpty()) return null;
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optString("id").equals(id.trim())) return a.optJSONObject(i);
        }
        return null;
    }

    static void remove(JSONArray a, JSONObject item) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i) == item) {
                a.remove(i);
                return;
            }
        }
    }

    static long maxId(Object v) {
        long max = 0;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                max = Math.max(max, "id".equals(k) ? o.optLong(k) : maxId(o.opt(k)));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) max = Math.max(max, maxId(((JSONArray) v).opt(i)));
        }
        return max;
    }

    static JSONObject ok() {
        return o("status", 1);
    }

    static JSONObject fail(String key, String text) {
        return o("status", 0, key, text);
    }

    static JSONObject o(Object... kv) {
        return put(new JSONObject(), kv);
    }

    /** 成对写入；键为 null 的一对跳过，值 null 一律写成 ""，不发送 JSON null */
    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i] != null) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}

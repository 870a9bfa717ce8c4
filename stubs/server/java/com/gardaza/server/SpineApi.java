package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.unknownUser;

/** The start: initial (start screen and Google sign-in) and the wallet. */
final class SpineApi {

    static void register(StubServer s) {
        s.on("initial", SpineApi::initial);
        s.on("wallet", SpineApi::wallet);
    }

    /**
     * From the start screen (email, version_code, gcm_id) a known user gets in; from Google
     * sign-in (also google_account_id, username, referral_code, logo, ...) a new one is made.
     */
    private static JsonObject initial(Req r) {
        Store st = r.store;
        if (r.num("version_code") < st.settingInt("min_version_code")) {
            JsonObject o = fail(st.setting("update_message"));
            o.addProperty("status", "update");
            o.addProperty("package_name", st.setting("package_name"));
            return o;
        }
        String email = r.p("email").trim();
        if (email.isEmpty()) {
            return fail("Please sign in with an e-mail address.");
        }
        User u = st.byEmail(email);
        String message = null;
        if (u == null) {
            if (!r.has("google_account_id")) {
                return fail("No account for " + email + ". Please sign in with Google.");
            }
            String code = r.p("referral_code").trim();
            User referrer = st.byMobile(code.isEmpty() ? st.setting("default_referral_code") : code);
            if (referrer == null) {
                return fail("The referral code " + code + " is not known. Please check it.");
            }
            u = st.create(r.p("username").trim(), email, "", "", referrer);
            u.logo = st.saveUpload(r.p("logo"));
            message = "Welcome! " + st.settingInt("welcome_credit") + " " + st.setting("incomeType") + " added to your wallet.";
        }
        if (r.has("google_account_id")) {
            u.google_account_id = r.p("google_account_id");
            u.imei_no = r.p("imei_no");
        }
        if (r.has("gcm_id")) {
            u.gcm_id = r.p("gcm_id");
        }
        return loginReply(r, u, message);
    }

    /**
     * The reply to a successful initial, login or otp_verified: user_status, the user as
     * "content", the settings, the balance and the menu.
     */
    static JsonObject loginReply(Req r, User u, String message) {
        Store st = r.store;
        JsonObject o = ok(u.blocked ? st.setting("blocked_message") : message);
        o.addProperty("user_status", u.blocked ? "blocked" : "active");
        JsonObject user = new JsonObject();
        user.addProperty("user_id", u.id);
        user.addProperty("username", u.username);
        user.addProperty("email", u.email);
        user.addProperty("mobile_no", u.mobile_no);
        user.addProperty("logo", r.url(u.logo));
        user.addProperty("zip_code", u.zip_code);
        user.addProperty("city", u.city);
        user.addProperty("state", u.state);
        user.addProperty("address", u.address);
        user.addProperty("profile_status", u.profile_status);
        user.addProperty("kyc_status", u.kyc_status);
        user.addProperty("review_status", u.review_status);
        user.addProperty("screenshot_status", u.screenshot_status);
        o.add("content", user);
        o.addProperty("balance", String.valueOf(st.balance(u)));
        for (String key : new String[]{"incomeType", "bannerIds", "fullScreenIds", "videoIds", "customAdsStatus",
                "AdsLink", "isAdsClickable", "isDialogCancelable", "mainMessage"}) {
            o.add(key, st.settings().get(key).deepCopy());
        }
        o.addProperty("AdsPath", r.url(st.setting("AdsPath")));
        JsonArray menu = new JsonArray();
        for (JsonElement item : st.list("menu")) {
            menu.add(item.deepCopy());
        }
        o.add("menu", menu);
        return o;
    }

    /** The wallet's amounts, all from the ledger; total_credit is the balance. */
    private static JsonObject wallet(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        int done = 0, pending = 0;
        for (Store.Entry e : u.ledger) {
            if (e.kind.equals("withdrawal") && Store.holds(e)) {
                String status = e.status.toLowerCase();
                if (status.contains("success") || status.contains("approved")) {
                    done += e.points;
                } else {
                    pending += e.points;
                }
            }
        }
        JsonObject o = ok(null);
        o.addProperty("total_credit", String.valueOf(st.balance(u)));
        o.addProperty("welcome_coin", String.valueOf(st.sum(u, "welcome")));
        o.addProperty("my_credit", String.valueOf(st.sum(u, "self", "impression", "click", "video")));
        o.addProperty("referral_credit", String.valueOf(st.sum(u, "referral")));
        o.addProperty("friend_credit", String.valueOf(st.sum(u, "team")));
        o.addProperty("install_credit", String.valueOf(st.sum(u, "install")));
        o.addProperty("total_withdrawal", String.valueOf(done));
        o.addProperty("pending_withdrawal", String.valueOf(pending));
        return o;
    }
}

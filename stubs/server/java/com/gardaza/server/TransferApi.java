package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.Entry;
import com.gardaza.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.unknownUser;

/**
 * Withdrawals: international and domestic transfer options, Paytm; their charges, requests
 * (checked against balance and limits, then deducted as pending) and histories.
 */
final class TransferApi {

    static void register(StubServer s) {
        s.on("exchanges", r -> options(r, "exchanges"));
        s.on("domestic_exchanges", r -> options(r, "domestic_exchanges"));
        s.on("getCharges", r -> charges(r, option(r, "exchanges") != null ? option(r, "exchanges") : option(r, "domestic_exchanges")));
        s.on("getPaytmCharges", r -> charges(r, r.store.section("paytm")));
        s.on("transfer_request", r -> request(r, "international", option(r, "exchanges")));
        s.on("domestic_transfer_request", r -> request(r, "domestic", option(r, "domestic_exchanges")));
        s.on("paytm_request", r -> request(r, "paytm", r.store.section("paytm")));
        s.on("transfer_history", r -> history(r, "international"));
        s.on("domestic_transfer_history", r -> history(r, "domestic"));
        s.on("paytm_history", r -> history(r, "paytm"));
        s.on("paytm_notification", r -> {
            JsonObject o = ok(null);
            o.add("content", r.store.list("paytm_terms").deepCopy());
            if (r.user() != null) {
                o.addProperty("balance", String.valueOf(r.store.balance(r.user())));
            }
            return o;
        });
    }

    /** The option of the list named by the request's "name", or null. */
    private static JsonObject option(Req r, String list) {
        for (JsonElement e : r.store.list(list)) {
            if (e.getAsJsonObject().get("name").getAsString().equals(r.p("name"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject options(Req r, String list) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonObject o = ok(null);
        o.add("content", r.urls(r.store.list(list), "app_icon"));
        o.addProperty("balance", String.valueOf(r.store.balance(u)));
        return o;
    }

    /** The option's rate, charges and limits, the user's coins and statuses, the form's switches. */
    private static JsonObject charges(Req r, JsonObject option) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        if (option == null) {
            return fail("There is no transfer option " + r.p("name") + ".");
        }
        Store st = r.store;
        JsonObject o = ok(null);
        o.addProperty("balance", String.valueOf(st.balance(u)));
        for (String key : new String[]{"isSelfReferral", "isWhatsApp", "isBarcode", "isGmail", "paytmNumber", "paytmMessage",
                "minimum_point_self", "maximum_point_self", "minimum_point_referral", "maximum_point_referral"}) {
            o.addProperty(key, st.setting(key));
        }
        for (String key : new String[]{"name", "rate", "point", "charge", "charge_type", "currency", "min_point", "max_point"}) {
            o.addProperty(key, option.get(key).getAsString());
        }
        o.addProperty("self_coin", String.valueOf(st.selfCoin(u)));
        o.addProperty("referral_coin", String.valueOf(st.referralCoin(u)));
        o.addProperty("barcode_status", u.barcode_status ? "1" : "0");
        o.addProperty("mobile_status", u.mobile_status ? "1" : "0");
        return o;
    }

    /**
     * A withdrawal of "point" Points to account_id: checked against the option's limits, the
     * balance and (when the self / referral split is on) the coin of "type", then deducted as a
     * pending request. Amounts are worked out here from the option's rate and charge.
     */
    private static JsonObject request(Req r, String channel, JsonObject option) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        int points = r.num("point");
        String type = r.p("type").equals("referral") ? "referral" : "self";
        boolean split = st.setting("isSelfReferral").equals("1");
        if (u.blocked) {
            return fail(st.setting("blocked_message"));
        }
        if (option == null) {
            return fail("There is no transfer option " + r.p("name") + ".");
        }
        if (r.p("account_id").trim().isEmpty()) {
            return fail("Please enter the account to transfer to.");
        }
        if (points <= 0) {
            return fail("Please enter the " + st.setting("incomeType") + " to transfer.");
        }
        String limits = split ? "_point_" + type : null;
        int min = option.get("min_point").getAsInt(), max = option.get("max_point").getAsInt();
        if (split) {
            min = Math.max(min, st.settingInt("minimum" + limits));
            max = Math.min(max, st.settingInt("maximum" + limits));
        }
        if (points < min) {
            return fail("Minimum transfer is " + min + " " + st.setting("incomeType") + ".");
        }
        if (points > max) {
            return fail("Maximum transfer is " + max + " " + st.setting("incomeType") + ".");
        }
        if (points > st.balance(u)) {
            return fail("You don't have enough " + st.setting("incomeType") + " in your wallet (" + st.balance(u) + ").");
        }
        if (split && points > (type.equals("self") ? st.selfCoin(u) : st.referralCoin(u))) {
            return fail("You don't have enough " + type + " " + st.setting("incomeType") + ".");
        }
        double value = points * option.get("rate").getAsDouble() / option.get("point").getAsDouble();
        double charge = option.get("charge").getAsDouble();
        double chargeAmount = option.get("charge_type").getAsString().contains("percentage") ? value * charge / 100 : charge;
        if (value - chargeAmount <= 0) {
            return fail("The amount does not cover the transfer charges.");
        }
        Entry e = new Entry();
        e.kind = "withdrawal";
        e.points = points;
        e.date = Store.now();
        e.channel = channel;
        e.status = "Pending";
        e.name = option.get("name").getAsString();
        e.account_id = r.p("account_id").trim();
        e.email = r.p("email");
        e.type = type;
        e.currency = option.get("currency").getAsString();
        e.transaction_id = "TXN" + st.next("transaction", 1001);
        e.amount = money(value);
        e.charge = option.get("charge").getAsString();
        e.charge_type = option.get("charge_type").getAsString();
        e.charge_amount = money(chargeAmount);
        e.final_amount = money(value - chargeAmount);
        e.active_percentage = type.equals("referral") ? String.format(Locale.US, "%.0f", st.activePercentage(u)) : "100";
        u.ledger.add(e);
        JsonObject o = ok("Your request to transfer " + points + " " + st.setting("incomeType") + " to " + e.name
                + " is sent. Transaction ID " + e.transaction_id + ".");
        o.addProperty("balance", String.valueOf(st.balance(u)));
        return o;
    }

    /** The user's requests of the channel, newest first (international / domestic: of the option "name" if given). */
    private static JsonObject history(Req r, String channel) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonArray content = new JsonArray();
        for (int i = u.ledger.size() - 1; i >= 0; i--) {
            Entry e = u.ledger.get(i);
            if (!channel.equals(e.channel) || (!channel.equals("paytm") && !r.p("name").isEmpty() && !r.p("name").equals(e.name))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("transaction_id", e.transaction_id);
            item.addProperty("name", e.name);
            item.addProperty("type", e.type);
            item.addProperty("point", String.valueOf(e.points));
            item.addProperty("amount", e.amount);
            item.addProperty("account_id", e.account_id);
            item.addProperty("request_date", e.date);
            item.addProperty("status", e.status);
            item.addProperty("charge", e.charge);
            item.addProperty("charge_type", e.charge_type);
            item.addProperty("charge_amount", e.charge_amount);
            item.addProperty("final_amount", e.final_amount);
            item.addProperty("active_percentage", e.active_percentage);
            item.addProperty("reason", e.reason);
            content.add(item);
        }
        JsonObject o = ok(null);
        o.addProperty("isWhatsApp", r.store.setting("isWhatsApp"));
        o.add("content", content);
        o.addProperty("balance", String.valueOf(r.store.balance(u)));
        return o;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}

package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.unknownUser;

/** Earn more: app offers credited once on install, and the four review screenshots. */
final class EarnApi {

    static void register(StubServer s) {
        s.on("application", EarnApi::application);
        s.on("install_app", EarnApi::installApp);
        s.on("get_review_images", EarnApi::reviewImages);
        s.on("save_review", EarnApi::saveReview);
    }

    /**
     * The offers the user has not been credited for yet; each logo is a file name the app finds
     * under its image path (files/application/logo/&lt;id&gt;/&lt;logo&gt;).
     */
    private static JsonObject application(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonArray offers = new JsonArray();
        for (JsonElement offer : r.store.list("offers")) {
            if (!u.installed.contains(offer.getAsJsonObject().get("id").getAsString())) {
                offers.add(offer);
            }
        }
        JsonObject o = ok(offers.size() == 0 ? "You have tried every app. New ones come soon."
                : "Install an app and open it to earn its " + r.store.setting("incomeType") + ".");
        o.add("content", offers);
        o.addProperty("balance", String.valueOf(r.store.balance(u)));
        return o;
    }

    /** The offer app_id installed as package_name: its amount, once per user and offer. */
    private static JsonObject installApp(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonObject offer = null;
        for (JsonElement e : r.store.list("offers")) {
            String link = e.getAsJsonObject().get("link").getAsString();
            if (e.getAsJsonObject().get("id").getAsString().equals(r.p("app_id"))
                    && link.substring(link.indexOf('=') + 1).equals(r.p("package_name"))) {
                offer = e.getAsJsonObject();
            }
        }
        JsonObject o;
        if (u.blocked) {
            o = fail(r.store.setting("blocked_message"));
        } else if (offer == null) {
            o = fail("The installed app " + r.p("package_name") + " is not one of the offers.");
        } else if (!u.installed.add(offer.get("id").getAsString())) {
            o = fail("You have already been credited for " + offer.get("name").getAsString() + ".");
        } else {
            int amount = offer.get("amount").getAsInt();
            r.store.credit(u, "install", amount);
            o = ok("Your account is credited with " + amount + " " + r.store.setting("incomeType") + ".");
        }
        o.addProperty("balance", String.valueOf(r.store.balance(u)));
        return o;
    }

    /** The stored screenshots (photo_1..photo_4) and the app to review. */
    private static JsonObject reviewImages(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonObject o = ok(null);
        for (int i = 0; i < u.review_images.size(); i++) {
            o.addProperty("photo_" + (i + 1), r.url(u.review_images.get(i)));
        }
        addReviewApp(r, o);
        return o;
    }

    private static JsonObject saveReview(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        List<String> photos = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            if (r.p("photo_" + i).trim().isEmpty()) {
                return fail("Please select all four screenshots.");
            }
            photos.add(r.p("photo_" + i));
        }
        u.review_images.clear();
        for (String photo : photos) {
            u.review_images.add(r.store.saveUpload(photo));
        }
        u.screenshot_status = true;
        return ok("Your screenshots have been saved.");
    }

    /** app_review_name, _message, _logo (made absolute) and _link from the data file. */
    static void addReviewApp(Req r, JsonObject o) {
        JsonObject app = r.store.section("review_app");
        for (String key : app.keySet()) {
            o.addProperty(key, key.endsWith("_logo") ? r.url(app.get(key).getAsString()) : app.get(key).getAsString());
        }
    }
}

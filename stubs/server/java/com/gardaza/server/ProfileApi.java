package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.User;
import com.google.gson.JsonObject;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.unknownUser;

/** Profile, mobile verification, KYC documents, barcode and the review screenshot. */
final class ProfileApi {

    static void register(StubServer s) {
        s.on("get_profile", ProfileApi::getProfile);
        s.on("update_profile", ProfileApi::updateProfile);
        s.on("mobile_verify", ProfileApi::mobileVerify);
        s.on("get_review", ProfileApi::getReview);
        s.on("update_review", ProfileApi::updateReview);
    }

    private static JsonObject getProfile(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonObject o = ok(u.profile_status ? "KYC Already Updated" : "Your profile is loaded.");
        o.addProperty("profile_status", u.profile_status ? "1" : "0");
        o.addProperty("isKYCVisible", r.store.setting("isKYCVisible"));
        JsonObject content = new JsonObject();
        content.addProperty("name", u.username);
        content.addProperty("mobile_no", u.mobile_no);
        content.addProperty("email", u.email);
        content.addProperty("zipcode", u.zip_code);
        content.addProperty("city", u.city);
        content.addProperty("state", u.state);
        content.addProperty("address", u.address);
        content.addProperty("mobile_status", u.mobile_status ? "1" : "0");
        o.add("content", content);
        for (String[] image : new String[][]{{"kyc_1", u.kyc_1}, {"kyc_2", u.kyc_2}, {"logo", u.logo}}) {
            if (!image[1].isEmpty()) {
                o.addProperty(image[0], r.url(image[1]));
            }
        }
        o.addProperty("balance", String.valueOf(r.store.balance(u)));
        return o;
    }

    /** Stores the fields sent: the profile form, a mobile number alone (verified by its OTP), KYC documents or a barcode. */
    private static JsonObject updateProfile(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        String mobile = r.p("mobile_no").trim(), email = r.p("email").trim();
        // with an otp: the one mobile_verify sent to the number, good for one try
        boolean verified = !r.p("otp").isEmpty();
        if (verified && !r.p("otp").equals(st.mobileOtps.remove(u.id + "|" + (mobile.isEmpty() ? u.mobile_no : mobile)))) {
            return fail(LoginApi.OTP_MISMATCH);
        }
        if (!mobile.isEmpty() && !mobile.equals(u.mobile_no)) {
            if (!mobile.matches("\\d{10}")) {
                return fail("Please enter a valid ten-digit mobile number.");
            }
            if (st.byMobile(mobile) != null) {
                return fail("The mobile number " + mobile + " belongs to another account.");
            }
            u.mobile_no = mobile;
            u.mobile_status = false;
        }
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
            if (st.byEmail(email) != null) {
                return fail("The e-mail " + email + " belongs to another account.");
            }
            u.email = email;
        }
        if (r.has("kyc_1") || r.has("kyc_2")) {
            if (r.p("kyc_1").trim().isEmpty() || r.p("kyc_2").trim().isEmpty()) {
                return fail("Please select both KYC documents.");
            }
            u.kyc_1 = st.saveUpload(r.p("kyc_1"));
            u.kyc_2 = st.saveUpload(r.p("kyc_2"));
            u.kyc_status = true;
            u.profile_status = true;
        }
        String message = "Your profile has been updated.";
        if (r.has("barcode_photo")) {
            if (r.p("barcode_photo").trim().isEmpty()) {
                return fail("Please select the barcode photo.");
            }
            u.barcode_photo = st.saveUpload(r.p("barcode_photo"));
            u.barcode_status = true;
            message = "Your barcode has been uploaded.";
        }
        if (r.has("name")) {
            u.username = r.p("name").trim();
        }
        if (r.has("zipcode")) {
            u.zip_code = r.p("zipcode").trim();
        }
        if (r.has("address")) {
            u.address = r.p("address").trim();
        }
        if (!r.p("logo").trim().isEmpty()) {
            u.logo = st.saveUpload(r.p("logo"));
        }
        if (verified) {
            u.mobile_status = true;
        }
        JsonObject o = ok(u.kyc_status && r.has("kyc_1") ? "Your KYC documents have been uploaded." : message);
        o.addProperty("mobile_status", u.mobile_status ? "1" : "0");
        o.addProperty("barcode_status", u.barcode_status ? "1" : "0");
        if (!u.logo.isEmpty()) {
            o.addProperty("logo", r.url(u.logo));
        }
        return o;
    }

    /** Sends (by SMS, not in the reply) a new six-digit OTP for the user's number (user_id, mobile_no). */
    private static JsonObject mobileVerify(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        String mobile = r.p("mobile_no").trim();
        if (!mobile.matches("\\d{10}")) {
            return fail("Please enter a valid ten-digit mobile number.");
        }
        User owner = r.store.byMobile(mobile);
        if (owner != null && owner != u) {
            return fail("The mobile number " + mobile + " belongs to another account.");
        }
        r.store.mobileOtps.put(u.id + "|" + mobile, r.store.otp());
        return ok("An OTP has been sent to " + mobile + ".");
    }

    private static JsonObject getReview(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonObject o = ok(u.review_status ? "Review already uploaded. Wait until it is approved."
                : "Rate the app and upload a screenshot of your review.");
        o.addProperty("reviews_status", u.review_status ? "1" : "0");
        // always sent (empty before an upload): the app reads the app to review only beside it
        o.addProperty("reviews_photo", r.url(u.reviews_photo));
        EarnApi.addReviewApp(r, o);
        return o;
    }

    private static JsonObject updateReview(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        if (r.p("reviews_photo").trim().isEmpty()) {
            return fail("Please select the screenshot of your review.");
        }
        u.reviews_photo = r.store.saveUpload(r.p("reviews_photo"));
        u.review_status = true;
        JsonObject o = ok("Your review screenshot has been uploaded.");
        o.addProperty("reviews_photo", r.url(u.reviews_photo));
        EarnApi.addReviewApp(r, o);
        return o;
    }
}

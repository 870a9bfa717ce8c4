package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.User;
import com.google.gson.JsonObject;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;

/** Mobile login, sign-up with OTP, terms, forgotten password. */
final class LoginApi {

    /** The reply's message when the OTP sent does not match the one kept. */
    static final String OTP_MISMATCH = "OTP Do Not Match";

    static void register(StubServer s) {
        s.on("login", LoginApi::login);
        s.on("signup", LoginApi::signup);
        s.on("otp_verified", LoginApi::otpVerified);
        s.on("terms_and_condition", r -> {
            JsonObject o = ok(null);
            o.add("content", r.store.list("terms").deepCopy());
            return o;
        });
        s.on("forgot_password", LoginApi::forgotPassword);
        s.on("reset_password", LoginApi::resetPassword);
    }

    private static JsonObject login(Req r) {
        User u = r.store.byMobile(r.p("mobile_no").trim());
        if (u == null || u.password.isEmpty() || !u.password.equals(r.p("password"))) {
            return fail("The mobile number or the password is wrong.");
        }
        return SpineApi.loginReply(r, u, "Welcome back, " + u.username + ".");
    }

    /** Checks a sign-up; the referrer, or null with the failure reply put in the array. */
    private static User check(Req r, JsonObject[] failure) {
        Store st = r.store;
        String mobile = r.p("mobile_no").trim();
        String email = r.p("email").trim();
        if (mobile.isEmpty() || email.isEmpty() || r.p("password").isEmpty() || r.p("referral_code").trim().isEmpty()) {
            failure[0] = fail("Please fill in the referral code, e-mail, mobile number and password.");
        } else if (!mobile.matches("\\d{10}")) {
            failure[0] = fail("Please enter a valid ten-digit mobile number.");
        } else if (st.byMobile(mobile) != null) {
            failure[0] = fail("The mobile number " + mobile + " is already registered.");
        } else if (st.byEmail(email) != null) {
            failure[0] = fail("The e-mail " + email + " is already registered.");
        } else if (st.byMobile(r.p("referral_code").trim()) == null) {
            failure[0] = fail("The referral code " + r.p("referral_code").trim() + " is not known. Please check it.");
        } else {
            return st.byMobile(r.p("referral_code").trim());
        }
        return null;
    }

    /** Checks the details and sends (by SMS, not in the reply) a new OTP kept for the mobile number. */
    private static JsonObject signup(Req r) {
        JsonObject[] failure = new JsonObject[1];
        if (check(r, failure) == null) {
            return failure[0];
        }
        r.store.signupOtps.put(r.p("mobile_no").trim(), r.store.otp());
        return ok("An OTP has been sent to " + r.p("mobile_no").trim() + ".");
    }

    /** With the OTP sent to the mobile number (otp): creates the user under the referrer. */
    private static JsonObject otpVerified(Req r) {
        String mobile = r.p("mobile_no").trim();
        if (!r.store.signupOtps.containsKey(mobile)) {
            return fail("No OTP was sent to " + mobile + ". Please sign up again.");
        }
        if (!r.store.signupOtps.get(mobile).equals(r.p("otp"))) {
            return fail(OTP_MISMATCH);
        }
        JsonObject[] failure = new JsonObject[1];
        User referrer = check(r, failure);
        if (referrer == null) {
            return failure[0];
        }
        r.store.signupOtps.remove(mobile);
        String email = r.p("email").trim();
        User u = r.store.create(email.contains("@") ? email.substring(0, email.indexOf('@')) : email, email, mobile, r.p("password"), referrer);
        u.imei_no = r.p("imei_no");
        return SpineApi.loginReply(r, u, "Registration successful.");
    }

    private static JsonObject forgotPassword(Req r) {
        User u = r.store.byMobile(r.p("mobile_no").trim());
        if (u == null) {
            return fail("No account has the mobile number " + r.p("mobile_no").trim() + ".");
        }
        u.reset_otp = r.store.otp();
        JsonObject o = ok("An OTP has been sent to " + u.mobile_no + ".");
        o.addProperty("user_id", u.id);
        o.addProperty("user_status", u.blocked ? "blocked" : "active");
        return o;
    }

    /** A new password for a user that asked forgot_password first (user_id, otp, password). */
    private static JsonObject resetPassword(Req r) {
        User u = r.user();
        String password = r.p("password");
        if (u == null || u.reset_otp.isEmpty()) {
            return fail("Please ask for an OTP first.");
        }
        if (!u.reset_otp.equals(r.p("otp"))) {
            return fail(OTP_MISMATCH);
        }
        if (password.isEmpty()) {
            return fail("Please enter the new password.");
        }
        u.password = password;
        u.reset_otp = "";
        return ok("Your password has been changed. Please login with the new password.");
    }
}

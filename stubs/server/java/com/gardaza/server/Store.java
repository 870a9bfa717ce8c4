package com.gardaza.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in backend's memory: users with their ledgers, tickets and daily counters, pending
 * OTPs, uploaded images, and the data file's settings and content lists.
 */
final class Store {

    /** A user. Field names are the keys of the data file's "users" entries. */
    static final class User {
        String id, username = "", email = "", mobile_no = "", password = "", google_account_id = "";
        String referrer_id = "", gcm_id = "", imei_no = "";
        boolean blocked;
        String logo = "", zip_code = "", city = "", state = "", address = "";
        boolean profile_status, kyc_status, review_status, screenshot_status, mobile_status, barcode_status;
        String kyc_1 = "", kyc_2 = "", barcode_photo = "", reviews_photo = "";
        List<String> review_images = new ArrayList<>();
        List<Entry> ledger = new ArrayList<>();
        List<Ticket> tickets = new ArrayList<>();
        Set<String> installed = new HashSet<>();
        Map<String, Integer> counters = new HashMap<>();
        String reset_otp = "";
        /** Today's quiz: right answers since the last credit, and the right choice of the captcha last served. */
        transient int questions;
        transient String captcha = "";
    }

    /**
     * A ledger line: a credit (kind welcome, self, referral, team, install, click, impression,
     * video) or a withdrawal (kind "withdrawal", with the transfer request's fields).
     */
    static final class Entry {
        String kind;
        int points;
        String date;
        String channel, status, name, account_id, email, type, currency, transaction_id;
        String amount, charge, charge_type, charge_amount, final_amount, active_percentage, reason = "";
    }

    static final class Ticket {
        String ticket_no, title, question, answer = "", status = "Pending", question_date, answer_date = "";
    }

    final JsonObject data;
    final Map<String, User> users = new LinkedHashMap<>();
    /** Sign-up OTPs by mobile number, and mobile-verification OTPs by user id + number. */
    final Map<String, String> signupOtps = new HashMap<>(), mobileOtps = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> sequences = new HashMap<>();
    private final Random random = new Random();
    /** The last OTP sent, as the phone's SMS brings it (kept for the start command and the tests). */
    String lastOtp = "";

    private Store(JsonObject data) {
        this.data = data;
    }

    static Store load(File file) throws IOException {
        Gson gson = new Gson();
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        Store store = new Store(data);
        for (JsonElement e : data.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            store.users.put(u.id, u);
        }
        return store;
    }

    // ---------------------------------------------------------------- data file

    JsonObject settings() {
        return data.getAsJsonObject("settings");
    }

    String setting(String key) {
        return settings().get(key).getAsString();
    }

    int settingInt(String key) {
        return settings().get(key).getAsInt();
    }

    JsonArray list(String key) {
        return data.getAsJsonArray(key);
    }

    JsonObject section(String key) {
        return data.getAsJsonObject(key);
    }

    // ---------------------------------------------------------------- numbers, dates, OTPs, uploads

    /** The next number of a sequence that starts after first. */
    int next(String sequence, int first) {
        int n = sequences.containsKey(sequence) ? sequences.get(sequence) + 1 : first;
        sequences.put(sequence, n);
        return n;
    }

    String otp() {
        return lastOtp = String.valueOf(100000 + random.nextInt(900000));
    }

    Random random() {
        return random;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Keeps a base64 image (as the app sends it) and gives its path, or "" for none. */
    String saveUpload(String base64) {
        String text = base64 == null ? "" : base64.trim();
        byte[] bytes = Base64.getMimeDecoder().decode(text);
        if (bytes.length == 0 && !text.isEmpty()) {
            throw new IllegalArgumentException("The image could not be read. Please choose another one.");
        } else if (bytes.length == 0) {
            return "";
        }
        String id = String.valueOf(next("upload", 1));
        uploads.put(id, bytes);
        return "/upload/" + id;
    }

    // ---------------------------------------------------------------- users and the referral tree

    User byMobile(String mobile) {
        for (User u : users.values()) {
            if (!mobile.isEmpty() && mobile.equals(u.mobile_no)) {
                return u;
            }
        }
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** A new user under the referrer: welcome credit for them, referral and team credits above. */
    User create(String username, String email, String mobile, String password, User referrer) {
        User u = new User();
        int max = 0;
        for (String id : users.keySet()) {
            max = Math.max(max, Integer.parseInt(id));
        }
        u.id = String.valueOf(max + 1);
        u.username = username;
        u.email = email;
        u.mobile_no = mobile;
        u.password = password;
        u.referrer_id = referrer == null ? "" : referrer.id;
        users.put(u.id, u);
        credit(u, "welcome", settingInt("welcome_credit"));
        if (referrer != null) {
            credit(referrer, "referral", settingInt("referral_credit"));
            User second = users.get(referrer.referrer_id);
            if (second != null) {
                credit(second, "team", settingInt("team_credit"));
            }
        }
        return u;
    }

    List<User> referrals(User u) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (u.id.equals(other.referrer_id)) {
                list.add(other);
            }
        }
        return list;
    }

    /** Everyone below the user in the referral tree. */
    List<User> team(User u) {
        List<User> team = new ArrayList<>();
        for (User r : referrals(u)) {
            team.add(r);
            team.addAll(team(r));
        }
        return team;
    }

    /** The active share of the user's team in percent, 0 for no team. */
    double activePercentage(User u) {
        List<User> team = team(u);
        int active = 0;
        for (User t : team) {
            active += t.blocked ? 0 : 1;
        }
        return team.isEmpty() ? 0 : active * 100.0 / team.size();
    }

    // ---------------------------------------------------------------- ledger

    void credit(User u, String kind, int points) {
        Entry e = new Entry();
        e.kind = kind;
        e.points = points;
        e.date = now();
        u.ledger.add(e);
    }

    /** A withdrawal that still holds its points (not rejected or failed). */
    static boolean holds(Entry e) {
        String s = e.status.toLowerCase(Locale.US);
        return !s.contains("reject") && !s.contains("fail");
    }

    /** Points credited of the given kinds; kind "withdrawal" sums the withdrawals that hold. */
    int sum(User u, String... kinds) {
        int total = 0;
        for (Entry e : u.ledger) {
            for (String kind : kinds) {
                if (kind.equals(e.kind) && (!kind.equals("withdrawal") || holds(e))) {
                    total += e.points;
                }
            }
        }
        return total;
    }

    int balance(User u) {
        int balance = 0;
        for (Entry e : u.ledger) {
            balance += e.kind.equals("withdrawal") ? (holds(e) ? -e.points : 0) : e.points;
        }
        return balance;
    }

    /** The part of the balance earned by the team (referral and team credits less their withdrawals). */
    int referralCoin(User u) {
        int referral = sum(u, "referral", "team");
        for (Entry e : u.ledger) {
            if (e.kind.equals("withdrawal") && holds(e) && "referral".equals(e.type)) {
                referral -= e.points;
            }
        }
        return Math.max(0, Math.min(balance(u), referral));
    }

    int selfCoin(User u) {
        return balance(u) - referralCoin(u);
    }

    // ---------------------------------------------------------------- daily counters

    int today(User u, String counter) {
        Integer n = u.counters.get(today() + "|" + counter);
        return n == null ? 0 : n;
    }

    void count(User u, String counter) {
        u.counters.put(today() + "|" + counter, today(u, counter) + 1);
    }
}

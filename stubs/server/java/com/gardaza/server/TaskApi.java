package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.refused;
import static com.gardaza.server.StubServer.unknownUser;

/**
 * Today's task (a captcha quiz credited as an impression, then ad clicks that lead to an install)
 * and the task board (timed impression, install, rewarded video), each counted per user and day.
 */
final class TaskApi {

    private static final String[] BOARD = {"impression", "install", "video"};

    static void register(StubServer s) {
        s.on("task", TaskApi::task);
        s.on("question", TaskApi::question);
        s.on("impression", TaskApi::impression);
        s.on("video_task", r -> board(r, "video", r.p("video_status").equals("1")));
        s.on("click", TaskApi::click);
        s.on("getClickConfigs", r -> board(r, null, false));
    }

    /** The quiz screen sends user_id and type; the board's task screen also sends name. */
    private static JsonObject task(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        JsonObject o;
        if (r.has("name")) {
            JsonObject cfg = st.section("task_board");
            String type = r.p("type");
            boolean known = type.equals("impression") || type.equals("install") || type.equals("video");
            boolean open = known && !u.blocked && st.today(u, type + "_success") < cfg.get(total(type)).getAsInt();
            o = ok(u.blocked ? st.setting("blocked_message") : open ? "Finish the " + type + " task to earn "
                    + cfg.get(type + "_credit").getAsInt() + " " + st.setting("incomeType") + "." : cfg.get("complete_message").getAsString());
            o.addProperty("task", open ? type : "complete");
            o.addProperty("impression_time", cfg.get("impression_time").getAsString());
            o.addProperty("clickOn", cfg.get("clickOn").getAsString());
        } else {
            JsonObject cfg = st.section("task");
            int quizzes = st.today(u, "quiz"), clicks = st.today(u, "click");
            // A blocked user gets no task; the screen then points to support.
            String task = u.blocked ? "complete" : quizzes < cfg.get("total_impression").getAsInt() ? "impression"
                    : clicks < cfg.get("total_click").getAsInt() ? "install" : "complete";
            o = ok(u.blocked ? st.setting("blocked_message") : task.equals("complete")
                    ? cfg.get("complete_message").getAsString() : "Today's task: " + task + ".");
            o.addProperty("task", task);
            for (String key : new String[]{"impression_time", "total_impression", "click_time", "total_click"}) {
                o.addProperty(key, cfg.get(key).getAsString());
            }
            o.addProperty("today_impression", String.valueOf(quizzes));
            o.addProperty("today_click", String.valueOf(clicks));
            o.addProperty("current_status", u.blocked ? "blocked" : "active");
        }
        o.addProperty("balance", String.valueOf(st.balance(u)));
        return o;
    }

    /**
     * A captcha from the data file: an image and four choices a-d; the right one stays here. With
     * answer (the user's choice for the captcha served before) the reply first says whether it was
     * right ("right", and the message names the right choice after a wrong one); right answers
     * count towards the impression.
     */
    private static JsonObject question(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        if (u.blocked) {
            return refused(r.store.setting("blocked_message"), 0, true);
        }
        JsonObject o = ok(null);
        if (!r.p("answer").isEmpty()) {
            boolean right = r.p("answer").equals(u.captcha);
            o = ok(right ? "Your answer was right." : "Your answer was wrong. Right answer was: " + u.captcha);
            o.addProperty("right", right);
            if (right) {
                u.questions++;
            }
        }
        JsonArray captchas = r.store.list("captchas");
        JsonObject captcha = captchas.get(r.store.random().nextInt(captchas.size())).getAsJsonObject();
        for (String key : new String[]{"a", "b", "c", "d"}) {
            o.add(key, captcha.get(key));
        }
        o.addProperty("logo", r.url(captcha.get("logo").getAsString()));
        o.addProperty("balance", String.valueOf(r.store.balance(u)));
        u.captcha = captcha.get("answer").getAsString();
        return o;
    }

    /** From the board (with impression_status) or after the quiz's captchas. */
    private static JsonObject impression(Req r) {
        if (r.has("impression_status")) {
            return board(r, "impression", r.p("impression_status").equals("1"));
        }
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        JsonObject cfg = st.section("task");
        int done = st.today(u, "quiz");
        JsonObject o;
        if (u.blocked) {
            o = refused(st.setting("blocked_message"), done, true);
        } else if (done >= cfg.get("total_impression").getAsInt()) {
            o = refused("You have done today's quiz " + done + " times. Come back tomorrow.", done, false);
        } else if (u.questions < cfg.get("impression_time").getAsInt()) {
            o = fail("Please solve " + cfg.get("impression_time").getAsInt() + " captchas first.");
        } else {
            u.questions = 0;
            st.count(u, "quiz");
            o = credit(r, u, "impression", cfg.get("impression_credit").getAsInt());
        }
        o.addProperty("balance", String.valueOf(st.balance(u)));
        return o;
    }

    /**
     * An ad click: with name from the board's install task (click_status "0" = no install), else
     * a banner or full-screen ad that led to an install, counted for today's task.
     */
    private static JsonObject click(Req r) {
        if (r.has("name")) {
            return board(r, "install", r.p("click_status").equals("1") && !r.p("package_name").equals("invalid"));
        }
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        JsonObject cfg = st.section("task");
        int done = st.today(u, "click");
        JsonObject o;
        if (u.blocked) {
            o = refused(st.setting("blocked_message"), done, true);
        } else if (!r.p("click_status").equals("1")) {
            o = fail("No install came of the click, so nothing was credited.");
        } else if (done >= cfg.get("total_click").getAsInt()) {
            o = refused("You have reached today's " + done + " ad clicks. Come back tomorrow.", done, false);
        } else {
            st.count(u, "click");
            o = credit(r, u, "click", cfg.get("click_credit").getAsInt());
        }
        o.addProperty("balance", String.valueOf(st.balance(u)));
        return o;
    }

    /**
     * A board task's outcome (type null: only the counters): done credits it up to the day's
     * limit, not done counts a failure. The reply carries the day's counters and the balance.
     */
    private static JsonObject board(Req r, String type, boolean done) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        JsonObject cfg = st.section("task_board");
        JsonObject o;
        if (type == null) {
            o = ok(null);
        } else if (u.blocked) {
            o = refused(st.setting("blocked_message"), st.today(u, type + "_success"), true);
        } else if (!done) {
            st.count(u, type + "_fail");
            o = ok("The " + type + " task was not finished, so nothing was credited.");
        } else if (st.today(u, type + "_success") >= cfg.get(total(type)).getAsInt()) {
            int n = st.today(u, type + "_success");
            o = refused("You have done the " + type + " task " + n + " times today. Come back tomorrow.", n, false);
        } else {
            st.count(u, type + "_success");
            o = credit(r, u, type.equals("install") ? "click" : type, cfg.get(type + "_credit").getAsInt());
        }
        for (String t : BOARD) {
            String name = total(t).substring(5);
            o.addProperty("total" + name, cfg.get(total(t)).getAsString());
            o.addProperty("success" + name, String.valueOf(st.today(u, t + "_success")));
            o.addProperty("fail" + name, String.valueOf(st.today(u, t + "_fail")));
        }
        o.addProperty("balance", String.valueOf(st.balance(u)));
        return o;
    }

    /** "totalImpression", "totalInstall", "totalVideo": the board's daily limit keys. */
    private static String total(String type) {
        return "total" + Character.toUpperCase(type.charAt(0)) + type.substring(1);
    }

    private static JsonObject credit(Req r, User u, String kind, int points) {
        r.store.credit(u, kind, points);
        return ok("Your account is credited with " + points + " " + r.store.setting("incomeType") + ".");
    }
}

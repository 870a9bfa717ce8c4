package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.unknownUser;

/** The referral tree: a user's direct referrals, and the team's active / blocked shares. */
final class NetworkApi {

    static void register(StubServer s) {
        s.on("network", NetworkApi::network);
        s.on("team_status", NetworkApi::teamStatus);
    }

    /** user_id's direct referrals, each with the size of its own team; a member's id gives theirs. */
    private static JsonObject network(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        List<User> referrals = st.referrals(u);
        String allTotal = String.valueOf(st.team(u).size());
        JsonArray content = new JsonArray();
        for (User m : referrals) {
            JsonObject item = new JsonObject();
            item.addProperty("id", m.id);
            item.addProperty("username", m.username);
            item.addProperty("mobile_no", m.mobile_no);
            item.addProperty("total_user_count", String.valueOf(st.team(m).size()));
            item.addProperty("user_count", String.valueOf(st.referrals(m).size()));
            item.addProperty("all_total_user", allTotal);
            item.addProperty("block_status", m.blocked ? "blocked" : "active");
            content.add(item);
        }
        JsonObject o = ok(referrals.isEmpty() ? u.username + " has not referred anyone yet."
                : u.username + " has referred " + referrals.size() + " member(s), " + allTotal + " in the whole team.");
        o.add("content", content);
        return o;
    }

    private static JsonObject teamStatus(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        Store st = r.store;
        List<User> team = st.team(u);
        int blocked = 0;
        for (User m : team) {
            blocked += m.blocked ? 1 : 0;
        }
        JsonObject o = ok(null);
        o.addProperty("balance", String.valueOf(st.balance(u)));
        double active = st.activePercentage(u);
        o.addProperty("active_percentage", String.format(Locale.US, "%.1f", active));
        o.addProperty("block_percentage", String.format(Locale.US, "%.1f", team.isEmpty() ? 0 : 100 - active));
        JsonObject content = new JsonObject();
        content.addProperty("activeUsers", String.valueOf(team.size() - blocked));
        content.addProperty("blockUsers", String.valueOf(blocked));
        content.addProperty("totalUserCount", String.valueOf(team.size()));
        o.add("content", content);
        return o;
    }
}

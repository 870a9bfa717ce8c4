package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.gardaza.server.Store.Ticket;
import com.gardaza.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static com.gardaza.server.StubServer.fail;
import static com.gardaza.server.StubServer.ok;
import static com.gardaza.server.StubServer.unknownUser;

/** Support: titles, new tickets, a user's ticket history. */
final class SupportApi {

    static void register(StubServer s) {
        s.on("getSupportTitle", r -> {
            JsonObject o = ok(null);
            o.add("content", r.store.list("support_titles").deepCopy());
            return o;
        });
        s.on("support_request", SupportApi::request);
        s.on("support_history", SupportApi::history);
    }

    /** Stores a pending ticket with a new number (user_id, title, question). */
    private static JsonObject request(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        if (r.p("title").trim().isEmpty() || r.p("question").trim().isEmpty()) {
            return fail("Please choose a title and describe your question.");
        }
        Ticket t = new Ticket();
        t.ticket_no = "TKT" + r.store.next("ticket", 10001);
        t.title = r.p("title").trim();
        t.question = r.p("question").trim();
        t.question_date = Store.now();
        u.tickets.add(t);
        JsonObject content = new JsonObject();
        content.addProperty("ticket_no", t.ticket_no);
        content.addProperty("title", t.title);
        content.addProperty("question", t.question);
        content.addProperty("answer", t.answer);
        content.addProperty("status", t.status);
        content.addProperty("created", t.question_date);
        content.addProperty("answer_date", t.answer_date);
        JsonObject o = ok("Your request " + t.ticket_no + " has been sent. We will answer soon.");
        o.add("content", content);
        return o;
    }

    /** The user's tickets, newest first. */
    private static JsonObject history(Req r) {
        User u = r.user();
        if (u == null) {
            return unknownUser();
        }
        JsonArray content = new JsonArray();
        for (int i = u.tickets.size() - 1; i >= 0; i--) {
            Ticket t = u.tickets.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("title", t.title);
            item.addProperty("ticket_no", t.ticket_no);
            item.addProperty("question", t.question);
            item.addProperty("answer", t.answer);
            item.addProperty("status", t.status);
            item.addProperty("question_date", t.question_date);
            item.addProperty("answer_date", t.answer_date);
            content.add(item);
        }
        JsonObject o = ok(null);
        o.add("content", content);
        return o;
    }
}

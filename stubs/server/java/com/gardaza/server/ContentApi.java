package com.gardaza.server;

import com.gardaza.server.StubServer.Req;
import com.google.gson.JsonObject;

import static com.gardaza.server.StubServer.ok;

/** Lists from the data file: FAQ, news, videos, wallpapers. */
final class ContentApi {

    static void register(StubServer s) {
        s.on("faq", r -> list(r, "faq"));
        s.on("news", r -> list(r, "news", "photo"));
        s.on("video", r -> {
            JsonObject o = list(r, "videos", "link");
            o.addProperty("adtime", r.store.setting("adtime"));
            return o;
        });
        s.on("wallpaper", r -> list(r, "wallpapers", "photo"));
    }

    /** The data file's list as "content", with its image fields pointing at this server. */
    private static JsonObject list(Req r, String key, String... imageFields) {
        JsonObject o = ok(null);
        o.add("content", r.urls(r.store.list(key), imageFields));
        return o;
    }
}

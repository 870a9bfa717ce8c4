package com.gardaza.server;

final class ContentApi {
    static void register(StubServer s) {
    }
}

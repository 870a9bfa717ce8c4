package com.gardaza.server;

final class SupportApi {
    static void register(StubServer s) {
    }
}

package com.gardaza.server;

final class EarnApi {
    static void register(StubServer s) {
    }
}

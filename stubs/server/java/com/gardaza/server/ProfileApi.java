package com.gardaza.server;

final class ProfileApi {
    static void register(StubServer s) {
    }
}

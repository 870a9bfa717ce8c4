package com.gardaza.server;

final class NetworkApi {
    static void register(StubServer s) {
    }
}

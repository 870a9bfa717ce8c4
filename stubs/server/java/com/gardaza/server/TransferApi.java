package com.gardaza.server;

final class TransferApi {
    static void register(StubServer s) {
    }
}

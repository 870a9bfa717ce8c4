package com.gardaza.server;

final class TaskApi {
    static void register(StubServer s) {
    }
}

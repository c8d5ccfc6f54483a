package com.tallania.network;

import java.util.List;

/** STUB */
public final class LanDiscovery {
    public record Game(String world, String host, String address, int port, int players, String version) {
        public boolean compatible() { return true; }
    }
    public static final class Browser implements AutoCloseable {
        public Browser(boolean enabled) {}
        public List<Game> games() { return List.of(); }
        public String error() { return ""; }
        @Override public void close() {}
    }
}

package com.tallania.network;

import com.tallania.update.GameVersion;
import com.tallania.update.Version;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * Hosts announce their world once a second in a small UDP text datagram; browsers list what they
 * heard. The UDP port is the system property tallania.lan.port (default 47777) and announcements go
 * to tallania.lan.announce (default 255.255.255.255, the LAN broadcast; runs and tests use 127.0.0.1).
 */
public final class LanDiscovery {
    private static final String HEADER = "TALLANIA";

    public record Game(String world, String host, String address, int port, int players, String version) {
        public boolean compatible() { return LanDiscovery.compatible(version); }
    }

    /** Same version number as this build; a malformed version is never compatible. */
    static boolean compatible(String version) {
        try { return Version.parse(version).compareTo(Version.parse(GameVersion.CURRENT)) == 0; }
        catch (IllegalArgumentException e) { return false; }
    }

    static int port() { return Integer.getInteger("tallania.lan.port", 47777); }
    static String announceAddress() { return System.getProperty("tallania.lan.announce", "255.255.255.255"); }

    static void daemon(String name, Runnable body) { var t = new Thread(body, name); t.setDaemon(true); t.start(); }

    public static final class Browser implements AutoCloseable {
        private record Heard(Game game, long at) {}
        private final Map<String, Heard> heard = new LinkedHashMap<>();
        private DatagramSocket socket;
        private volatile String error = "";

        public Browser(boolean enabled) {
            if (!enabled) return;
            try {
                // SO_REUSEADDR lets several browsers (and game processes) listen on one machine.
                socket = new DatagramSocket(null); socket.setReuseAddress(true); socket.bind(new InetSocketAddress(port()));
            } catch (IOException e) { if (socket != null) socket.close(); socket = null; error = "LAN search unavailable: " + e.getMessage(); return; }
            DatagramSocket s = socket;
            daemon("LAN browser", () -> {
                var packet = new DatagramPacket(new byte[2048], 2048);
                while (!s.isClosed()) {
                    try { s.receive(packet); } catch (IOException closed) { return; }
                    String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 6);
                    if (f.length < 6 || !f[0].equals(HEADER)) continue;
                    try {
                        var game = new Game(f[5], f[4], packet.getAddress().getHostAddress(), Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[1]);
                        synchronized (heard) { heard.put(game.address() + ":" + game.port(), new Heard(game, System.nanoTime())); }
                    } catch (NumberFormatException ignored) {}
                }
            });
        }

        /** Games heard in the last 5 seconds, one per address and port. */
        public List<Game> games() {
            synchronized (heard) {
                long now = System.nanoTime();
                heard.values().removeIf(h -> now - h.at > 5_000_000_000L);
                return heard.values().stream().map(Heard::game).toList();
            }
        }

        /** "" or why listening failed. */
        public String error() { return error; }

        @Override public void close() { if (socket != null) socket.close(); }
    }

    /** Sends this host's world, name, port and player count once a second until closed. */
    public static final class Announcer implements AutoCloseable {
        private final DatagramSocket socket;

        public Announcer(String world, String host, int port, IntSupplier players) {
            try { socket = new DatagramSocket(); socket.setBroadcast(true); }
            catch (IOException e) { throw new IllegalStateException("Could not announce this world: " + e.getMessage()); }
            daemon("LAN announcer", () -> {
                while (!socket.isClosed()) {
                    byte[] text = String.join("\n", HEADER, GameVersion.CURRENT, "" + port, "" + players.getAsInt(), host, world).getBytes(StandardCharsets.UTF_8);
                    // A failed send (no network yet) is retried on the next beat.
                    try { socket.send(new DatagramPacket(text, text.length, InetAddress.getByName(announceAddress()), port())); } catch (IOException ignored) {}
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                }
            });
        }

        @Override public void close() { socket.close(); }
    }
}

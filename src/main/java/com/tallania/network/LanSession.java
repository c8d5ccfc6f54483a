package com.tallania.network;

import com.tallania.update.GameVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the multiplayer server: a host listens on TCP and announces its world through
 * LanDiscovery; a joining client says "TALLANIA version name" and gets either
 * "OK seed landscape difficulty world", after which it builds the same world from the seed, or
 * "REFUSED reason". The connection then only marks the player as joined until either side closes
 * it: no game state travels over it.
 */
public final class LanSession {
    public record Joined(String world, long seed, int landscape, String difficulty) {}
    static final String REFUSED = "Different game versions. Update both players before joining.";

    private final String playerName;
    private final List<Socket> players = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private LanDiscovery.Announcer announcer;
    private volatile Socket client;

    public LanSession(String playerName) { this.playerName = playerName; }

    /** Opens the world to LAN on a TCP port (0 = any free port); difficulty is a Difficulty name. */
    public void host(int port, String world, long seed, int landscape, String difficulty) {
        stop();
        try { server = new ServerSocket(port); }
        catch (IOException e) { throw new IllegalStateException("Could not open this world to LAN: " + e.getMessage()); }
        ServerSocket s = server;
        String ok = "OK " + seed + " " + landscape + " " + difficulty + " " + world;
        LanDiscovery.daemon("LAN host", () -> { while (!s.isClosed()) { try { Socket c = s.accept(); LanDiscovery.daemon("LAN player", () -> serve(c, ok)); } catch (IOException closed) { return; } } });
        announcer = new LanDiscovery.Announcer(world, playerName, server.getLocalPort(), players::size);
    }

    private void serve(Socket c, String ok) {
        try (c) {
            c.setSoTimeout(4000);
            String[] hello = reader(c).readLine().split(" ", 3);
            if (hello.length < 2 || !hello[0].equals("TALLANIA")) return;
            if (!LanDiscovery.compatible(hello[1])) { send(c, "REFUSED " + REFUSED); return; }
            // Counted before the reply, so the player shows as joined by the time the client hears OK.
            players.add(c); send(c, ok);
            c.setSoTimeout(0);
            while (c.getInputStream().read() >= 0) {}
        } catch (IOException | RuntimeException gone) {
        } finally { players.remove(c); }
    }

    public boolean hosting() { return server != null; }
    public int port() { return server == null ? 0 : server.getLocalPort(); }
    public String status() { return "Hosting on port " + port() + " | " + players.size() + (players.size() == 1 ? " player" : " players") + " joined"; }

    /**
     * The join code of this machine's LAN IPv4 address and the host port. When announcements go to
     * a loopback address (test runs), the code points at 127.0.0.1.
     */
    public String joinCode() {
        try {
            if (InetAddress.getByName(LanDiscovery.announceAddress()).isLoopbackAddress()) return new LanAddress("127.0.0.1", port()).code();
            for (var nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                var found = Collections.list(nic.getInetAddresses()).stream().filter(a -> a instanceof Inet4Address).min(Comparator.comparing(a -> !a.isSiteLocalAddress()));
                if (found.isPresent()) return new LanAddress(found.get().getHostAddress(), port()).code();
            }
        } catch (IOException ignored) {}
        throw new IllegalStateException("No local network address found.");
    }

    public void stop() {
        if (announcer != null) announcer.close();
        close(server); players.forEach(LanSession::close); players.clear();
        announcer = null; server = null;
    }

    /**
     * Connects in a background thread and calls done with the host's world or failed with a reason
     * the menu shows. Both run on that background thread: the game posts them to the render thread
     * (Gdx.app.postRunnable) itself. After done, the thread keeps the connection until it closes.
     */
    public void join(String address, int port, Consumer<Joined> done, Consumer<String> failed) {
        leave();
        LanDiscovery.daemon("LAN join", () -> {
            Socket c = new Socket(); Joined joined = null; String problem = "The host sent no world.";
            try {
                c.connect(new InetSocketAddress(address, port), 4000); c.setSoTimeout(4000);
                send(c, "TALLANIA " + GameVersion.CURRENT + " " + playerName);
                String reply = reader(c).readLine(), f[] = reply == null ? new String[0] : reply.split(" ", 5);
                if (reply != null && reply.startsWith("REFUSED ")) problem = reply.substring(8);
                else if (f.length == 5 && f[0].equals("OK")) { joined = new Joined(f[4], Long.parseLong(f[1]), Integer.parseInt(f[2]), f[3]); c.setSoTimeout(0); client = c; }
            } catch (IOException | RuntimeException e) { joined = null; problem = "Could not reach the host: " + e.getMessage(); }
            if (joined == null) { close(c); failed.accept(problem); return; }
            done.accept(joined);
            try { while (c.getInputStream().read() >= 0) {} } catch (IOException closed) {}
            close(c); if (client == c) client = null;
        });
    }

    public boolean connected() { Socket c = client; return c != null && !c.isClosed(); }
    public void leave() { close(client); client = null; }

    private static BufferedReader reader(Socket c) throws IOException { return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)); }
    private static void send(Socket c, String line) throws IOException { c.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8)); c.getOutputStream().flush(); }
    private static void close(AutoCloseable c) { try { if (c != null) c.close(); } catch (Exception ignored) {} }
}

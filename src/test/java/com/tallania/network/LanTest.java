package com.tallania.network;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class LanTest {
    @BeforeAll static void loopback() throws Exception {
        System.setProperty("tallania.lan.announce", "127.0.0.1");
        try (var free = new DatagramSocket(0)) { System.setProperty("tallania.lan.port", "" + free.getLocalPort()); }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test void hostIsFoundAndJoinedByCode() throws Exception {
        var host = new LanSession("Ann"); var guest = new LanSession("Bob");
        try (var browser = new LanDiscovery.Browser(true)) {
            host.host(0, "Green Vale", 1234, 1, "HARD");
            await(() -> browser.games().stream().anyMatch(g -> g.port() == host.port() && g.world().equals("Green Vale") && g.host().equals("Ann") && g.compatible()));
            assertFalse(new LanDiscovery.Game("w", "h", "127.0.0.1", 1, 0, "0.0.1").compatible());
            assertFalse(new LanDiscovery.Game("w", "h", "127.0.0.1", 1, 0, "new").compatible());

            var joined = new CompletableFuture<LanSession.Joined>();
            var target = LanAddress.parse(host.joinCode().toLowerCase());
            guest.join(target.address(), target.port(), joined::complete, reason -> joined.completeExceptionally(new AssertionError(reason)));
            assertEquals(new LanSession.Joined("Green Vale", 1234, 1, "HARD"), joined.get(5, TimeUnit.SECONDS));
            assertTrue(guest.connected());
            assertTrue(host.status().endsWith("| 1 player joined"), host.status());
            guest.leave();
            await(() -> host.status().endsWith("| 0 players joined"));
        } finally { host.stop(); }
    }

    @Test void otherVersionIsRefusedAndMissingHostFails() throws Exception {
        var host = new LanSession("Ann");
        host.host(0, "Green Vale", 1, 0, "NORMAL");
        try (var eve = new Socket("127.0.0.1", host.port())) {
            eve.setSoTimeout(5000);
            eve.getOutputStream().write("TALLANIA 0.0.1 Eve\n".getBytes());
            assertEquals("REFUSED Different game versions. Update both players before joining.", new BufferedReader(new InputStreamReader(eve.getInputStream())).readLine());
        }
        int closed = host.port(); host.stop();
        var failed = new CompletableFuture<String>();
        new LanSession("Bob").join("127.0.0.1", closed, j -> failed.complete("joined"), failed::complete);
        assertTrue(failed.get(6, TimeUnit.SECONDS).startsWith("Could not reach the host: "));
    }

    @Test void addressesParse() {
        assertEquals(new LanAddress("127.0.0.1", 5000), LanAddress.parse("127.0.0.1:5000"));
        assertEquals(new LanAddress("192.168.1.5", 47800), LanAddress.parse(new LanAddress("192.168.1.5", 47800).code()));
        for (String bad : new String[]{"hello", "300.1.1.1:5000", "127.0.0.1:0"})
            assertEquals("Enter a join code or a local IP such as 192.168.1.5:47800.", assertThrows(IllegalArgumentException.class, () -> LanAddress.parse(bad)).getMessage());
    }
}

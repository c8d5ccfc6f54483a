/*
 * Checks LanAddress.parse on a plain host and port, and on the join code that code() produces for
 * an address.
 */
package com.tallania.network;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LanTest {
    @Test void addressesParse() {
        assertEquals(new LanAddress("127.0.0.1", 5000), LanAddress.parse("127.0.0.1:5000"));
        assertEquals(new LanAddress("192.168.1.5", 47800), LanAddress.parse(new LanAddress("192.168.1.5", 47800).code()));
        // An unparseable word, an octet above 255 and port 0 each fail with the same user-facing
        // message.
        for (String bad : new String[]{"hello", "300.1.1.1:5000", "127.0.0.1:0"})
            assertEquals("Enter a join code or a local IP such as 192.168.1.5:47800.", assertThrows(IllegalArgumentException.class, () -> LanAddress.parse(bad)).getMessage());
    }
}

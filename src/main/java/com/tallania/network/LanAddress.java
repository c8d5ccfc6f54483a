package com.tallania.network;

import java.util.Locale;

/**
 * Where a LAN host listens. A join code packs the host's IPv4 address (32 bits) and port (16 bits)
 * into 10 base-32 characters shown as XXXXX-XXXXX; the letters I, L, O and U are left out so the
 * code reads aloud. Case, dashes and spaces do not matter when it is typed back.
 */
public record LanAddress(String address, int port) {
    private static final String DIGITS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final String BAD = "Enter a join code or a local IP such as 192.168.1.5:47800.";

    public static LanAddress parse(String text) {
        String s = text == null ? "" : text.strip();
        if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}:\\d{1,5}")) {
            String[] parts = s.split(":");
            int port = Integer.parseInt(parts[1]);
            for (String octet : parts[0].split("\\.")) if (Integer.parseInt(octet) > 255) throw new IllegalArgumentException(BAD);
            return valid(parts[0], port);
        }
        String code = s.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
        if (code.length() != 10) throw new IllegalArgumentException(BAD);
        long bits = 0;
        for (char c : code.toCharArray()) { int digit = DIGITS.indexOf(c); if (digit < 0) throw new IllegalArgumentException(BAD); bits = bits << 5 | digit; }
        if (bits >>> 48 != 0) throw new IllegalArgumentException(BAD);
        return valid((bits >>> 40 & 255) + "." + (bits >>> 32 & 255) + "." + (bits >>> 24 & 255) + "." + (bits >>> 16 & 255), (int)(bits & 0xFFFF));
    }

    private static LanAddress valid(String address, int port) {
        if (port < 1 || port > 65535) throw new IllegalArgumentException(BAD);
        return new LanAddress(address, port);
    }

    /** The join code of this IPv4 address and port, which parse() reads back. */
    public String code() {
        long bits = 0;
        for (String octet : address.split("\\.")) bits = bits << 8 | Integer.parseInt(octet);
        bits = bits << 16 | port;
        var out = new StringBuilder();
        for (int shift = 45; shift >= 0; shift -= 5) { out.append(DIGITS.charAt((int)(bits >>> shift & 31))); if (shift == 25) out.append('-'); }
        return out.toString();
    }
}

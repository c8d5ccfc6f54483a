package com.tallania.network;

/** STUB */
public record LanAddress(String address, int port) {
    public static LanAddress parse(String text) { throw new IllegalArgumentException("stub"); }
}

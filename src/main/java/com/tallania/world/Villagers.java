package com.tallania.world;

import com.tallania.construction.WorldChanges;

import java.util.List;

/** STUB */
public final class Villagers
{
    public enum Role { FARMER }
    public record Resident(double x, double y, Role role) {}
    public record Offer(String pay, int price, String item, int count) { public String label() { return ""; } }
    public boolean blocked(double x, double y, WorldChanges changes) { return false; }
    public static String name(Role role) { return ""; }
    public static int offerId(Role role, float time, int index) { return 0; }
    public static List<Offer> visibleOffers(Role role, float time) { return List.of(); }
}

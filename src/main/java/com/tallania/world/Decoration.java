/*
 * Places one decoration type at x, y with a float phase.
 */
package com.tallania.world;

public record Decoration(DecorationType type, double x, double y, float phase) {
}

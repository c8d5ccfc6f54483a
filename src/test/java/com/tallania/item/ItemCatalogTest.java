/*
 * Checks that ItemCatalog.find accepts namespaced ids, maps tallania:wood_roof to planks, treats
 * minecraft: like tallania:, and rejects a prefix with no name.
 */
package com.tallania.item;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ItemCatalogTest {
    @Test void prefixedIdsResolve() {
        assertEquals("stone", ItemCatalog.find("tallania:stone").id());
        assertEquals("planks", ItemCatalog.find("tallania:wood_roof").id());
        assertEquals("stone", ItemCatalog.find("minecraft:stone").id());
        assertThrows(IllegalArgumentException.class, () -> ItemCatalog.find("tallania:"));
    }
}

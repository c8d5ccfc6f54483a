/*
 * Lists the layers that build edits occupy; furniture lookups use OBJECT.
 */
package com.tallania.construction;

public enum Layer { SCENERY, FLOOR, STRUCTURE, OBJECT, ROOF }

/*
 * Fixed list of nine ARGB colour ints: white and black first, then seven custom colours, each
 * fully opaque with alpha 0xFF.
 */
package com.minomex.util;

import android.graphics.Color;

import java.util.ArrayList;

final class ColorPalette extends ArrayList<Integer> {
    ColorPalette() {
        add(Color.WHITE);
        add(Color.BLACK);
        add(0xFF003366);
        add(0xFF3399FF);
        add(0xFF006600);
        add(0xFF33FF33);
        add(0xFF660000);
        add(0xFFFF3333);
        add(0xFFFFFF66);
    }
}

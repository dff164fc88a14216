/*
 * Builds ARGB colours with a chosen opacity.
 */
package com.galreria.musicplayer.free.util;

/**
 * Colour helper for toolbars that fade in while a list scrolls.
 */
public class ScrlU {

    /**
     * baseColor with its alpha replaced by alpha (0 transparent, 1 opaque; clamped to that range).
     */
    public static int getColorWithAlpha(float alpha, int baseColor) {
        // Example: alpha 0.5 gives 127, and alpha 1.2 gives 306, which is clamped to 255.
        int a = Math.min(255, Math.max(0, (int) (alpha * 255)));
        return (a << 24) | (baseColor & 0x00ffffff);
    }
}

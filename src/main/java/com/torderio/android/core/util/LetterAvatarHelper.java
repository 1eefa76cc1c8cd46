/*
 * Maps a key to a palette colour by its hash code.
 */
package com.torderio.android.core.util;

import android.graphics.Color;

/** Picks a letter avatar's background colour: the same letter always gets the same colour. */
public class LetterAvatarHelper {
    public static final LetterAvatarHelper DEFAULT = new LetterAvatarHelper(new int[]{
            Color.parseColor("#e57373"), Color.parseColor("#f06292"), Color.parseColor("#ba68c8"),
            Color.parseColor("#7986cb"), Color.parseColor("#4fc3f7"), Color.parseColor("#4db6ac"),
            Color.parseColor("#81c784"), Color.parseColor("#ffb74d"), Color.parseColor("#a1887f")});
    private final int[] colors;

    public LetterAvatarHelper(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        // The remainder lies between -(length-1) and length-1, so abs makes it a valid index: key
        // "A" hashes to 65, and 65 % 9 = 2. A null key throws NullPointerException.
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}

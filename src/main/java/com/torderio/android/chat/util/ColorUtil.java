package com.torderio.android.chat.util;

import android.graphics.Color;

public class ColorUtil {

    /** The colour of a hex string such as "1d67f1" (RRGGBB, or AARRGGBB). */
    public static int fromHex(String hex) {
        return Color.parseColor("#" + hex);
    }
}

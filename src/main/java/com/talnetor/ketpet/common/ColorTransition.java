/*
 * Blends two ARGB colors linearly, channel by channel, so a fraction of 0 returns fromColor and 1
 * returns toColor.
 */
package com.talnetor.ketpet.common;

import android.graphics.Color;

/**
 * 颜色渐变类
 */

public class ColorTransition {
    private int fromColor;
    private int toColor;

    public ColorTransition(int fromColor, int toColor) {
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    public int getValue(float fraction) {
        int fromA = Color.alpha(fromColor);
        int fromR = Color.red(fromColor);
        int fromG = Color.green(fromColor);
        int fromB = Color.blue(fromColor);

        int toA = Color.alpha(toColor);
        int toR = Color.red(toColor);
        int toG = Color.green(toColor);
        int toB = Color.blue(toColor);

        // Each channel is truncated toward zero; for example, red going from 0 to 255 at fraction
        // 0.5 gives 127. Fractions are not clamped to 0..1.
        return Color.argb(
            (int) (fromA + (toA - fromA) * fraction),
            (int) (fromR + (toR - fromR) * fraction),
            (int) (fromG + (toG - fromG) * fraction),
            (int) (fromB + (toB - fromB) * fraction)
        );
    }
}

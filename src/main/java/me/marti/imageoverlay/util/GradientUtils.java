/*
 * Builds chat text whose characters blend from colorA at the start to colorB at the middle and
 * back to colorA at the end, with one styled literal per character.
 */
package me.marti.imageoverlay.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class GradientUtils {
    public static MutableComponent gradientText(String text) {
        int colorA = 0x3DB6B1;
        int colorB = 0xF6B1CE;

        MutableComponent result = Component.empty();
        int length = text.length();

        for (int i = 0; i < length; i++) {
            // Position runs from 0 at the first character to 1 at the last. A single character
            // gets 0 and so colorA, and an empty string yields an empty component. With five
            // characters the ratios are 0, 0.25, 0.5, 0.75 and 1, giving colorA, a midway colour,
            // colorB, a midway colour, colorA.
            float ratio = length > 1 ? (float) i / (length - 1) : 0f;

            int startColor;
            int endColor;
            float localRatio;

            // Each half is rescaled to 0..1 so that both halves span the full blend.
            if (ratio <= 0.5f) {
                startColor = colorA;
                endColor = colorB;
                localRatio = ratio * 2f;
            } else {
                startColor = colorB;
                endColor = colorA;
                localRatio = (ratio - 0.5f) * 2f;
            }

            // Linear blend per channel, truncated toward zero. For red at localRatio 0.5, 0x3D is
            // 61 and 0xF6 is 246, giving 153.5, which is stored as 153.
            int r = (int) (((startColor >> 16) & 0xFF) * (1 - localRatio) + ((endColor >> 16) & 0xFF) * localRatio);
            int g = (int) (((startColor >> 8) & 0xFF) * (1 - localRatio) + ((endColor >> 8) & 0xFF) * localRatio);
            int b = (int) ((startColor & 0xFF) * (1 - localRatio) + (endColor & 0xFF) * localRatio);
            int color = (r << 16) | (g << 8) | b;

            result.append(Component.literal(String.valueOf(text.charAt(i)))
                    .setStyle(Style.EMPTY.withColor(color)));
        }

        return result;
    }
}

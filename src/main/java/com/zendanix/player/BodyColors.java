package com.zendanix.player;

import com.jme3.math.ColorRGBA;
import com.zendanix.building.Palette;

import java.awt.Color;

/** Paleta de skins y ropa. Los ocho primeros colores vienen de la paleta de construcción. */
public final class BodyColors {
    public static final String[] NAMES = {"Coral", "Azul", "Amarillo", "Verde", "Marfil",
            "Naranja", "Violeta", "Pizarra", "Piel clara", "Piel beige", "Piel media",
            "Piel morena", "Piel oscura", "Rosa suave", "Blanco", "Negro"};
    public static final ColorRGBA[] COLORS = new ColorRGBA[16];

    static {
        // This copies references, so the first eight entries are the palette's own ColorRGBA
        // objects; Palette.COLORS needs at least eight.
        System.arraycopy(Palette.COLORS, 0, COLORS, 0, 8);
        float[][] extra = {
                {1.00f, .83f, .70f}, {.86f, .65f, .47f}, {.70f, .48f, .31f}, {.45f, .28f, .17f},
                {.25f, .15f, .10f}, {.97f, .70f, .75f}, {.98f, .98f, .98f}, {.06f, .07f, .09f}};
        for (int index = 0; index < 8; index++) {
            // Los valores están en sRGB; el material 3D trabaja en espacio lineal.
            COLORS[index + 8] = new ColorRGBA(
                    (float) Math.pow(extra[index][0], 2.2),
                    (float) Math.pow(extra[index][1], 2.2),
                    (float) Math.pow(extra[index][2], 2.2), 1);
        }
    }

    /**
     * Converts back to sRGB for AWT with opaque alpha; c must be 0 to 15.
     */
    public static Color swatch(int c) {
        ColorRGBA color = COLORS[c];
        return new Color((float) Math.pow(color.r, 1 / 2.2), (float) Math.pow(color.g, 1 / 2.2), (float) Math.pow(color.b, 1 / 2.2));
    }

    private BodyColors() {}
}

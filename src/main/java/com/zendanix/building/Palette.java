/*
 * A fixed set of eight colors: NAMES and COLORS line up by index, and BlockData's color and
 * BlockWorld's materials use the same index.
 */
package com.zendanix.building;

import com.jme3.math.ColorRGBA;

/** Paleta fija de colores para las piezas. */
public final class Palette {
    public static final String[] NAMES = {
            "Coral", "Azul", "Amarillo", "Verde", "Marfil", "Naranja", "Violeta", "Pizarra"
    };
    public static final ColorRGBA[] COLORS = {
            rgb(.78f, .19f, .16f, 1), rgb(.16f, .36f, .72f, 1),
            rgb(.95f, .70f, .16f, 1), rgb(.19f, .56f, .34f, 1),
            rgb(.86f, .86f, .77f, 1), rgb(.94f, .39f, .13f, 1),
            rgb(.51f, .27f, .68f, 1), rgb(.28f, .34f, .39f, 1)
    };

    private Palette() {}

    // Convierte valores sRGB a espacio lineal con gamma 2.2.
    private static ColorRGBA rgb(float r, float g, float b, float a) {
        // Each channel is raised to the power 2.2, so .5 becomes about .218; alpha stays the same.
        return new ColorRGBA((float) Math.pow(r, 2.2), (float) Math.pow(g, 2.2), (float) Math.pow(b, 2.2), a);
    }
}

/*
 * Named piece sizes in world units; each dimension is between .5 and 8, so every preset passes
 * BlockData's size check.
 */
package com.zendanix.building;

import com.jme3.math.Vector3f;

/** Tamaños predefinidos de pieza. */
public enum BlockPreset {
    BRICK("Ladrillo", 4, 1, 2), CUBE("Cubo", 2, 2, 2),
    PLATE("Placa", 6, .5f, 4), COLUMN("Pilar", 1, 5, 1);

    private final String label;
    private final float x;
    private final float y;
    private final float z;

    BlockPreset(String label, float x, float y, float z) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String label() { return label; }
    /**
     * A new vector is built on each call, so callers may change it.
     */
    public Vector3f size() { return new Vector3f(x, y, z); }
}

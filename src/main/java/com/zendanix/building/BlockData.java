/*
 * Immutable description of one building piece that checks its values when built: id from 1 to
 * 1,000,000, a valid palette index, position within the build limits, each size from .5 to 8, and
 * a rotation near unit length. Its vectors are copied when it is built and again when they are
 * read, so callers cannot change the stored values.
 */
package com.zendanix.building;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/** Datos validados de una pieza, con copias defensivas de sus vectores. */
public record BlockData(long id, Vector3f position, Vector3f size, Quaternion rotation,
                        int color, boolean anchored) {
    public BlockData {
        if (id < 1L || id > 1_000_000L || position == null || size == null
                || rotation == null || color < 0 || color >= Palette.COLORS.length) {
            throw new IllegalArgumentException("Pieza no valida");
        }
        if (!finite(position) || !finite(size)
                || Math.abs(position.x) > 45f
                || Math.abs(position.z) > 45f
                || position.y < -50f || position.y > 50f
                || size.x < .5f || size.y < .5f
                || size.z < .5f || size.x > 8f
                || size.y > 8f || size.z > 8f
                || !Float.isFinite(rotation.norm()) || rotation.norm() < .9f || rotation.norm() > 1.1f) {
            throw new IllegalArgumentException("Posicion, tamano o rotacion fuera de rango");
        }
        position = position.clone();
        size = size.clone();
        rotation = rotation.clone().normalizeLocal();
    }

    private static boolean finite(Vector3f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    /**
     * Each read returns a fresh clone, so changing the result leaves the record unchanged.
     */
    @Override public Vector3f position() { return position.clone(); }
    @Override public Vector3f size() { return size.clone(); }
    @Override public Quaternion rotation() { return rotation.clone(); }
}

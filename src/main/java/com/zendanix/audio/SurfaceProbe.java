/*
 * Finds the ground under the avatar by casting a short downward ray, starting just above the feet,
 * against the baseplate and the block scene. It reports whether the avatar is standing and whether
 * the surface is grass or a block; MovementAudio uses that surface to choose the step sound.
 */
package com.zendanix.audio;

import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;

/** Sondeo con un rayo hacia abajo para clasificar el suelo bajo el avatar. */
public final class SurfaceProbe {
    public enum Surface { GRASS, BLOCK }
    public record Contact(boolean grounded, Surface surface) {}

    private SurfaceProbe() {}

    public static Contact below(Vector3f feet, Spatial baseplate, Spatial blocks) {
        // The ray starts .25 above the feet and, with a .40 limit, reaches .15 below them.
        Ray ray = new Ray(feet.add(0, .25f, 0), new Vector3f(0, -1, 0));
        ray.setLimit(.40f);
        CollisionResults hits = new CollisionResults();
        if (baseplate != null) baseplate.collideWith(ray, hits);
        if (blocks != null) blocks.collideWith(ray, hits);
        for (CollisionResult hit : hits) {
            // Accept horizontal and slightly sloped standable normals, reject walls.
            if (!(hit.getDistance() > .40f) && !(hit.getContactNormal().y < .50f)) {
                return new Contact(true,
                        "Baseplate".equals(hit.getGeometry().getName())
                                ? Surface.GRASS : Surface.BLOCK);
            }
        }
        // With no standable hit the avatar is airborne, and the surface falls back to grass.
        return new Contact(false, Surface.GRASS);
    }
}

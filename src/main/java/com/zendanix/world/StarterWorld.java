/*
 * Supplies a fixed starter layout: an arch of two pillars and a beam, a three-step stair, a
 * stepped tower, a stack of three loose cubes and two side platforms.
 */
package com.zendanix.world;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.zendanix.building.BlockData;

import java.util.ArrayList;
import java.util.List;

public final class StarterWorld {
    private StarterWorld() {}

    public static List<BlockData> blocks() {
        List<BlockData> result = new ArrayList<>();

        add(result, -4f, 2.5f, -2f, 2f, 5f, 2f, 0, true);
        add(result, 4f, 2.5f, -2f, 2f, 5f, 2f, 1, true);
        add(result, 0f, 5.5f, -2f, 8f, 1f, 2f, 2, true);

        add(result, 0f, 0.25f, 4f, 6f, 0.5f, 2f, 4, true);
        add(result, 0f, 0.5f, 2f, 6f, 1f, 2f, 4, true);
        add(result, 0f, 0.75f, 0f, 6f, 1.5f, 2f, 4, true);

        add(result, -10f, 0.5f, -6f, 4f, 1f, 4f, 3, true);
        add(result, -10f, 1.5f, -6f, 2f, 1f, 2f, 5, true);
        add(result, -10f, 2.5f, -6f, 2f, 1f, 2f, 6, true);

        // Only these three cubes are unanchored; their centres step by 2.1 while their size is 2,
        // which leaves about 0.1 between them.
        add(result, 10f, 1f, -4f, 2f, 2f, 2f, 0, false);
        add(result, 10f, 3.1f, -4f, 2f, 2f, 2f, 2, false);
        add(result, 10f, 5.2f, -4f, 2f, 2f, 2f, 1, false);

        add(result, 8f, 0.5f, 4f, 4f, 1f, 2f, 5, true);
        add(result, -8f, 0.5f, 4f, 4f, 1f, 2f, 6, true);

        // Returns an unmodifiable copy, so callers cannot change the layout.
        return List.copyOf(result);
    }

    private static void add(List<BlockData> result, float x, float y, float z, float sx, float sy, float sz, int color, boolean anchored) {
        // Ids follow call order from 1, so reordering the calls renumbers the blocks; every block
        // gets the identity rotation.
        result.add(new BlockData(result.size() + 1, new Vector3f(x, y, z), new Vector3f(sx, sy, sz), new Quaternion(), color, anchored));
    }
}

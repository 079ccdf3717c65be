/*
 * Generates a head mesh by sweeping a ten-point rounded profile through 48 angular steps. Each
 * ring repeats its first column so the texture can wrap without a shared seam vertex. Normals come
 * from the profile slope and texture v from height.
 */
package com.zendanix.player;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

/** Head mesh built by revolving a rounded-box profile around the vertical axis. */
public final class RoundedHead {
    private RoundedHead() {}

    public static Mesh mesh() {
        // The two end rings have radius 0, so the top and bottom close at a single point on the
        // axis.
        float[] y = {-.55f, -.55f, -.535f, -.5f, -.44f, .44f, .5f, .535f, .55f, .55f};
        float[] r = {0f, .43f, .49f, .535f, .55f, .55f, .535f, .49f, .43f, 0f};
        int seg = 48, cols = seg + 1;
        float[] p = new float[y.length * cols * 3], n = new float[p.length], uv = new float[y.length * cols * 2];
        // The grid has 10 rings and 49 columns (490 vertices), and 9 × 48 quads of two triangles
        // each gives 2592 indices.
        int[] idx = new int[(y.length - 1) * seg * 6];
        int v = 0, at = 0;
        for (int ring = 0; ring < y.length; ring++) {
            for (int i = 0; i <= seg; i++, v++) {
                float a = i * FastMath.TWO_PI / seg, c = FastMath.cos(a), s = FastMath.sin(a);
                int k = v * 3;
                p[k] = r[ring] * c; p[k + 1] = y[ring]; p[k + 2] = r[ring] * s;
                // The normal is the profile tangent (dr, dy) from neighbouring rings, turned
                // outward to (dy, -dr). The end rings use one-sided differences: at the top, dy is
                // 0 and dr is -0.43, so the normal points straight up.
                int prev = Math.max(0, ring - 1), next = Math.min(y.length - 1, ring + 1);
                Vector3f normal = new Vector3f((y[next] - y[prev]) * c, -(r[next] - r[prev]), (y[next] - y[prev]) * s).normalizeLocal();
                n[k] = normal.x; n[k + 1] = normal.y; n[k + 2] = normal.z;
                // v maps height linearly: y = -0.55 gives 0, and 0.55 gives 1.
                uv[v * 2] = (float) i / seg; uv[v * 2 + 1] = (y[ring] + .55f) / 1.1f;
                if (ring < y.length - 1 && i < seg) {
                    int lower = v + cols;
                    idx[at++] = v; idx[at++] = lower; idx[at++] = lower + 1;
                    idx[at++] = v; idx[at++] = lower + 1; idx[at++] = v + 1;
                }
            }
        }
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, p);
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, n);
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, uv);
        mesh.setBuffer(VertexBuffer.Type.Index, 3, idx);
        mesh.updateBound();
        return mesh;
    }
}

/*
 * Makes box meshes whose top faces tile a stud texture once per world unit, and loads that texture
 * into a lighting material's diffuse map.
 */
package com.zendanix.world;

import com.jme3.asset.AssetManager;
import com.jme3.asset.TextureKey;
import com.jme3.material.Material;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.texture.Texture;

import java.nio.FloatBuffer;

public final class StudSurface {
    private StudSurface() {}

    public static Box box(float x, float y, float z) {
        Box box = new Box(x, y, z);
        FloatBuffer p = box.getFloatBuffer(VertexBuffer.Type.Position);
        FloatBuffer n = box.getFloatBuffer(VertexBuffer.Type.Normal);
        FloatBuffer uv = box.getFloatBuffer(VertexBuffer.Type.TexCoord);
        for (int i = 0; i < p.limit() / 3; i++) {
            // Upward faces repeat the stud texture once per world unit; other faces sample a small corner patch.
            if (n.get(i * 3 + 1) > 0.5f) {
                // Adding the half extent makes top UVs start at 0; the ground's half size of 40
                // gives 0 to 80, so 80 tiles across.
                uv.put(i * 2, p.get(i * 3) + x);
                uv.put(i * 2 + 1, p.get(i * 3 + 2) + z);
            } else {
                // Position within each four-vertex face picks a corner between 0.01 and 0.05, so
                // side faces stretch a small patch near the texture's corner.
                uv.put(i * 2, 0.01f + ((i % 4 == 1 || i % 4 == 2) ? 0.04f : 0f));
                uv.put(i * 2 + 1, 0.01f + ((i % 4 >= 2) ? 0.04f : 0f));
            }
        }
        // Marks the edited buffer as changed so the renderer uses the new UVs.
        box.getBuffer(VertexBuffer.Type.TexCoord).updateData(uv);
        return box;
    }

    public static void apply(AssetManager assets, Material material) {
        Texture texture = assets.loadTexture(new TextureKey("Textures/plastic-stud.png", true));
        // Repeat wrap is needed because top-face UVs run past 1.
        texture.setWrap(Texture.WrapMode.Repeat);
        texture.setMinFilter(Texture.MinFilter.Trilinear);
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        material.setTexture("DiffuseMap", texture);
    }
}

/*
 * Builds textured clothing shells around a character's box-shaped body parts and keeps them posed
 * with those parts. add creates one wrap node per garment part under a "TopClothing" or
 * "PantsClothing" node. segment fills each wrap with a six-panel shell per bone, slightly larger
 * than the bone's box and textured from that part's atlas rectangles. sync must run whenever bones
 * move: it copies each part's transform onto its wrap and each bone's pose, relative to that part,
 * onto its segment, then repositions the shirt print panels.
 */
package com.zendanix.clothing;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Transform;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.texture.Texture;
import com.zendanix.player.CharacterBodies;

import java.awt.Rectangle;

public final class ClothingMesh {
    private ClothingMesh() {}

    public static void add(Node player, AssetManager assets, ClothingKind kind, String textureId) {
        Texture texture = ClothingTextures.texture(textureId);
        // Without a registered texture nothing is attached at all, rather than an untextured
        // shell.
        if (texture == null) {
            return;
        }
        Node clothing = new Node(kind == ClothingKind.SHIRT ? "TopClothing" : "PantsClothing");
        Material ink = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        ink.setColor("Color", ColorRGBA.White);
        ink.setTexture("ColorMap", texture);
        // All panels share this material; alpha blending lets transparent atlas pixels show the
        // body beneath.
        ink.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        for (String part : ClothingAtlas.parts(kind)) {
            Node wrap = new Node("Cloth:" + part);
            clothing.attachChild(wrap);
            if (part.equals("Torso")) {
                // One atlas rectangle is split by height between a part's bones: the upper torso
                // takes the top 60%, the lower torso the rest.
                segment(player, wrap, part, "UpperTorso", 0, .60f, ink);
                segment(player, wrap, part, "LowerTorso", .60f, 1f, ink);
            } else if (part.endsWith("Arm")) {
                // The part name minus its last three characters is the prefix that selects that
                // side's bones.
                String side = part.substring(0, part.length() - 3);
                segment(player, wrap, part, side + "UpperArm", 0, .5691057f, ink);
                segment(player, wrap, part, side + "Forearm", .5691057f, 1f, ink);
            } else {
                // Parts here also lose a three-character suffix, and their rectangle is shared by
                // three bones cut at about 44% and 82% of its height.
                String side = part.substring(0, part.length() - 3);
                segment(player, wrap, part, side + "Thigh", 0, .44444448f, ink);
                segment(player, wrap, part, side + "Shin", .44444448f, .82222223f, ink);
                segment(player, wrap, part, side + "Foot", .82222223f, 1f, ink);
            }
        }
        player.attachChild(clothing);
        // Syncing at once makes the new shell start in the current pose.
        sync(player);
    }

    private static void segment(Node player, Node wrap, String part, String bone, float from, float to, Material ink) {
        // The bone must be a Geometry in the player tree whose mesh is a Box, or these casts fail.
        Geometry body = (Geometry) player.getChild(bone);
        Box box = (Box) body.getMesh();
        // Growing each half-extent by .004 keeps panels just outside the body box so they do not
        // z-fight with it.
        float x = box.getXExtent() + .004f, y = box.getYExtent() + .004f, z = box.getZExtent() + .004f;
        Node section = new Node("ClothSegment:" + bone);
        section.setUserData("Bone", bone);
        wrap.attachChild(section);
        // Faces 0 and 1 lie on the -z and +z planes, 2 and 3 on -x and +x, 4 on +y and 5 on -y; on
        // side faces corners 0 and 1 form the lower edge.
        float[][] points = {
            {x, -y, -z, -x, -y, -z, -x, y, -z, x, y, -z},
            {-x, -y, z, x, -y, z, x, y, z, -x, y, z},
            {-x, -y, -z, -x, -y, z, -x, y, z, -x, y, -z},
            {x, -y, z, x, -y, -z, x, y, -z, x, y, z},
            {-x, y, z, x, y, z, x, y, -z, -x, y, -z},
            {-x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z},
        };
        for (int face = 0; face < 6; face++) {
            Rectangle r = ClothingAtlas.face(part, face);
            // Side faces sample only this bone's slice [from, to] of the rectangle, while the top
            // and bottom caps use all of it.
            float top = face < 4 ? from : 0, bottom = face < 4 ? to : 1;
            float u0 = (r.x + .5f) / ClothingAtlas.SIZE, u1 = (r.x + r.width - .5f) / ClothingAtlas.SIZE;
            // Half-texel insets sample pixel centres so neighbouring rectangles do not bleed in,
            // and v is flipped because image rows grow downward. Example: r.y=10, r.height=51,
            // top=.6, bottom=1 gives rows 40.5 and 60.5, so v1=1-40.5/SIZE and v0=1-60.5/SIZE.
            float v0 = 1 - (r.y + bottom * (r.height - 1) + .5f) / ClothingAtlas.SIZE;
            float v1 = 1 - (r.y + top * (r.height - 1) + .5f) / ClothingAtlas.SIZE;
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, points[face]);
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[]{u0, v0, u1, v0, u1, v1, u0, v1});
            mesh.setBuffer(VertexBuffer.Type.Index, 3, new int[]{0, 1, 2, 0, 2, 3});
            // The bound is recomputed from the new positions so culling uses the real extent.
            mesh.updateBound();
            Geometry panel = new Geometry("Clothing:" + part + ":" + bone + ":" + face, mesh);
            panel.setMaterial(ink);
            panel.setQueueBucket(RenderQueue.Bucket.Transparent);
            section.attachChild(panel);
        }
    }

    /** Copies the current bone transforms onto the clothing segments and the shirt print panels. */
    public static void sync(Node player) {
        for (String name : new String[]{"TopClothing", "PantsClothing"}) {
            if (player.getChild(name) instanceof Node clothing) {
                for (Spatial spatial : clothing.getChildren()) {
                    Node wrap = (Node) spatial;
                    // The wrap name after "Cloth:" names the part's node in the player tree; wraps
                    // whose part is gone are skipped.
                    Spatial root = player.getChild(wrap.getName().substring("Cloth:".length()));
                    if (root == null) {
                        continue;
                    }
                    // The wrap only lines up with the part while both hang from frames with the
                    // same world transform.
                    wrap.setLocalTransform(root.getLocalTransform().clone());
                    for (Spatial segment : wrap.getChildren()) {
                        Spatial bone = player.getChild((String) segment.getUserData("Bone"));
                        Transform relative = bone.getLocalTransform().clone();
                        // Folding in each ancestor from the bone's parent up to, but excluding,
                        // the part gives the bone's pose in the part's frame; the bone must lie
                        // strictly below the part or the climb reaches null.
                        for (Node parent = bone.getParent(); parent != root; parent = parent.getParent()) {
                            relative.combineWithParent(parent.getLocalTransform());
                        }
                        segment.setLocalTransform(relative);
                    }
                }
            }
        }
        if (player.getChild("ShirtPrint") instanceof Node print) {
            Integer id = (Integer) player.getUserData("BodyId");
            var shape = CharacterBodies.shape(id == null ? 0 : id);
            // bob is the torso's height offset from 1.65, added to both print panels so they rise
            // and fall with it.
            float bob = player.getChild("Torso").getLocalTranslation().y - 1.65f;
            print.getChild("Print:Lower").setLocalScale(shape.torso(), 1, 1);
            print.getChild("Print:Lower").setLocalTranslation(.575f * shape.torso(), 1.075f + bob, -(.35f * shape.depth() + .009f));
            Spatial upper = print.getChild("Print:Upper");
            Quaternion q = player.getChild("Waist").getLocalRotation();
            upper.setLocalScale(shape.torso(), 1, 1);
            // The offset is rotated by the waist before being lifted, so the upper panel swings
            // with the waist; its rotation is the waist's composed with a half turn about y.
            upper.setLocalTranslation(q.mult(new Vector3f(.575f * shape.torso(), 0, -(.35f * shape.depth() + .009f))).addLocal(0, 1.49f + bob, 0));
            upper.setLocalRotation(q.mult(new Quaternion().fromAngles(0, FastMath.PI, 0)));
        }
    }
}

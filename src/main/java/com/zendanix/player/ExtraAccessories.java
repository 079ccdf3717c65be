/*
 * Builds accessory meshes on a player node from integer codes: head picks one hat layout from its
 * hat number, and body adds back, front, shoulder and face pieces from an AvatarStyle. Each piece
 * is a flat-colored geometry made through the mat, box and sphere helpers. Pieces are grouped
 * under a named child node of the player, one node per slot. Positions are in the player's local
 * space, with face and front pieces at negative z and back pieces at positive z. Materials are
 * created on each call and shared among the pieces that call builds.
 */
package com.zendanix.player;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Quad;
import com.jme3.scene.shape.Sphere;
import com.jme3.scene.shape.Torus;

public final class ExtraAccessories {

    private ExtraAccessories() {
    }

    /**
     * Hat codes 7 through 14 each get their own hood tint. Every other code gets the dark default,
     * including the codes 0 to 6 that head also draws as hoods.
     */
    public static ColorRGBA hoodColor(int hat) {
        return switch (hat) {
            case 7 -> new ColorRGBA(.72f,.87f,1f,1f);
            case 8 -> new ColorRGBA(.55f,.06f,.015f,1f);
            case 9 -> new ColorRGBA(.015f,.35f,.14f,1f);
            case 10 -> new ColorRGBA(.15f,.025f,.3f,1f);
            case 11 -> new ColorRGBA(.75f,.43f,.02f,1f);
            case 12 -> new ColorRGBA(.025f,.025f,.055f,1f);
            case 13 -> new ColorRGBA(.015f,.25f,.45f,1f);
            case 14 -> new ColorRGBA(.5f,.015f,.06f,1f);
            default -> new ColorRGBA(.065f,.08f,.14f,1f);
        };
    }

    /**
     * Every accessory uses the unshaded definition, so colors stay flat whatever the scene
     * lighting. Each call returns a new material, which callers then share across several
     * geometries.
     */
    private static Material mat(AssetManager assets, ColorRGBA color) {
        Material material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", color);
        return material;
    }

    /**
     * w, h and d go to Box as half extents, so a box spans twice those sizes around (x, y, z); the
     * collar with w .92, for example, is 1.84 wide. The geometry is returned so callers can rotate
     * or scale it after it is attached.
     */
    private static Geometry box(Node parent, String name, float x, float y, float z, float w, float h, float d, Material material) {
        Geometry geometry = new Geometry(name, new Box(w, h, d));
        geometry.setMaterial(material);
        geometry.setLocalTranslation(x, y, z);
        parent.attachChild(geometry);
        return geometry;
    }

    /**
     * The sphere uses 10 z samples and 12 radial samples. The returned geometry can be rescaled,
     * as the cap dome and the crown crystals are.
     */
    private static Geometry sphere(Node parent, String name, float x, float y, float z, float radius, Material material) {
        Geometry geometry = new Geometry(name, new Sphere(10, 12, radius));
        geometry.setMaterial(material);
        geometry.setLocalTranslation(x, y, z);
        parent.attachChild(geometry);
        return geometry;
    }

    /**
     * Builds a flat four-cornered wing as the two triangles (0,1,2) and (0,2,3) over one quad. s
     * mirrors every x across the center, so the left wing is the right wing flipped.
     */
    private static void wing(Node parent, boolean left, Material material) {
        float s = left ? -1f : 1f;
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, new float[]{
                s * .35f, 2.20f, .70f, s * 1.90f, 3.05f, .90f,
                s * 1.65f, 1.35f, .90f, s * .55f, .80f, .75f});
        mesh.setBuffer(VertexBuffer.Type.Index, 3, new int[]{0, 1, 2, 0, 2, 3});
        // Computes the bounding volume from the positions just set, since a hand-built mesh has no
        // matching bound until this runs.
        mesh.updateBound();
        Geometry geometry = new Geometry("Wing", mesh);
        geometry.setMaterial(material);
        // Mirroring reverses the triangle winding, so culling is turned off to draw both faces.
        // The setting lives on the material, so every geometry sharing that material stops culling
        // too.
        material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        parent.attachChild(geometry);
    }

    /**
     * Branch order matters: 17 is tested before the hood range, so every code up to 14 becomes a
     * hood, including zero and negatives. Code 15 becomes a cap, and 16 or anything above 17
     * becomes a tiara. Accent gets a glow color for hood codes 8 to 12 and white otherwise, so the
     * tiara is always white.
     */
    public static void head(Node player, AssetManager assets, int hat) {
        Node attachment = new Node("Accessory");
        player.attachChild(attachment);
        Material accent = mat(assets, hat == 8 ? new ColorRGBA(1f,.55f,.08f,1f)
                : hat == 9 ? new ColorRGBA(.5f,1f,.55f,1f)
                : hat == 10 ? new ColorRGBA(.8f,.35f,1f,1f)
                : hat == 11 || hat == 12 ? new ColorRGBA(1f,.82f,.22f,1f)
                : ColorRGBA.White);
        if (hat == 17) {
            Material gold = mat(assets, new ColorRGBA(1f,.80f,.28f,1f));
            Material cyan = mat(assets, new ColorRGBA(.4f,.95f,1f,1f));
            Material dark = mat(assets, new ColorRGBA(.025f,.035f,.09f,1f));
            // Two flat rings at different heights: an inner gold one at y 3.46 with radius .71,
            // and an outer cyan one at 4.25 with radius .94.
            for (int ring = 0; ring < 2; ring++) {
                Geometry band = new Geometry("GenesisOrbit", new Torus(8, 36, .04f, ring == 0 ? .71f : .94f));
                band.setMaterial(ring == 0 ? gold : cyan);
                // A quarter turn about X lays the torus level so it circles the head; the halo and
                // tiara band use the same turn.
                band.rotate(FastMath.HALF_PI, 0f, 0f);
                band.setLocalTranslation(0f, ring == 0 ? 3.46f : 4.25f, 0f);
                attachment.attachChild(band);
            }
            // Eight crown points at 45-degree steps on a circle of radius .62. Point 2, for
            // example, has angle π/2, so x is 0 and z is .62. The crystals alternate gold and cyan
            // by parity.
            for (int point = 0; point < 8; point++) {
                float angle = point * FastMath.TWO_PI / 8f;
                float x = FastMath.cos(angle) * .62f;
                float z = FastMath.sin(angle) * .62f;
                box(attachment, "GenesisCrown", x, 3.65f, z, .12f, .26f, .12f, dark);
                Geometry crystal = sphere(attachment, "GenesisCrystal", x, 3.98f, z, .13f, point % 2 == 0 ? gold : cyan);
                // Stretching the sphere 1.7 upward and narrowing it to .6 makes an upright
                // crystal.
                crystal.setLocalScale(.60f, 1.7f, .60f);
            }
            Geometry logo = new Geometry("GenesisRealLogo", new Quad(.52f, .52f));
            Material logoMat = mat(assets, ColorRGBA.White);
            logoMat.setTexture("ColorMap", assets.loadTexture("Interface/tumbriki-logo.png"));
            // Alpha blending lets the texture's transparent areas show what is behind it, and the
            // Transparent bucket sorts the quad with other see-through geometry.
            logoMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            logo.setMaterial(logoMat);
            logo.setQueueBucket(RenderQueue.Bucket.Transparent);
            logo.rotate(0f, FastMath.PI, 0f);
            // A Quad starts at its corner and faces +z. The half turn about Y points it toward -z
            // and mirrors it, so it spans x from .26 down to -.26, centered, with z -.79 placing
            // it on the front.
            logo.setLocalTranslation(.26f, 3.45f, -.79f);
            attachment.attachChild(logo);
            attachment.attachChild(AccessoryEffects.sparkles(gold, 3.85f, 1.10f));
            attachment.attachChild(AccessoryEffects.sparkles(cyan, 3.50f, .88f));
        } else if (hat <= 14) {
            Material shadow = mat(assets, hoodColor(hat));
            sphere(attachment, "DominusHood", 0f, 3.03f, 0f, .82f, shadow);
            box(attachment, "HoodLeft", -.68f, 2.85f, 0f, .18f, .70f, .52f, shadow);
            box(attachment, "HoodRight", .68f, 2.85f, 0f, .18f, .70f, .52f, shadow);
            box(attachment, "Collar", 0f, 2.25f, 0f, .92f, .12f, .56f, shadow);
            box(attachment, "FaceOpening", 0f, 2.94f, -.86f, .46f, .43f, .035f, mat(assets, new ColorRGBA(.005f,.008f,.018f,1f)));
            // The eyes sit at z -.91 with depth .02, reaching -.93. That is in front of the
            // opening box's front face at -.86 - .035 = -.895, so the opening does not hide them.
            box(attachment, "LeftEye", -.22f, 3.00f, -.91f, .12f, .035f, .02f, accent);
            box(attachment, "RightEye", .22f, 3.00f, -.91f, .12f, .035f, .02f, accent);
            box(attachment, "LeftTrim", -.61f, 2.85f, -.56f, .035f, .63f, .035f, accent);
            box(attachment, "RightTrim", .61f, 2.85f, -.56f, .035f, .63f, .035f, accent);
            // Even hood codes get two crests tilted .35 radians in opposite directions; odd codes
            // get a level halo ring instead.
            if (hat % 2 == 0) {
                box(attachment, "LeftCrest", -.62f, 3.80f, 0f, .10f, .40f, .12f, accent).rotate(0f, 0f, -.35f);
                box(attachment, "RightCrest", .62f, 3.80f, 0f, .10f, .40f, .12f, accent).rotate(0f, 0f, .35f);
            } else {
                Geometry halo = new Geometry("DominusHalo", new Torus(8, 24, .03f, .85f));
                halo.setMaterial(accent);
                halo.rotate(FastMath.HALF_PI, 0f, 0f);
                halo.setLocalTranslation(0f, 3.85f, 0f);
                attachment.attachChild(halo);
            }
            attachment.attachChild(AccessoryEffects.sparkles(accent, 3.20f, 1.03f));
        } else if (hat == 15) {
            Material blue = mat(assets, new ColorRGBA(.05f,.30f,.65f,1f));
            Geometry dome = sphere(attachment, "Cap", 0f, 3.38f, 0f, .62f, blue);
            // Halving the y scale flattens the sphere into a dome reaching .31 above and below its
            // center.
            dome.setLocalScale(1f, .5f, 1f);
            box(attachment, "CapBill", 0f, 3.40f, -.58f, .65f, .045f, .55f, blue);
        } else {
            Geometry crown = new Geometry("TiaraBand", new Torus(6, 24, .07f, .6f));
            crown.setMaterial(accent);
            crown.rotate(FastMath.HALF_PI, 0f, 0f);
            crown.setLocalTranslation(0f, 3.4f, 0f);
            attachment.attachChild(crown);
            for (int i = 0; i < 5; i++) {
                // The gems run at x = -.5, -.25, 0, .25, .5 across z -.35, and only the middle one
                // (i == 2) is raised by .18.
                sphere(attachment, "TiaraGem", -.5f + i * .25f, 3.5f + (i == 2 ? .18f : 0f), -.35f, .12f, accent);
            }
        }
    }

    /**
     * Reads four slot codes from style. Each slot with a positive code gets its own named node;
     * codes 1 to 4 draw pieces, and any other positive code leaves that node empty. The five
     * materials are created on every call, even when no slot uses them.
     */
    public static void body(Node player, AssetManager assets, AvatarStyle style) {
        Material dark = mat(assets, new ColorRGBA(.035f,.09f,.15f,1f));
        Material gold = mat(assets, new ColorRGBA(1f,.72f,.15f,1f));
        Material cyan = mat(assets, new ColorRGBA(.25f,.85f,1f,1f));
        Material green = mat(assets, new ColorRGBA(.10f,.75f,.30f,1f));
        Material white = mat(assets, ColorRGBA.White);
        if (style.back() > 0) {
            Node back = new Node("BackAccessory");
            player.attachChild(back);
            switch (style.back()) {
                case 1 -> { box(back, "Backpack", 0f, 1.7f, .65f, .58f, .67f, .25f, dark);
                            box(back, "Pocket", 0f, 1.45f, .94f, .42f, .27f, .08f, gold); }
                case 2 -> { wing(back, true, cyan); wing(back, false, cyan);
                            back.attachChild(AccessoryEffects.sparkles(white, 2.2f, 1.5f)); }
                // Two closed cylinders at x ±.36 are turned upright. Each tank is 1.35 long around
                // y 1.7, so its bottom end is near 1.025, and the glow box centered at .94 with
                // half height .2 spans .74 to 1.14, covering that end.
                case 3 -> { for (float x : new float[]{-.36f, .36f}) {
                                Geometry tank = new Geometry("RocketTank", new Cylinder(2, 12, .23f, 1.35f, true));
                                tank.setMaterial(white); tank.rotate(FastMath.HALF_PI, 0f, 0f);
                                tank.setLocalTranslation(x, 1.7f, .65f); back.attachChild(tank);
                                box(back, "RocketGlow", x, .94f, .65f, .16f, .20f, .16f, cyan); } }
                case 4 -> { box(back, "Sword", 0f, 1.9f, .70f, .12f, 1.15f, .09f, cyan).rotate(0f,0f,-.5f);
                            box(back, "Guard", -.4f, 2.65f, .74f, .42f, .06f, .12f, gold).rotate(0f,0f,-.5f); }
                default -> { }
            }
        }
        if (style.front() > 0) {
            Node front = new Node("FrontAccessory");
            player.attachChild(front);
            switch (style.front()) {
                case 1 -> { box(front, "Ribbon", 0f, 2.10f, -.45f, .12f, .25f, .05f, cyan);
                            sphere(front, "Medal", 0f, 1.75f, -.49f, .22f, gold); }
                case 2 -> { box(front, "Sash", 0f, 1.65f, -.43f, .13f, .84f, .045f, gold).rotate(0f,0f,-.6f); }
                case 3 -> { sphere(front, "Core", 0f, 1.70f, -.50f, .28f, cyan);
                            front.attachChild(AccessoryEffects.sparkles(cyan, 1.7f, .45f)); }
                case 4 -> { box(front, "Pouch", 0f, 1.50f, -.55f, .50f, .30f, .17f, dark);
                            box(front, "Buckle", 0f, 1.55f, -.75f, .12f, .08f, .035f, gold); }
                default -> { }
            }
        }
        if (style.shoulder() > 0) {
            Node shoulders = new Node("ShoulderAccessory");
            player.attachChild(shoulders);
            // The pets in cases 1 to 3 sit only on the negative-x shoulder given by side. Case 4
            // places its two pauldrons at ±1.00 directly.
            float side = -.98f;
            switch (style.shoulder()) {
                case 1 -> { sphere(shoulders, "Parrot", side, 2.65f, .0f, .25f, green);
                            sphere(shoulders, "ParrotHead", side, 2.97f, -.05f, .19f, green);
                            box(shoulders, "Beak", side, 2.98f, -.26f, .08f, .06f, .10f, gold); }
                case 2 -> { sphere(shoulders, "Dragon", side, 2.65f, 0f, .27f, cyan);
                            sphere(shoulders, "DragonHead", side, 2.95f, -.15f, .21f, cyan);
                            // The wing is shifted a further .24 outward, to x -1.22, and tilted .4
                            // radians.
                            box(shoulders, "DragonWing", side - .24f, 2.80f, .05f, .25f, .12f, .15f, gold).rotate(0f,0f,.4f); }
                case 3 -> { box(shoulders, "RobotBody", side, 2.65f, 0f, .24f, .24f, .20f, white);
                            box(shoulders, "RobotHead", side, 3.00f, 0f, .26f, .14f, .21f, dark);
                            box(shoulders, "RobotEyes", side, 3.00f, -.23f, .17f, .04f, .025f, cyan); }
                case 4 -> { box(shoulders, "LeftPauldron", -1.00f, 2.40f, 0f, .36f, .20f, .40f, dark);
                            box(shoulders, "RightPauldron", 1.00f, 2.40f, 0f, .36f, .20f, .40f, dark); }
                default -> { }
            }
        }
        if (style.face() > 0) {
            Node face = new Node("FaceAccessory");
            player.attachChild(face);
            switch (style.face()) {
                case 1 -> { box(face, "LeftLens", -.25f, 2.95f, -.59f, .20f, .12f, .045f, dark);
                            box(face, "RightLens", .25f, 2.95f, -.59f, .20f, .12f, .045f, dark);
                            box(face, "Bridge", 0f, 2.95f, -.60f, .08f, .03f, .035f, gold); }
                case 2 -> { box(face, "Visor", 0f, 2.95f, -.60f, .49f, .16f, .06f, cyan); }
                case 3 -> { box(face, "Mask", 0f, 2.60f, -.58f, .38f, .18f, .08f, dark);
                            sphere(face, "Filter", 0f, 2.58f, -.75f, .14f, gold); }
                case 4 -> { box(face, "Antifaz", 0f, 2.96f, -.60f, .49f, .10f, .05f, mat(assets, new ColorRGBA(.55f,.10f,.80f,1f)));
                            sphere(face, "Star", 0f, 3.10f, -.66f, .10f, gold); }
                default -> { }
            }
            // Hoods cover the face, so push face pieces out in front of them
            if (style.hat() >= 6 && style.hat() <= 14) {
                // Each face piece moves .37 toward -z. The lenses at -.59, for example, end at
                // -.96, ahead of the hood's face opening at -.86.
                for (Spatial child : face.getChildren()) {
                    child.move(0f, 0f, -.37f);
                }
            }
        }
    }
}

/*
 * Builds a jME scene-graph avatar from an AvatarStyle and rebuilds it when the style changes.
 * create assembles the body, head, limbs, hat, cape, shirt print, clothing meshes and aura under
 * one Node. At the end it records marker values in user data. applyStyle compares those markers
 * with a new style and current texture readiness; on any mismatch it calls create and moves the
 * new children into the existing node. The part, glow and material helpers supply box geometry,
 * unlit materials that draw both faces, and lit materials.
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
import com.jme3.texture.Texture;
import com.zendanix.clothing.ClothingKind;
import com.zendanix.clothing.ClothingMesh;
import com.zendanix.clothing.ClothingTextures;
import com.zendanix.clothing.FounderWardrobe;

import java.util.List;

/**
 * Static factory with a private constructor; every avatar is a plain Node whose identity and state
 * live in user data and attached controls.
 */
public final class PlayerModel {
    public static final float HEIGHT = 3.4f;

    private PlayerModel() {}

    public static Node create(AssetManager assets) {
        return create(assets, AvatarStyle.DEFAULT);
    }

    /**
     * The style indices for torso, skin, legs and limb colours index BodyColors.COLORS directly,
     * so any index outside that array throws. Callers that need rebuilds should call applyStyle
     * afterwards, because it depends on the user data written at the end.
     */
    public static Node create(AssetManager assets, AvatarStyle style) {
        Node player = new Node("Player");
        player.addControl(new AvatarMotion());
        Material torso = material(assets, BodyColors.COLORS[style.torso()]);
        Material skin = material(assets, BodyColors.COLORS[style.skin()]);
        Material legs = material(assets, BodyColors.COLORS[style.legs()]);

        AvatarRig.torso(player, torso);
        Geometry head;
        // Head shape by style.head(): 1 sphere, 2 RoundedHead mesh, 3 and 4 cylinders with 6 or 8
        // radial samples, 5 a four-sided cylinder, 6 a flattened box that also gets robot details,
        // and any other value a 0.55 cube.
        if (style.head() == 1) head = new Geometry("Head", new Sphere(12, 16, 0.55f));
        else if (style.head() == 2) head = new Geometry("Head", RoundedHead.mesh());
        else if (style.head() == 3 || style.head() == 4)
            head = new Geometry("Head", new Cylinder(2, style.head() == 3 ? 6 : 8, 0.62f, 1.05f, true));
        else if (style.head() == 5) head = new Geometry("Head", new Cylinder(2, 4, 0.68f, 0.95f, true));
        else if (style.head() == 6) head = new Geometry("Head", new Box(0.58f, 0.5f, 0.5f));
        else head = new Geometry("Head", new Box(0.55f, 0.55f, 0.55f));
        // The rest rotation is cloned before the head is moved or rotated, so it holds the mesh's
        // untouched orientation for later reference under this key.
        head.setUserData("HeadRestRotation", head.getLocalRotation().clone());
        head.setMaterial(skin);
        head.setLocalTranslation(0f, 2.85f, 0f);
        player.attachChild(head);
        // Robot details go on a sibling node placed in player coordinates at head height, rather
        // than as children of the head geometry; their z of -0.53 sits just in front of the box
        // face at -0.5.
        if (style.head() == 6) {
            Node details = new Node("RobotHeadDetail");
            player.attachChild(details);
            Material dark = glow(assets, new ColorRGBA(0.025f, 0.05f, 0.08f, 1f));
            Material light = glow(assets, new ColorRGBA(0.25f, 0.9f, 1f, 1f));
            part(details, "RobotEyeLeft", -0.22f, 2.96f, -0.53f, 0.12f, 0.06f, 0.025f, dark);
            part(details, "RobotEyeRight", 0.22f, 2.96f, -0.53f, 0.12f, 0.06f, 0.025f, dark);
            part(details, "RobotMouth", 0f, 2.62f, -0.53f, 0.22f, 0.035f, 0.025f, dark);
            part(details, "RobotAntenna", 0f, 3.47f, 0f, 0.035f, 0.15f, 0.035f, dark);
            Geometry antennaTip = new Geometry("RobotAntennaTip", new Sphere(8, 10, 0.09f));
            antennaTip.setMaterial(light);
            antennaTip.setLocalTranslation(0f, 3.68f, 0f);
            details.attachChild(antennaTip);
        }

        // Both arms and the right leg get their own materials. The left leg shares the
        // style.legs() material created above.
        AvatarRig.arm(player, "Left", -0.95f, material(assets, BodyColors.COLORS[style.leftArmColor()]));
        AvatarRig.arm(player, "Right", 0.95f, material(assets, BodyColors.COLORS[style.rightArmColor()]));
        AvatarRig.leg(player, "Left", -0.35f, legs);
        AvatarRig.leg(player, "Right", 0.35f, material(assets, BodyColors.COLORS[style.rightLegColor()]));
        // Called after every limb is attached, so the body fit can reach all parts.
        CharacterBodies.fit(player, style.body());
        player.setUserData("AnimationId", style.animation());

        if (style.hat() > 0) addHat(player, assets, style.hat());
        if (style.cape()) addCape(player, assets);
        ExtraAccessories.body(player, assets, style);

        // A null texture means this shirt has no print (or it is not available yet), and the print
        // panels are skipped; ShirtReady then records false.
        Texture shirtPrint = ClothingTextures.texture(style.shirt());
        if (shirtPrint != null) {
            Node print = new Node("ShirtPrint");
            player.attachChild(print);
            Material printMat = glow(assets, ColorRGBA.White);
            printMat.setTexture("ColorMap", shirtPrint);
            printMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            // Two quads split the print around the waist: the lower one is 0.415 tall and the
            // upper one 0.735, 1.15 in total.
            for (int side = 0; side < 2; side++) {
                float height = side == 0 ? 0.415f : 0.735f;
                Quad panel = new Quad(1.15f, height);
                // Texture split at the lower panel's share of the total print height
                float v0 = side == 0 ? 0f : 0.36086956f, v1 = side == 0 ? 0.36086956f : 1f;
                // Remaps each quad's texture coordinates to its slice of the image, because a
                // default Quad would stretch the whole texture over each panel. 0.415 / 1.15 =
                // 0.3609 gives the split.
                panel.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[]{0f, v0, 1f, v0, 1f, v1, 0f, v1});
                Geometry face = new Geometry(side == 0 ? "Print:Lower" : "Print:Upper", panel);
                face.setMaterial(printMat);
                face.setQueueBucket(RenderQueue.Bucket.Transparent);
                // A Quad spans x from 0 to 1.15 facing +Z. Turning it half a circle about Y makes
                // it face -Z (the avatar's front, where the eyes sit) and span x from -1.15 to 0,
                // so shifting x by 0.575 centres it. The lower panel tops out at 1.075 + 0.415 =
                // 1.49, which is where the upper panel starts.
                face.rotate(0f, (float) Math.PI, 0f);
                face.setLocalTranslation(0.575f, side == 0 ? 1.075f : 1.49f, -0.359f);
                print.attachChild(face);
            }
        }
        ClothingMesh.add(player, assets, ClothingKind.SHIRT, style.top());
        ClothingMesh.add(player, assets, ClothingKind.PANTS, style.pants());
        // The two-layer sparkle aura appears for body 4 or when either the top or the shirt is
        // founder-exclusive.
        if (style.body() == 4 || FounderWardrobe.exclusive(style.top())
                || FounderWardrobe.exclusive(style.shirt())) {
            Node aura = new Node("FounderAura");
            player.attachChild(aura);
            aura.attachChild(AccessoryEffects.sparkles(glow(assets, new ColorRGBA(1f, 0.85f, 0.4f, 1f)), 1.65f, 0.83f));
            aura.attachChild(AccessoryEffects.sparkles(glow(assets, ColorRGBA.White), 1.6f, 0.63f));
        }
        // Sync runs only after both shirt and pants meshes are added.
        ClothingMesh.sync(player);
        // These markers are what applyStyle compares. GarmentReady is a bitmask: 1 if the top's
        // texture is loaded, 2 if the pants' texture is loaded.
        player.setUserData("GarmentKey", style.top() + "|" + style.pants());
        player.setUserData("GarmentReady", garmentReady(style));
        player.setUserData("StyleKey", style.key());
        player.setUserData("ShirtKey", style.shirt());
        player.setUserData("ShirtReady", shirtPrint != null);
        return player;
    }

    /**
     * Only called with hat > 0. Values of 7 and above are fully handled by ExtraAccessories; 1 to
     * 3 are a brim plus a crown, 4 a halo, 5 a crystal ring, and 6 (or any other value below 7 not
     * matched) a hood.
     */
    private static void addHat(Node player, AssetManager assets, int hat) {
        if (hat >= 7) { ExtraAccessories.head(player, assets, hat); return; }
        Node hatNode = new Node("Accessory");
        player.attachChild(hatNode);
        ColorRGBA hatColor = hat == 1 ? new ColorRGBA(1f, 0.65f, 0.05f, 1f)
                : hat == 2 ? new ColorRGBA(1f, 0.32f, 0.07f, 1f) : new ColorRGBA(0.1f, 0.12f, 0.18f, 1f);
        Material hatMat = material(assets, hatColor);
        if (hat <= 3) {
            part(hatNode, "HatBrim", 0f, 3.42f, 0f, 0.75f, 0.08f, 0.72f, hatMat);
            // Hat 2 uses a cylinder whose first radius is 0.001, which makes a cone. Its tilt is
            // flipped relative to the other crowns so the point ends up on top.
            Geometry top = hat == 2
                    ? new Geometry("Hat", new Cylinder(2, 12, 0.001f, 0.58f, 0.95f, true, false))
                    : new Geometry("Hat", new Cylinder(2, 16, 0.6f, hat == 1 ? 0.3f : 0.85f, true));
            top.rotate(hat == 2 ? (float) -Math.PI / 2f : (float) Math.PI / 2f, 0f, 0f);
            top.setLocalTranslation(0f, hat == 1 ? 3.6f : 3.9f, 0f);
            top.setMaterial(hatMat);
            hatNode.attachChild(top);
            return;
        }
        if (hat == 4) {
            Material gold = glow(assets, new ColorRGBA(1f, 0.78f, 0.25f, 1f));
            Geometry halo = new Geometry("SolarHalo", new Torus(8, 32, 0.055f, 0.74f));
            halo.setMaterial(gold);
            halo.rotate((float) Math.PI / 2f, 0f, 0f);
            halo.setLocalTranslation(0f, 3.8f, 0f);
            hatNode.attachChild(halo);
            hatNode.attachChild(AccessoryEffects.sparkles(gold, 3.85f, 0.88f));
        } else if (hat == 5) {
            Material crystal = glow(assets, new ColorRGBA(0.38f, 0.9f, 1f, 1f));
            // One diamond mesh is shared by all eight spikes. With i * TWO_PI / 8 they sit every
            // 45 degrees on a 0.58 radius circle around the head.
            Mesh shard = diamond();
            for (int i = 0; i < 8; i++) {
                float angle = i * FastMath.TWO_PI / 8f;
                Geometry spike = new Geometry("Crystal", shard);
                spike.setMaterial(crystal);
                spike.setLocalTranslation(FastMath.cos(angle) * 0.58f, 3.6f, FastMath.sin(angle) * 0.58f);
                hatNode.attachChild(spike);
            }
            hatNode.attachChild(AccessoryEffects.sparkles(crystal, 3.7f, 0.85f));
        } else {
            Material night = material(assets, new ColorRGBA(0.065f, 0.08f, 0.14f, 1f));
            Material frost = glow(assets, ColorRGBA.White);
            Geometry hood = new Geometry("BorealHood", new Sphere(12, 16, 0.82f));
            hood.setMaterial(night);
            hood.setLocalTranslation(0f, 3.03f, 0f);
            hatNode.attachChild(hood);
            part(hatNode, "HoodLeft", -0.68f, 2.85f, 0f, 0.18f, 0.7f, 0.52f, night);
            part(hatNode, "HoodRight", 0.68f, 2.85f, 0f, 0.18f, 0.7f, 0.52f, night);
            part(hatNode, "HoodCollar", 0f, 2.25f, 0f, 0.92f, 0.12f, 0.56f, night);
            part(hatNode, "HoodFace", 0f, 2.94f, -0.86f, 0.46f, 0.43f, 0.035f, glow(assets, new ColorRGBA(0.005f, 0.008f, 0.018f, 1f)));
            part(hatNode, "LeftEye", -0.22f, 3f, -0.91f, 0.12f, 0.035f, 0.02f, frost);
            part(hatNode, "RightEye", 0.22f, 3f, -0.91f, 0.12f, 0.035f, 0.02f, frost);
            part(hatNode, "LeftSilverTrim", -0.61f, 2.85f, -0.56f, 0.035f, 0.63f, 0.035f, frost);
            part(hatNode, "RightSilverTrim", 0.61f, 2.85f, -0.56f, 0.035f, 0.63f, 0.035f, frost);
            hatNode.attachChild(AccessoryEffects.sparkles(frost, 3.2f, 1.05f));
        }
    }

    /**
     * Six vertices: an apex at y 0.38, four points on a 0.13 radius square at y 0, and a lower tip
     * at y -0.2. The eight triangles fan from the apex and the tip to each edge of that square.
     */
    private static Mesh diamond() {
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, new float[]{
                0f, 0.38f, 0f, -0.13f, 0f, 0f, 0f, 0f, 0.13f, 0.13f, 0f, 0f,
                0f, 0f, -0.13f, 0f, -0.2f, 0f});
        mesh.setBuffer(VertexBuffer.Type.Index, 3, new int[]{
                0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 1, 5, 2, 1, 5, 3, 2, 5, 4, 3, 5, 1, 4});
        mesh.updateBound();
        return mesh;
    }

    /**
     * The cloth is one quad behind the back (positive z) that widens from 1.28 at the shoulders to
     * 1.9 at the hem. It uses an unlit material so both faces show without normals.
     */
    private static void addCape(Node player, AssetManager assets) {
        Node cape = new Node("AdminCape");
        player.attachChild(cape);
        Mesh cloth = new Mesh();
        cloth.setBuffer(VertexBuffer.Type.Position, 3, new float[]{
                -0.64f, 2.42f, 0.46f, -0.95f, 0.38f, 0.8f, 0.95f, 0.38f, 0.8f, 0.64f, 2.42f, 0.46f});
        cloth.setBuffer(VertexBuffer.Type.Index, 3, new int[]{0, 1, 2, 0, 2, 3});
        cloth.updateBound();
        Geometry body = new Geometry("CapeCloth", cloth);
        body.setMaterial(glow(assets, new ColorRGBA(0.025f, 0.1f, 0.18f, 1f)));
        cape.attachChild(body);

        Material gold = glow(assets, new ColorRGBA(1f, 0.73f, 0.25f, 1f));
        part(cape, "CapeHem", 0f, 0.4f, 0.81f, 0.96f, 0.045f, 0.025f, gold);
        // The edge strips are tilted by 0.15 radians in opposite directions to follow the cloth
        // widening toward the hem.
        part(cape, "CapeEdgeLeft", -0.8f, 1.39f, 0.65f, 0.035f, 1.03f, 0.025f, gold)
                .rotate(0f, 0f, -0.15f);
        part(cape, "CapeEdgeRight", 0.8f, 1.39f, 0.65f, 0.035f, 1.03f, 0.025f, gold)
                .rotate(0f, 0f, 0.15f);
        Geometry emblem = new Geometry("TumbrikiCapeLogo", new Quad(0.9f, 0.9f));
        Material emblemMat = glow(assets, ColorRGBA.White);
        emblemMat.setTexture("ColorMap", assets.loadTexture("Interface/tumbriki-logo.png"));
        emblemMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        emblem.setQueueBucket(RenderQueue.Bucket.Transparent);
        emblem.setMaterial(emblemMat);
        emblem.setLocalTranslation(-0.45f, 1.05f, 0.73f);
        cape.attachChild(emblem);
        cape.addControl(new AccessoryEffects.CapeMotion());
    }

    /**
     * Returns early only if the style key, shirt id, shirt readiness, garment ids and garment
     * readiness all match what was stored. A style whose textures finish loading after the first
     * build therefore triggers one more rebuild.
     */
    public static void applyStyle(Node player, AssetManager assets, AvatarStyle style) {
        Long marker = player.getUserData("StyleKey");
        // ShirtReady is compared with ClothingTextures.loaded for the shirt, while create stored
        // whether a print texture was returned; the two must agree for the early return.
        if (marker != null && marker.longValue() == style.key()
                && style.shirt().equals(player.getUserData("ShirtKey"))
                && Boolean.valueOf(ClothingTextures.loaded(style.shirt())).equals(player.getUserData("ShirtReady"))
                && (style.top() + "|" + style.pants()).equals(player.getUserData("GarmentKey"))
                && Integer.valueOf(garmentReady(style)).equals(player.getUserData("GarmentReady"))) return;
        // The avatar is rebuilt in full and its children are moved into the existing node. This
        // keeps the caller's Node reference and the player's own controls, while the replacement's
        // AvatarMotion control is dropped with it.
        Node replacement = create(assets, style);
        player.detachAllChildren();
        // The children are copied first because attaching a spatial to a new parent removes it
        // from the replacement's child list, which would change the list while it is being
        // iterated.
        for (Spatial child : List.copyOf(replacement.getChildren())) player.attachChild(child);
        player.setUserData("BodyId", style.body());
        player.setUserData("AnimationId", style.animation());
        player.setUserData("StyleKey", style.key());
        player.setUserData("ShirtKey", style.shirt());
        player.setUserData("ShirtReady", replacement.getUserData("ShirtReady"));
        player.setUserData("GarmentKey", style.top() + "|" + style.pants());
        player.setUserData("GarmentReady", garmentReady(style));
    }

    /**
     * For example, a loaded top with unloaded pants gives 1, and both loaded gives 3.
     */
    private static int garmentReady(AvatarStyle style) {
        return (ClothingTextures.loaded(style.top()) ? 1 : 0)
                | (ClothingTextures.loaded(style.pants()) ? 2 : 0);
    }

    /**
     * Box takes half-extents, so w, h and d are half the width, height and depth. The geometry is
     * returned so callers can rotate it further.
     */
    private static Geometry part(Node parent, String name, float x, float y, float z, float w, float h, float d, Material material) {
        Geometry geom = new Geometry(name, new Box(w, h, d));
        geom.setLocalTranslation(x, y, z);
        geom.setMaterial(material);
        parent.attachChild(geom);
        return geom;
    }

    /**
     * Unlit flat colour with face culling off, so single-sided quads and the rotated print panels
     * stay visible from both sides.
     */
    private static Material glow(AssetManager assets, ColorRGBA color) {
        Material material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", color);
        material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        return material;
    }

    /**
     * Lit material with the same colour for diffuse and ambient, so it keeps its hue in shadowed
     * areas.
     */
    private static Material material(AssetManager assets, ColorRGBA color) {
        Material material = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        material.setBoolean("UseMaterialColors", true);
        material.setColor("Diffuse", color);
        material.setColor("Ambient", color);
        return material;
    }
}

/*
 * Builds a player skeleton as nested jME nodes (joints) that carry Box geometries (pieces), and
 * poses that skeleton from gait phase, speed, jump and landing state. torso, arm and leg attach
 * the joint chains. pose later finds those joints by name, reading the body shape from the
 * "BodyId" user data and a gesture from "AnimationId". Head, shoulders and accessories turn about
 * the waist pivot at height 1.49, the legs only follow the vertical bob, and ClothingMesh.sync
 * runs last.
 */
package com.zendanix.player;

import com.jme3.material.Material;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.zendanix.clothing.ClothingMesh;

/** Articulación del avatar por huesos. */
public final class AvatarRig {
    private AvatarRig() {}

    /**
     * LowerTorso (half-height .32, centred at -.48) spans heights .85 to 1.49. Waist sits at 1.49
     * and carries UpperTorso up to 2.45, so the waist is the pivot that pose leans the body about.
     */
    static void torso(Node player, Material material) {
        Node torso = joint(player, "Torso", 0, 1.65f, 0);
        piece(torso, "LowerTorso", 0, -.48f, 0, .7f, .32f, .35f, material);
        Node waist = joint(torso, "Waist", 0, -.16f, 0);
        piece(waist, "UpperTorso", 0, .48f, 0, .7f, .48f, .35f, material);
    }

    /**
     * Box takes half-extents, so each piece hangs from its joint and the next joint sits at the
     * piece's lower end. For example, UpperArm has half-height .35 and ends at -.7, where Elbow is
     * placed.
     */
    static void arm(Node player, String side, float x, Material material) {
        Node shoulder = joint(player, side + "Arm", x, 2.35f, 0);
        piece(shoulder, side + "UpperArm", 0, -.35f, 0, .25f, .35f, .3f, material);
        Node elbow = joint(shoulder, side + "Elbow", 0, -.7f, 0);
        piece(elbow, side + "Forearm", 0, -.265f, 0, .24f, .265f, .285f, material);
        Node wrist = joint(elbow, side + "Wrist", 0, -.53f, 0);
        piece(wrist, side + "Hand", 0, -.11f, 0, .235f, .11f, .29f, material);
    }

    /**
     * Thigh spans .4 down to Knee and Shin spans .34 down to Ankle. pose's leg solver uses these
     * same lengths, so they must change together.
     */
    static void leg(Node player, String side, float x, Material material) {
        Node hip = joint(player, side + "Leg", x, .9f, 0);
        piece(hip, side + "Thigh", 0, -.2f, 0, .3f, .2f, .3f, material);
        Node knee = joint(hip, side + "Knee", 0, -.4f, 0);
        piece(knee, side + "Shin", 0, -.17f, 0, .285f, .17f, .285f, material);
        Node ankle = joint(knee, side + "Ankle", 0, -.34f, 0);
        piece(ankle, side + "Foot", 0, -.08f, -.1f, .3f, .08f, .4f, material);
    }

    private static Node joint(Node parent, String name, float x, float y, float z) {
        Node node = new Node(name); node.setLocalTranslation(x, y, z); parent.attachChild(node); return node;
    }

    private static void piece(Node parent, String name, float x, float y, float z, float sx, float sy, float sz, Material material) {
        Geometry geometry = new Geometry(name, new Box(sx, sy, sz));
        geometry.setMaterial(material); geometry.setLocalTranslation(x, y, z); parent.attachChild(geometry);
    }

    /**
     * Leaves the model untouched when no descendant has that name.
     */
    private static void rotate(Node node, String bone, float x, float y, float z) {
        Spatial part = node.getChild(bone);
        if (part != null) part.setLocalRotation(new Quaternion().fromAngles(x, y, z));
    }

    public static void pose(Node model, float phase, float speed, boolean running, boolean onGround, float jumpVelocity, float landing) {
        int body = userData(model, "BodyId", 0);
        int activeGesture = userData(model, "AnimationId", 0);
        float returnSwing = activeGesture == 1 ? 1.2f : activeGesture == 2 ? .65f : activeGesture == 3 ? .52f : activeGesture == 4 ? .9f : 1f;
        float armTwist = activeGesture == 2 ? 0 : activeGesture == 3 ? .02f : activeGesture == 4 ? .065f : .045f;
        float chainPhase = FastMath.sin(phase);
        // On the ground at speed 1 the bob runs from -.08 (sin 0) to -.062 (sin ±1). Landing
        // lowers it by a further .10 per unit.
        float bob = onGround ? (-.08f + .018f * chainPhase * chainPhase) * speed : 0;
        bob -= .10f * landing;
        Spatial torsoNode = model.getChild("Torso"); if (torsoNode == null) return;
        torsoNode.setLocalTranslation(0, 1.65f + bob, 0);
        float lean = onGround ? (running ? -.1f : -.035f) * speed : jumpVelocity > 0 ? .06f : -.06f;
        if (activeGesture == 2) lean = 0;
        if (activeGesture == 4) lean *= .5f;
        Quaternion torsoRotation = new Quaternion().fromAngles(lean, FastMath.sin(phase) * armTwist * speed, 0);
        model.getChild("Waist").setLocalRotation(torsoRotation);
        Spatial head = model.getChild("Head");
        Quaternion headBase = (Quaternion) head.getUserData("HeadRestRotation");
        // The offsets above the pivot (1.36 for the head, .86 for the shoulders) are rotated by
        // the torso rotation and then placed at 1.49 + bob. This keeps head and arms on the
        // leaning chest; unrotated, the head's local height is 2.85 + bob.
        head.setLocalTranslation(torsoRotation.mult(new Vector3f(0, 1.36f, 0)).addLocal(0, 1.49f + bob, 0));
        head.setLocalRotation(torsoRotation.mult(headBase == null ? Quaternion.IDENTITY : headBase));
        for (String side : new String[]{"Left", "Right"}) {
            boolean leftSide = side.equals("Left");
            float swing = phase + (leftSide ? 0 : FastMath.PI);
            float step = FastMath.sin(swing);
            float armSwing = onGround ? FastMath.cos(swing) * speed * (running ? .85f : .55f) : jumpVelocity > 0 ? -1.05f : -.65f;
            armSwing *= returnSwing;
            // Snaps the swing to steps of 1/6 rad; for example, .55 becomes rint(3.3)/6 = .5.
            if (activeGesture == 2 && onGround) armSwing = (float) Math.rint(armSwing * 6) / 6f;
            if (activeGesture == 4 && !onGround) armSwing -= .2f;
            Spatial arm = model.getChild(side + "Arm"); arm.setLocalTranslation(torsoRotation.mult(new Vector3f((leftSide ? -1 : 1) * CharacterBodies.shoulder(body), .86f, 0)).addLocal(0, 1.49f + bob, 0));
            arm.setLocalRotation(torsoRotation.mult(new Quaternion().fromAngles(armSwing, 0, (leftSide ? 1 : -1) * (.025f * speed + (activeGesture == 4 ? .10f : 0)))));
            // Walking at speed 1 with step -1 gives an elbow bend of .08 + .2 + .25 = .53.
            float elbow = onGround ? .08f + speed * (running ? .48f : .2f) + Math.max(0, -step) * speed * .25f : .62f;
            if (activeGesture == 2) elbow = onGround ? .95f : .8f;
            if (activeGesture == 3) elbow *= .6f;
            if (activeGesture == 4) elbow += .12f;
            rotate(model, side + "Elbow", elbow, 0, 0);
            rotate(model, side + "Wrist", -.08f * speed, 0, 0);
            float kneeBend, hipPitch, anklePitch;
            if (onGround) {
                float clearance = Math.max(0, step) * speed * (running ? .17f : .12f) * (activeGesture == 1 ? 1.15f : activeGesture == 2 ? .65f : 1);
                float reach = FastMath.cos(swing) * speed * (running ? .30f : .22f) * (activeGesture == 2 ? .8f : activeGesture == 3 ? 1.08f : 1);
                float legReach = .74f + bob - clearance;
                float hipAngle = FastMath.sqrt(legReach * legReach + reach * reach);
                // The hip-to-ankle distance is kept below the .74 full leg so acos gets a ratio
                // under 1. For example, at .7 the knee ratio (.49 - .16 - .1156)/.272 ≈ .79 gives
                // a bend of about -.66 rad.
                hipAngle = FastMath.clamp(hipAngle, .08f, .7399f);
                // Cinemática inversa de dos segmentos: muslo de .4 y espinilla de .34.
                kneeBend = -FastMath.acos(FastMath.clamp((hipAngle * hipAngle - .4f * .4f - .34f * .34f) / (2 * .4f * .34f), -1, 1));
                hipPitch = FastMath.atan2(-reach, legReach) + FastMath.acos(FastMath.clamp((.4f * .4f + hipAngle * hipAngle - .34f * .34f) / (2 * .4f * hipAngle), -1, 1));
                // Cancelling the hip and knee angles keeps the foot level; the foot then tips by
                // .15 × step × speed while step is positive.
                anklePitch = -hipPitch - kneeBend - .15f * Math.max(0, step) * speed;
            } else {
                hipPitch = jumpVelocity > 0 ? .38f : .12f; kneeBend = jumpVelocity > 0 ? -.8f : -.35f; anklePitch = .18f;
            }
            // Hip joints get no torso rotation, only the bob and the body's hip width.
            Spatial leg = model.getChild(side + "Leg"); leg.setLocalTranslation((leftSide ? -1 : 1) * CharacterBodies.hip(body), .9f + bob, 0);
            leg.setLocalRotation(new Quaternion().fromAngles(hipPitch, 0, 0));
            rotate(model, side + "Knee", kneeBend, 0, 0);
            rotate(model, side + "Ankle", anklePitch, 0, 0);
        }
        for (String name : new String[]{"Accessory", "RobotHeadDetail", "FaceAccessory", "AdminCape", "FounderAura", "BackAccessory", "FrontAccessory", "ShoulderAccessory"}) {
            Spatial mesh = model.getChild(name); if (mesh == null) continue;
            // The first three names keep their scale and the others follow the body shape. For
            // example, body 0 has a shoulder distance of .95, which gives a ShoulderAccessory
            // scale of 1.
            if (!name.equals("Accessory") && !name.equals("RobotHeadDetail") && !name.equals("FaceAccessory")) {
                CharacterBodies.Shape shape = CharacterBodies.shape(body);
                // Los accesorios de hombro siguen el ancho de hombros; el resto, el del torso.
                mesh.setLocalScale(name.equals("ShoulderAccessory") ? CharacterBodies.shoulder(body) / .95f : shape.torso(), 1, shape.depth());
            }
            mesh.setLocalRotation(torsoRotation);
            // Gira el grupo alrededor del pivote del torso.
            mesh.setLocalTranslation(new Vector3f(0, 1.49f + bob, 0).subtractLocal(torsoRotation.mult(new Vector3f(0, 1.49f, 0))));
            if (name.equals("AdminCape")) mesh.setUserData("RigRotation", torsoRotation.clone());
        }
        ClothingMesh.sync(model);
    }

    /**
     * A missing key returns the fallback; a stored value must be an Integer to pass the unboxing
     * cast.
     */
    private static int userData(Node model, String key, int fallback) {
        Integer value = model.getUserData(key);
        return value == null ? fallback : value;
    }
}

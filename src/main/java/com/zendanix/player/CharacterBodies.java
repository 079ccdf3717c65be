/*
 * Holds five body proportion sets and applies one to a built skeleton. fit records the body id as
 * user data, scales the pieces and spaces the shoulder and hip joints. AvatarRig.pose reads the
 * same id and uses the same offsets.
 */
package com.zendanix.player;

import com.jme3.scene.Node;

/** Cinco proporciones de cuerpo. */
public final class CharacterBodies {
    public record Shape(float torso, float arm, float leg, float depth) {}
    public static final Shape[] SHAPES = {
            new Shape(1.00f, 1.00f, 1.00f, 1.00f), new Shape(.82f, .78f, .82f, .86f),
            new Shape(1.08f, .90f, .94f, .94f), new Shape(1.20f, 1.15f, 1.12f, 1.12f),
            new Shape(1.12f, 1.05f, 1.05f, 1.04f)
    };

    /**
     * Indices outside 0..4 throw ArrayIndexOutOfBoundsException.
     */
    public static Shape shape(int body) { return SHAPES[body]; }

    /** Distancia lateral del hombro al centro del cuerpo. */
    public static float shoulder(int body) {
        Shape shape = shape(body);
        // For example, body 0 gives .7 + .25 = .95 and body 1 gives .574 + .195 ≈ .77.
        return .7f * shape.torso() + .25f * shape.arm();
    }

    /** Distancia lateral de la cadera al centro del cuerpo. */
    public static float hip(int body) { return .35f * shape(body).leg(); }

    public static void fit(Node player, int body) {
        Shape shape = shape(body);
        player.setUserData("BodyId", body);
        // Only width and depth scale; heights stay at 1, so joint spacing and the leg lengths used
        // in pose are unchanged.
        for (String part : new String[]{"UpperTorso", "LowerTorso"})
            player.getChild(part).setLocalScale(shape.torso(), 1, shape.depth());
        for (String side : new String[]{"Left", "Right"}) {
            for (String part : new String[]{"UpperArm", "Forearm", "Hand"})
                player.getChild(side + part).setLocalScale(shape.arm(), 1, shape.depth());
            for (String part : new String[]{"Thigh", "Shin", "Foot"})
                player.getChild(side + part).setLocalScale(shape.leg(), 1, shape.depth());
            player.getChild(side + "Arm").setLocalTranslation(
                    (side.equals("Left") ? -1 : 1) * shoulder(body), 2.35f, 0);
            player.getChild(side + "Leg").setLocalTranslation(
                    (side.equals("Left") ? -1 : 1) * hip(body), .9f, 0);
        }
    }

    private CharacterBodies() {}
}

/*
 * Immutable description of an avatar's look: head shape, per-part color indices, hat, cape, three
 * clothing ids, four accessory slots, body shape and gesture. The shorter constructors chain down
 * to the full one, filling unset fields with 0, empty strings or copies of other colors. Every
 * construction, including each with* copy, passes through the compact constructor's range checks.
 * key packs the numeric fields into one long.
 */
package com.zendanix.player;

import java.util.List;
import java.util.UUID;

/** Apariencia de cada personaje. */
public record AvatarStyle(int head, int skin, int torso, int legs, int hat, boolean cape,
                           String shirt, String top, String pants,
                           int back, int front, int shoulder, int face,
                           int leftArmColor, int rightArmColor, int rightLegColor, int body, int animation) {
    /**
     * Body shape and gesture default to 0.
     */
    public AvatarStyle(int head, int skin, int torso, int legs, int hat, boolean cape,
                       String shirt, String top, String pants, int back, int front, int shoulder, int face,
                       int leftArmColor, int rightArmColor, int rightLegColor) {
        this(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, 0, 0);
    }

    /** Los brazos toman el color de la piel y la pierna derecha el de las piernas. */
    public AvatarStyle(int head, int skin, int torso, int legs, int hat, boolean cape,
                       String shirt, String top, String pants, int back, int front, int shoulder, int face) {
        this(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, front, shoulder, face, skin, skin, legs);
    }
    public AvatarStyle(int head, int skin, int torso, int legs, int hat, boolean cape,
                       String shirt, String top, String pants) {
        this(head, skin, torso, legs, hat, cape, shirt, top, pants, 0, 0, 0, 0);
    }
    public AvatarStyle(int head, int skin, int torso, int legs, int hat, boolean cape,
                       String shirt) { this(head, skin, torso, legs, hat, cape, shirt, "", ""); }
    /**
     * DEFAULT resolves to skin 2, torso 0 and legs 1, with no hat, cape, clothing or accessories.
     * Both arms take color 2, the right leg takes 1, and body and gesture are 0.
     */
    public static final AvatarStyle DEFAULT = new AvatarStyle(0, 2, 0, 1);

    public AvatarStyle(int head, int skin, int torso, int legs, int hat, boolean cape) {
        this(head, skin, torso, legs, hat, cape, "");
    }
    public AvatarStyle(int head, int skin, int torso, int legs, int hat) {
        this(head, skin, torso, legs, hat, false, "");
    }

    public AvatarStyle(int head, int skin, int torso, int legs) { this(head, skin, torso, legs, 0, false, ""); }
    /**
     * Any field outside its range throws IllegalArgumentException. Color indices must index
     * BodyColors.COLORS, hat must be 0..17, each accessory slot 0..4, body an index of
     * CharacterBodies.SHAPES and gesture 0..4. A cape requires back to be 0, so a cape and a back
     * accessory never coexist.
     */
    public AvatarStyle {
        if (head < 0 || head >= HeadShapes.NAMES.length || skin < 0 || skin >= BodyColors.COLORS.length
                || torso < 0 || torso >= BodyColors.COLORS.length
                || legs < 0 || legs >= BodyColors.COLORS.length || hat < 0 || hat > 17
                || !validShirt(shirt) || !validShirt(top) || !validShirt(pants)
                || back < 0 || back > 4 || front < 0 || front > 4 || shoulder < 0 || shoulder > 4 || face < 0 || face > 4
                || (cape && back != 0)
                || leftArmColor < 0 || leftArmColor >= BodyColors.COLORS.length
                || rightArmColor < 0 || rightArmColor >= BodyColors.COLORS.length
                || rightLegColor < 0 || rightLegColor >= BodyColors.COLORS.length
                || body < 0 || body >= CharacterBodies.SHAPES.length
                || animation < 0 || animation > 4) {
            throw new IllegalArgumentException("Aspecto no valido");
        }
    }

    /**
     * Null is rejected and an empty string means no garment. Any other text must parse as a UUID
     * and equal its own canonical form, so an upper-case id fails.
     */
    public static boolean validShirt(String value) {
        if (value == null) return false;
        if (value.isEmpty()) return true;
        try { return UUID.fromString(value).toString().equals(value); } catch (IllegalArgumentException bad) { return false; }
    }

    public AvatarStyle withHat(int nextHat) {
        return new AvatarStyle(head, skin, torso, legs, nextHat, cape, shirt, top, pants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }

    /**
     * Putting on a cape clears back, keeping the cape/back rule; taking the cape off leaves back
     * as it was.
     */
    public AvatarStyle withCape(boolean nextCape) {
        return new AvatarStyle(head, skin, torso, legs, hat, nextCape, shirt, top, pants,
                nextCape ? 0 : back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }

    public AvatarStyle withShirt(String nextShirt) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, nextShirt, top, pants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }

    public AvatarStyle withTop(String nextTop) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, nextTop, pants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }

    public AvatarStyle withPants(String nextPants) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, top, nextPants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }

    /**
     * Returns the non-empty ids in shirt, top, pants order; an unclothed style gives an empty
     * list.
     */
    public List<String> clothes() {
        return List.of(shirt, top, pants).stream().filter(id -> !id.isEmpty()).toList();
    }
    /**
     * A non-zero back slot removes the cape, while withBack(0) keeps the current cape.
     */
    public AvatarStyle withBack(int value) {
        return new AvatarStyle(head, skin, torso, legs, hat, value == 0 && cape, shirt, top, pants,
                value, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }
    public AvatarStyle withFront(int value) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, value, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }
    public AvatarStyle withShoulder(int value) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, front, value, face, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }
    public AvatarStyle withFace(int value) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, front, shoulder, value, leftArmColor, rightArmColor, rightLegColor, body, animation);
    }
    public AvatarStyle withBody(int value) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, value, animation);
    }
    public AvatarStyle withAnimation(int value) {
        return new AvatarStyle(head, skin, torso, legs, hat, cape, shirt, top, pants,
                back, front, shoulder, face, leftArmColor, rightArmColor, rightLegColor, body, value);
    }

    /**
     * The cape does not count as an accessory here.
     */
    public boolean hasAccessories() { return hat != 0 || back != 0 || front != 0 || shoulder != 0 || face != 0; }

    /** Empaqueta todos los campos numéricos en un único código. */
    public long key() {
        // Bit layout: head from bit 0, then skin at 3, torso at 7 and legs at 11 (4 bits each,
        // enough for 16 colors), and hat at 15 (5 bits for 0..17). The cape is bit 20, back,
        // front, shoulder and face take 3-bit fields from 21, and the three limb colors take 4-bit
        // fields from 33. Body starts at 45 and gesture at 48. For example, DEFAULT packs to 2<<3
        // | 1<<11 | 2<<33 | 2<<37 | 1<<41.
        return head
                | ((long) skin << 3) | ((long) torso << 7) | ((long) legs << 11) | ((long) hat << 15)
                | (cape ? 1L << 20 : 0L) | ((long) back << 21) | ((long) front << 24) | ((long) shoulder << 27)
                | ((long) face << 30) | ((long) leftArmColor << 33) | ((long) rightArmColor << 37)
                | ((long) rightLegColor << 41) | ((long) body << 45) | ((long) animation << 48);
    }
}

/*
 * Maps each recolorable region of the avatar to one color field of AvatarStyle. color reads that
 * field, paint replaces it, and toString shows the region's title.
 */
package com.zendanix.player;

/** Zonas independientes del avatar que el jugador puede volver a teñir. */
public enum BodyPart {
    HEAD("Cabeza"),
    TORSO("Torso"),
    LEFT_ARM("Brazo izquierdo"),
    RIGHT_ARM("Brazo derecho"),
    LEFT_LEG("Pierna izquierda"),
    RIGHT_LEG("Pierna derecha");

    public final String title;
    BodyPart(String title) { this.title = title; }

    /**
     * HEAD uses skin and LEFT_LEG uses legs; the other regions each have their own field.
     */
    public int color(AvatarStyle style) {
        return switch (this) {
            case HEAD -> style.skin();
            case TORSO -> style.torso();
            case LEFT_ARM -> style.leftArmColor();
            case RIGHT_ARM -> style.rightArmColor();
            case LEFT_LEG -> style.legs();
            case RIGHT_LEG -> style.rightLegColor();
        };
    }

    /**
     * Returns a copy with only this part's field replaced; an index outside BodyColors.COLORS is
     * rejected by AvatarStyle's constructor.
     */
    public AvatarStyle paint(AvatarStyle style, int color) {
        return new AvatarStyle(style.head(), this == HEAD ? color : style.skin(), this == TORSO ? color : style.torso(),
                this == LEFT_LEG ? color : style.legs(), style.hat(), style.cape(), style.shirt(), style.top(), style.pants(),
                style.back(), style.front(), style.shoulder(), style.face(),
                this == LEFT_ARM ? color : style.leftArmColor(), this == RIGHT_ARM ? color : style.rightArmColor(),
                this == RIGHT_LEG ? color : style.rightLegColor(), style.body(), style.animation());
    }

    @Override public String toString() { return title; }
}

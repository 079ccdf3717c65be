package com.zendanix.player;

/** Huecos de accesorio del avatar; cada uno guarda una variante, 0 si esta vacio. */
public enum AccessorySlot {
    HEAD("Cabeza"),
    BACK("Espalda"),
    FRONT("Frente"),
    SHOULDER("Hombro"),
    FACE("Cara");

    public final String title;
    AccessorySlot(String title) { this.title = title; }

    /**
     * HEAD reads the hat; the cape is not a variant of BACK.
     */
    public int value(AvatarStyle style) {
        return switch (this) {
            case HEAD -> style.hat();
            case BACK -> style.back();
            case FRONT -> style.front();
            case SHOULDER -> style.shoulder();
            case FACE -> style.face();
        };
    }

    /**
     * Equipping a nonzero BACK variant drops the cape, as withBack does.
     */
    public AvatarStyle equip(AvatarStyle style, int variant) {
        return switch (this) {
            case HEAD -> style.withHat(variant);
            case BACK -> style.withBack(variant);
            case FRONT -> style.withFront(variant);
            case SHOULDER -> style.withShoulder(variant);
            case FACE -> style.withFace(variant);
        };
    }

    @Override public String toString() { return title; }
}

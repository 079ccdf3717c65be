/*
 * Lists the three clothing kinds, each with a title, a square texture size and a byte limit. value
 * and equip map each kind onto its own AvatarStyle slot.
 */
package com.zendanix.clothing;

import com.zendanix.player.AvatarStyle;

import java.io.IOException;

/** Tipos de ropa con su tamano de textura y limite de bytes. */
public enum ClothingKind {
    /**
     * PRINT uses 256-pixel images capped at 300000 bytes; the others use the 512 atlas and
     * MAX_BYTES.
     */
    PRINT("Camiseta frontal", ClothingImage.SIZE, 300_000),
    SHIRT("Camisa completa", ClothingAtlas.SIZE, ClothingImage.MAX_BYTES),
    PANTS("Pantalon", ClothingAtlas.SIZE, ClothingImage.MAX_BYTES);

    public final String title;
    public final int size;
    public final int maxBytes;
    ClothingKind(String title, int size, int maxBytes) { this.title = title; this.size = size; this.maxBytes = maxBytes; }
    @Override public String toString() { return title; }

    public static ClothingKind parse(String name) throws IOException {
        // Matches exact constant names; null or unknown names become IOException.
        try { return valueOf(name); } catch (IllegalArgumentException | NullPointerException e) { throw new IOException("Tipo de ropa no valido"); }
    }
    /** Devuelve el identificador equipado de este tipo en el avatar. */
    public String value(AvatarStyle avatar) {
        // PRINT reads the shirt slot, while SHIRT reads top.
        return switch (this) { case PRINT -> avatar.shirt(); case SHIRT -> avatar.top(); case PANTS -> avatar.pants(); };
    }
    public AvatarStyle equip(AvatarStyle avatar, String id) {
        // Returns whatever the matching with-method of AvatarStyle returns.
        return switch (this) { case PRINT -> avatar.withShirt(id); case SHIRT -> avatar.withTop(id); case PANTS -> avatar.withPants(id); };
    }
}

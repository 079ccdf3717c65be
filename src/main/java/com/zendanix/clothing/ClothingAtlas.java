/*
 * Lays out shirt and pants textures as a 512-pixel atlas where each body part takes one row of six
 * box faces. It also draws guide templates built from that layout. parts names the parts of a kind
 * and face gives each face's rectangle, and template draws from both. The front print kind gets a
 * separate 256-pixel grid instead.
 */
package com.zendanix.clothing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Geometria y plantillas de las texturas de ropa. */
public final class ClothingAtlas {
    private ClothingAtlas() { }
    public static final int SIZE = 512;
    /**
     * Labels in face index order, 0 to 5.
     */
    public static final String[] FACES = {"FRENTE", "ESPALDA", "IZQUIERDA", "DERECHA", "ARRIBA", "ABAJO"};

    public static String[] parts(ClothingKind kind) {
        return switch (kind) {
            case PRINT -> new String[0];
            case SHIRT -> new String[]{"Torso", "LeftArm", "RightArm"};
            case PANTS -> new String[]{"LeftLeg", "RightLeg"};
        };
    }

    public static Rectangle face(String part, int face) {
        // Shirt and pants are separate textures, so the legs reuse rows 0 and 1.
        int rowY, sizeX, sizeY, depth; switch (part) {
            case "Torso" -> { rowY = 0; sizeX = 72; sizeY = 84; depth = 36; }
            case "LeftArm" -> { rowY = 1; sizeX = 26; sizeY = 78; depth = 32; }
            case "RightArm" -> { rowY = 2; sizeX = 26; sizeY = 78; depth = 32; }
            case "LeftLeg" -> { rowY = 0; sizeX = 32; sizeY = 48; depth = 32; }
            case "RightLeg" -> { rowY = 1; sizeX = 32; sizeY = 48; depth = 32; }
            default -> throw new IllegalArgumentException("Parte no valida");
        }
        // Front and back are sizeX × sizeY, left and right are depth × sizeY, and top and bottom
        // are sizeX × depth.
        int[] sx = {sizeX, sizeX, depth, depth, sizeX, sizeX};
        int[] sy = {sizeY, sizeY, sizeY, sizeY, depth, depth};
        // Faces sit left to right from x 16 with 8 px gaps: Torso face 2 starts at 16 + 80 + 80 =
        // 176. A face outside 0..5 throws ArrayIndexOutOfBoundsException.
        int x = 16; for (int i = 0; i < face; i++) x += sx[i] + 8;
        // Rows are 160 px apart from y 16, so RightArm (row 2) spans y 336 to 414.
        return new Rectangle(x, 16 + rowY * 160, sx[face], sy[face]);
    }

    public static BufferedImage template(ClothingKind kind, boolean visibleGuide) {
        // TYPE_INT_ARGB starts fully transparent, so the no-guide template is a blank canvas of
        // the kind's size.
        BufferedImage image = new BufferedImage(kind.size, kind.size, BufferedImage.TYPE_INT_ARGB);
        if (!visibleGuide) return image;
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(249, 247, 230)); graphics.fillRect(0, 0, kind.size, kind.size);
        if (kind == ClothingKind.PRINT) {
            graphics.setColor(new Color(21, 102, 111, 60));
            // Grid lines every 16 px from 16 to 240 across the 256 area.
            for (int x = 16; x < 256; x += 16) { graphics.drawLine(x, 0, x, 256); graphics.drawLine(0, x, 256, x); }
            graphics.setColor(new Color(9, 34, 48)); graphics.drawRect(16, 16, 223, 223);
            graphics.setFont(new Font("Dialog", Font.BOLD, 13));
            graphics.drawString("ESTAMPADO FRONTAL", 36, 115); graphics.drawString("256 x 256", 88, 140);
            graphics.dispose(); return image;
        }
        graphics.setFont(new Font("Dialog", Font.BOLD, 9));
        for (String part : parts(kind)) for (int face = 0; face < 6; face++) {
            Rectangle r = face(part, face);
            // The red channel steps by 30 per face index, so the six faces get distinct tints.
            graphics.setColor(new Color(25 + face * 30, 100, 160, 90)); graphics.fill(r);
            graphics.setColor(new Color(9, 34, 48, 255)); graphics.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            // The clip keeps the face number inside narrow faces.
            Graphics2D clipped = (Graphics2D) graphics.create(); clipped.clip(r); clipped.drawString(Integer.toString(face + 1), r.x + 2, r.y + 13); clipped.dispose();
            // The part name is written 15 px below its front face only.
            if (face == 0) graphics.drawString(switch (part) { case "Torso" -> "TORSO"; case "LeftArm" -> "BRAZO IZQUIERDO"; case "RightArm" -> "BRAZO DERECHO"; case "LeftLeg" -> "PIERNA IZQUIERDA"; default -> "PIERNA DERECHA"; }, r.x, r.y + r.height + 15);
        }
        graphics.setFont(new Font("Dialog", Font.PLAIN, 10));
        // The legend sits on the two bottom lines of the 512 image.
        graphics.drawString("1 Frente / 2 Espalda / 3 Izquierda / 4 Derecha / 5 Arriba / 6 Abajo", 16, 488);
        graphics.drawString("GUIA - elimina colores, bordes y textos antes de importar", 16, 505);
        graphics.dispose(); return image;
    }
}

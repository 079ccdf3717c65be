/*
 * Draws a fixed 2D icon for one accessory type into a local frame whose origin is (x, y) and whose
 * units are multiplied by scale. Type 0 draws nothing; types 1 to 3 share a brim and differ only
 * in the crown; 4, 5, 15 and 16 each have their own shape; any other type is drawn as a hood
 * coloured by ExtraAccessories.hoodColor. The halo, type 5 and the hood finish with the stars
 * helper, which scatters sparkles around the icon.
 */
package com.zendanix.platform;

import com.jme3.math.ColorRGBA;
import com.zendanix.player.ExtraAccessories;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Ilustraciones fijas en Java 2D de los accesorios, centradas en el punto
 * indicado y escaladas segun el factor recibido.
 */
final class AccessoryIllustration {
    private AccessoryIllustration() {
    }

    /**
     * Shapes sit mostly above the anchor (negative y, up to about -108) and the shared brim hangs
     * 15 units below it, so the anchor marks the base of the accessory.
     */
    static void paint(Graphics2D original, int x, int y, int type, double scale) {
        if (type == 0) {
            return;
        }
        // Works on a copy so the translate, scale, colour and stroke changes never reach the
        // caller's context; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) original.create();
        g.translate(x, y);
        g.scale(scale, scale);
        Color gold = new Color(255, 184, 66);
        Color cloth = new Color(24, 32, 49);
        Color white = new Color(250, 252, 255);
        // Only types 1 (gold), 2 (orange) and 3 (dark cloth) use this colour; every other branch
        // sets its own before drawing.
        g.setColor(type == 1 ? gold : type == 2 ? new Color(255, 100, 30) : cloth);
        if (type <= 3) {
            g.fillRoundRect(-75, 0, 150, 15, 10, 10);
            if (type == 2) {
                g.fillPolygon(new int[]{-55, 0, 55}, new int[]{0, -100, 0}, 3);
            } else {
                // Type 1 gets a low dome (top -50, height 55, arc width 65); type 3 gets a tall,
                // nearly square crown (top -100, height 105, arc width 8). Both reach y 5 and
                // overlap the brim.
                g.fillRoundRect(-55, type == 1 ? -50 : -100, 110,
                        type == 1 ? 55 : 105, type == 1 ? 65 : 8, 18);
            }
            if (type == 3) { // Banda dorada sobre el sombrero alto.
                g.setColor(gold);
                g.fillRect(-55, -20, 110, 12);
            }
        } else if (type == 4) { // Halo dorado.
            g.setColor(gold);
            g.setStroke(new BasicStroke(9f));
            g.drawOval(-65, -60, 130, 35);
            stars(g, gold);
        } else if (type == 5) {
            g.setColor(new Color(99, 224, 255));
            for (int i = 0; i < 7; i++) {
                int dx = -65 + i * 21;
                // Math.sin takes radians, so the heights look irregular: i = 0 gives dy -25, i = 1
                // gives -25 - 12 = -37, i = 4 gives -25 + 11 = -14.
                int dy = -25 - (int) (15 * Math.sin(i));
                g.fillPolygon(new int[]{dx, dx + 10, dx, dx - 10},
                        new int[]{dy - 60, dy - 22, dy, dy - 22}, 4);
            }
            stars(g, new Color(170, 245, 255));
        } else if (type == 15) { // Gorro con visera.
            g.setColor(new Color(30, 100, 200));
            g.fillArc(-60, -70, 120, 100, 0, 180);
            g.fillRoundRect(-65, -20, 155, 15, 8, 8);
        } else if (type == 16) { // Corona de triángulos.
            g.setColor(gold);
            g.fillRect(-60, -15, 120, 15);
            for (int i = 0; i < 5; i++) {
                // Each triangle is 24 units wide, so the five tile the band exactly from -60 (i =
                // 0) to 60 (i = 4 spans 36 to 60).
                g.fillPolygon(new int[]{-60 + i * 24, -48 + i * 24, -36 + i * 24},
                        new int[]{-15, -60, -15}, 3);
            }
        } else { // Capucha con el color propio de cada tipo.
            ColorRGBA c = ExtraAccessories.hoodColor(type);
            g.setColor(new Color(c.r, c.g, c.b));
            g.fillOval(-70, -108, 140, 120);
            g.fillPolygon(new int[]{-68, 68, 90, -90}, new int[]{-65, -65, 15, 15}, 4);
            g.setColor(new Color(3, 6, 15));
            g.fillRoundRect(-44, -67, 88, 67, 30, 18);
            g.setColor(white);
            g.setStroke(new BasicStroke(4f));
            g.drawLine(-48, -68, -58, 4);
            g.drawLine(48, -68, 58, 4);
            g.fillRect(-31, -43, 21, 5);
            g.fillRect(10, -43, 21, 5);
            stars(g, white);
        }
        g.dispose();
    }

    /**
     * Places nine crosses 40 degrees apart on an ellipse with radii 95 and 70 around (0, -45); arm
     * half-lengths cycle 3, 4, 5. For example, i = 0 draws a cross at (95, -45) with r = 3. It
     * leaves the colour and stroke changed on g.
     */
    private static void stars(Graphics2D g, Color color) {
        g.setColor(color);
        g.setStroke(new BasicStroke(2f));
        for (int i = 0; i < 9; i++) {
            double angle = i * Math.PI * 2 / 9;
            int x = (int) (Math.cos(angle) * 95.0);
            int y = -45 + (int) (Math.sin(angle) * 70.0);
            int r = 3 + i % 3;
            g.drawLine(x - r, y, x + r, y);
            g.drawLine(x, y - r, x, y + r);
        }
    }
}

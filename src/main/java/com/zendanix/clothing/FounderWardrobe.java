/*
 * Draws the two founder-only garments procedurally. Their ids are name-based UUIDs of fixed
 * strings, identical on every run, which is what exclusive checks. image paints either a full
 * shirt atlas or a single print with Java2D using the emblem and star helpers, encodes it as PNG
 * and passes it through ClothingImage.normalize like any other garment image.
 */
package com.zendanix.clothing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Two creator-exclusive garments with fixed ids. They are never put on sale.
 */
public final class FounderWardrobe {
    private FounderWardrobe() {}

    private static String id(String kind) {
        // nameUUIDFromBytes hashes its input, so equal strings always yield the same id.
        return UUID.nameUUIDFromBytes(("tumbriki-founder-017-" + kind)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static final String SHIRT = id("SHIRT");
    public static final String PRINT = id("PRINT");

    public static final List<OfficialWardrobe.Design> DESIGNS = List.of(
            new OfficialWardrobe.Design(SHIRT, "Camisa Genesis del Creador",
                    ClothingKind.SHIRT, 0, 0),
            new OfficialWardrobe.Design(PRINT, "Camiseta Genesis del Creador",
                    ClothingKind.PRINT, 0, 0)
    );

    public static boolean exclusive(String id) {
        return SHIRT.equals(id) || PRINT.equals(id);
    }

    public static byte[] image(String id) throws IOException {
        if (!exclusive(id)) {
            throw new IOException("Exclusivo no encontrado");
        }
        boolean full = SHIRT.equals(id);
        // The shirt fills the whole atlas; the print uses the single-image size.
        int size = full ? ClothingAtlas.SIZE : ClothingImage.SIZE;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (full) {
            // Every face rectangle of every shirt part gets a dark gradient, gold bands across the
            // top and bottom and down both sides, a cyan middle line and seven stars.
            for (String part : ClothingAtlas.parts(ClothingKind.SHIRT)) {
                for (int face = 0; face < 6; face++) {
                    Rectangle r = ClothingAtlas.face(part, face);
                    g.setPaint(new GradientPaint(r.x, r.y, new Color(12, 20, 40),
                            r.x + r.width, r.y + r.height, new Color(38, 42, 70)));
                    g.fill(r);
                    g.setColor(new Color(255, 214, 98));
                    g.fillRect(r.x, r.y, r.width, 4);
                    g.fillRect(r.x, r.y + r.height - 7, r.width, 5);
                    g.fillRect(r.x + 3, r.y, 3, r.height);
                    g.fillRect(r.x + r.width - 6, r.y, 3, r.height);
                    g.setColor(new Color(119, 240, 255));
                    g.fillRect(r.x + 8, r.y + r.height / 2, r.width - 16, 2);
                    for (int i = 0; i < 7; i++) {
                        // Modulo wraps star positions inside the rectangle, and Math.max(1, ...)
                        // keeps the modulus positive for narrow faces. Example: width 50 gives
                        // modulus 32, so star 3 sits at r.x + 10 + 39 % 32 = r.x + 17.
                        star(g, r.x + 10 + i * 13 % Math.max(1, r.width - 18),
                                r.y + 12 + i * 19 % Math.max(1, r.height - 24), 2,
                                new Color(255, 246, 210));
                    }
                }
            }
            // Only the torso's faces 0 and 1 carry the emblem, sized to the shorter side less a
            // 12-pixel margin.
            Rectangle front = ClothingAtlas.face("Torso", 0);
            emblem(g, front.x + front.width / 2, front.y + front.height / 2,
                    Math.min(front.width - 12, front.height - 12), false);
            Rectangle back = ClothingAtlas.face("Torso", 1);
            emblem(g, back.x + back.width / 2, back.y + back.height / 2,
                    Math.min(back.width - 12, back.height - 12), false);
        } else {
            // The print uses absolute pixel coordinates centred near (128, 120).
            g.setPaint(new GradientPaint(0, 0, new Color(12, 20, 40), 256, 256,
                    new Color(40, 38, 65)));
            g.fillRoundRect(18, 18, 220, 220, 32, 32);
            g.setStroke(new BasicStroke(5));
            g.setColor(new Color(255, 214, 98));
            g.drawRoundRect(23, 23, 210, 210, 28, 28);
            emblem(g, 128, 121, 156, true);
            // Twelve stars every 30 degrees on a radius of 91, alternating large white and small
            // cyan.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                star(g, 128 + (int) (Math.cos(a) * 91), 120 + (int) (Math.sin(a) * 91),
                        i % 2 == 0 ? 6 : 4, i % 2 == 0 ? Color.WHITE : new Color(112, 240, 255));
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return ClothingImage.normalize(out.toByteArray(),
                full ? ClothingKind.SHIRT : ClothingKind.PRINT);
    }

    private static void emblem(Graphics2D g, int cx, int cy, int width, boolean text)
            throws IOException {
        // The logo fills 67% of the ring's diameter, and the stroke scales with width but never
        // drops below one pixel.
        int logoSize = (int) (width * .67);
        g.setColor(new Color(255, 215, 102));
        g.setStroke(new BasicStroke(Math.max(1, width / 35f)));
        g.drawOval(cx - width / 2, cy - width / 2, width, width);
        // The logo is read from the classpath anew on every call.
        BufferedImage logo = ImageIO.read(FounderWardrobe.class
                .getResource("/Interface/tumbriki-logo.png"));
        g.drawImage(logo, cx - logoSize / 2, cy - logoSize / 2,
                logoSize, logoSize, null);
        if (text) {
            g.setFont(new Font("SansSerif", Font.BOLD, 17));
            String label = "TUMBRIKI";
            g.setColor(new Color(255, 232, 160));
            // The label is centred on cx, but its baseline is fixed at y 222 whatever cy is.
            g.drawString(label, cx - g.getFontMetrics().stringWidth(label) / 2, 222);
        }
    }

    private static void star(Graphics2D g, int x, int y, int r, Color color) {
        g.setColor(color);
        Polygon p = new Polygon();
        // Vertices alternate between the full radius and 26% of it, giving four tips at 0, 90, 180
        // and 270 degrees; with r=6 the inner points sit about 1.56 pixels out before integer
        // truncation.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            double radius = i % 2 == 0 ? r : r * .26;
            p.addPoint(x + (int) (Math.cos(a) * radius), y + (int) (Math.sin(a) * radius));
        }
        g.fill(p);
    }
}

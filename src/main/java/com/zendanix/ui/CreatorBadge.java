/*
 * Draws a fixed 256x256 ARGB badge in memory, built around a closed outline with an inner cut-out.
 * The outline is stroked dark, filled with a diagonal gradient, and then used as a clip so the
 * highlight lines and colored bands that follow paint only inside it.
 */
package com.zendanix.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

public final class CreatorBadge {

    private CreatorBadge() {}

    public static BufferedImage image() {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Even-odd winding makes the second subpath a hole in the shape instead of a second filled
        // area.
        Path2D.Float mark = new Path2D.Float(Path2D.WIND_EVEN_ODD);
        mark.moveTo(29f, 220f); mark.lineTo(80f, 34f); mark.lineTo(166f, 34f);
        mark.lineTo(223f, 220f); mark.lineTo(166f, 220f); mark.lineTo(152f, 170f);
        mark.lineTo(99f, 170f); mark.lineTo(86f, 220f); mark.closePath();
        mark.moveTo(100f, 121f); mark.lineTo(148f, 121f);
        mark.lineTo(132f, 65f); mark.lineTo(116f, 65f); mark.closePath();

        graphics.setStroke(new BasicStroke(15f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
        graphics.setColor(new Color(7, 22, 55));
        // The stroke is drawn before the fill, so the fill covers the inner half of the 15px
        // outline and about 7.5px stays visible outside the shape.
        graphics.draw(mark);
        graphics.setPaint(new GradientPaint(70, 35, new Color(185, 113, 255),
                180, 220, new Color(89, 40, 205)));
        graphics.fill(mark);
        // From here on, every line and rectangle is trimmed to the shape and skips the hole.
        graphics.setClip(mark);
        graphics.setStroke(new BasicStroke(9f));
        graphics.setColor(new Color(220, 182, 255));
        graphics.drawLine(79, 42, 164, 42);
        graphics.drawLine(42, 209, 89, 42);
        graphics.setColor(new Color(79, 225, 255));
        graphics.fillRect(19, 193, 225, 28);
        graphics.setColor(new Color(29, 128, 191));
        graphics.fillPolygon(new int[]{210, 223, 231, 177, 166},
                new int[]{174, 202, 226, 226, 211}, 5);
        graphics.setColor(new Color(65, 24, 145));
        graphics.setStroke(new BasicStroke(4f));
        graphics.drawLine(91, 145, 154, 145);

        graphics.setClip(null);
        graphics.dispose();
        return image;
    }
}

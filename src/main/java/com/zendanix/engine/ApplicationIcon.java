/*
 * Loads the bundled logo, scales it to six square sizes from 16 to 256 pixels and gives them to
 * jME's AppSettings as window icons. If the resource is missing or cannot be decoded, a message is
 * printed to standard error and the settings are left without icons.
 */
package com.zendanix.engine;

import com.jme3.system.AppSettings;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Builds the application icons at several sizes from the logo. */
public final class ApplicationIcon {
    private ApplicationIcon() {}

    public static void apply(AppSettings settings) {
        try (InputStream stream = ApplicationIcon.class.getResourceAsStream("/Interface/tumbriki-logo.png")) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // an IOException and reported by the catch below.
            if (stream == null) {
                throw new IOException("Falta el recurso del icono");
            }
            BufferedImage source = ImageIO.read(stream);
            // ImageIO.read returns null when no reader recognises the data.
            if (source == null) {
                throw new IOException("El icono no es una imagen valida");
            }
            int[] sizes = {16, 32, 48, 64, 128, 256};
            BufferedImage[] icons = new BufferedImage[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                BufferedImage icon = new BufferedImage(sizes[i], sizes[i], BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = icon.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Draws the whole logo scaled to the target square; a non-square logo would be
                // stretched.
                graphics.drawImage(source, 0, 0, sizes[i], sizes[i], null);
                graphics.dispose();
                icons[i] = icon;
            }
            settings.setIcons(icons);
        } catch (IOException error) {
            System.err.println("Tumbriki: " + error.getMessage());
        }
    }
}

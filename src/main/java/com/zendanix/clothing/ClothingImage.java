/*
 * Validates uploaded clothing PNGs and re-encodes them. decode checks the byte count and the
 * leading signature. It uses an ImageIO reader to confirm the format and a square size of 256 or
 * 512 before decoding, then redraws the pixels into ARGB. normalize adds the per-kind byte and
 * size limits, rejects fully transparent images and re-encodes the result. validName checks names
 * on their own.
 */
package com.zendanix.clothing;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Valida PNG de ropa y los convierte en TYPE_INT_ARGB. */
public final class ClothingImage {
    public static final int SIZE = 256;
    /**
     * The cap for any input; SHIRT and PANTS also use it as their limit.
     */
    public static final int MAX_BYTES = 1_200_000;
    private static final byte[] PNG = {(byte)137,80,78,71,13,10,26,10};
    private ClothingImage() { }

    public static BufferedImage decode(byte[] bytes) throws IOException {
        // Rejected before any decoding: null, fewer than 24 bytes, more than MAX_BYTES, or a first
        // eight bytes unequal to PNG.
        if (bytes == null || bytes.length < 24 || bytes.length > MAX_BYTES || !Arrays.equals(PNG, Arrays.copyOf(bytes, PNG.length)))
            throw new IOException("Importa un PNG valido y respeta el tamano de la plantilla.");
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("PNG no valido.");
            ImageReader reader = readers.next();
            try {
                // Sets forward-only reading and ignores metadata.
                reader.setInput(input, true, true);
                // Se conservan las dimensiones reales; cada tipo las valida antes de aplicarlas.
                if (!reader.getFormatName().equalsIgnoreCase("png") || reader.getWidth(0) != reader.getHeight(0)
                        || (reader.getWidth(0) != SIZE && reader.getWidth(0) != ClothingAtlas.SIZE))
                    throw new IOException("El PNG debe medir 256 x 256 o 512 x 512 pixeles.");
                BufferedImage source = reader.read(0);
                if (source == null) throw new IOException("PNG no valido.");
                // Redrawing gives callers one pixel format, whatever the PNG's own color type.
                BufferedImage clean = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = clean.createGraphics(); graphics.drawImage(source, 0, 0, null); graphics.dispose();
                return clean;
            } finally { reader.dispose(); }
        } catch (RuntimeException exception) { throw new IOException("No se pudo leer el PNG.", exception); }
    }

    /**
     * Defaults to PRINT: 256 pixels and a 300000-byte limit.
     */
    public static byte[] normalize(byte[] bytes) throws IOException { return normalize(bytes, ClothingKind.PRINT); }
    public static byte[] normalize(byte[] bytes, ClothingKind kind) throws IOException {
        if (bytes.length > kind.maxBytes) throw new IOException("PNG demasiado grande para este tipo de ropa");
        BufferedImage image = decode(bytes);
        // Only the width is checked because decode already requires a square image; a 512 image
        // sent as PRINT fails here.
        if (image.getWidth() != kind.size) throw new IOException("La imagen debe medir " + kind.size + " x " + kind.size + " pixeles");
        boolean visible = false;
        // Stops at the first pixel with nonzero alpha; break ends the row and !visible ends the
        // outer loop.
        for (int y = 0; y < image.getHeight() && !visible; y++) for (int x = 0; x < image.getWidth(); x++)
            if ((image.getRGB(x, y) >>> 24) > 0) { visible = true; break; }
        if (!visible) throw new IOException("Dibuja un estampado antes de guardar la camiseta.");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out);
        // The re-encoded PNG can be larger than the input, so the limit is checked again.
        byte[] result = out.toByteArray(); if (result.length > kind.maxBytes) throw new IOException("El PNG es demasiado grande.");
        return result;
    }
    public static boolean validName(String value) {
        // 1 to 40 chars, not blank, made only of letters, digits, space, underscore, hyphen or
        // dot.
        return value != null && !value.isBlank() && value.length() <= 40 && value.codePoints().allMatch(c ->
                Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.');
    }
}

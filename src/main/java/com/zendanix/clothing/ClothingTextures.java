/*
 * Decodes PNG bytes into jME textures held in one shared static cache of at most 64 entries, with
 * every access synchronized on the class. Each texture's asset key is a fixed prefix plus the id,
 * which lets image(Texture) map a texture found on a geometry back to its decoded image.
 */
package com.zendanix.clothing;

import com.jme3.asset.TextureKey;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.zendanix.player.AvatarStyle;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Caches decoded clothing images and their textures by shirt id, evicting the least recently used. */
public final class ClothingTextures {
    private record Entry(BufferedImage image, Texture texture) {}

    /**
     * Access order (true) makes each lookup count as a use, so the first key is the least recently
     * used.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(64, .75f, true);
    private static final String PREFIX = "TumbrikiClothes/";

    private ClothingTextures() {}

    public static synchronized void register(String id, byte[] png) throws IOException {
        if (!AvatarStyle.validShirt(id) || id.isEmpty()) {
            throw new IOException("Camiseta no valida.");
        }
        BufferedImage image = ClothingImage.decode(png);
        // The true flag flips the image vertically for OpenGL's bottom-up rows.
        Texture texture = new Texture2D(new AWTLoader().load(image, true));
        texture.setKey(new TextureKey(PREFIX + id));
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        CACHE.put(id, new Entry(image, texture));
        // Re-registering an id replaces its entry; the eviction loop drops first keys until 64
        // remain.
        while (CACHE.size() > 64) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
    }

    public static synchronized boolean loaded(String id) { return CACHE.get(id) != null; }

    public static synchronized Texture texture(String id) {
        Entry value = CACHE.get(id);
        return value == null ? null : value.texture();
    }

    public static synchronized BufferedImage image(String id) {
        Entry value = CACHE.get(id);
        return value == null ? null : value.image();
    }

    public static BufferedImage image(Texture texture) {
        if (texture.getKey() == null) {
            return null;
        }
        String key = texture.getKey().getName();
        // Textures without a key, or whose key lacks the prefix, yield null.
        return key.startsWith(PREFIX) ? image(key.substring(PREFIX.length())) : null;
    }

}

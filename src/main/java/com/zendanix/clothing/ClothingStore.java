/*
 * Keeps a directory-backed garment catalog, one id.properties metadata file plus one id.png image
 * per item, mirrored in an in-memory map keyed by id. The constructor loads and validates every
 * metadata file and aborts on the first bad one. create, installOfficial and listing each write a
 * pending file, rename it into place atomically and only then update the map, so a failed write
 * leaves the map unchanged.
 */
package com.zendanix.clothing;

import com.zendanix.platform.Bricks;
import com.zendanix.platform.PlatformStore;
import com.zendanix.player.AvatarStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/** Small durable catalog plus one PNG per garment. */
public final class ClothingStore {
    /**
     * Items whose metadata omits price or forSale load with 0 and false.
     */
    public record Shirt(String id, String name, String creator, String creatorName, ClothingKind kind,
                        long price, boolean forSale) {}

    private final Path root;
    /**
     * Insertion order is kept, so listed() returns items in load or creation order.
     */
    private final Map<String, Shirt> items = new LinkedHashMap<>();

    public ClothingStore(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root);
        try (Stream<Path> files = Files.list(root)) {
            // Only names ending in ".properties" are read, so leftover ".pending" drafts from
            // interrupted writes are ignored.
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".properties")).toList()) {
                // The 4096-byte cap is checked before parsing anything.
                if (Files.size(file) > 4096) {
                    throw new IOException("Datos de camiseta no validos.");
                }
                Properties p = new Properties();
                try (InputStream in = Files.newInputStream(file)) { p.load(in); }
                Shirt shirt = new Shirt(p.getProperty("id"), p.getProperty("name"), p.getProperty("creator"),
                        p.getProperty("creatorName"),
                        ClothingKind.parse(p.getProperty("kind", "PRINT")),
                        Long.parseLong(p.getProperty("price", "0")), Boolean.parseBoolean(p.getProperty("forSale", "false")));
                // The id must match the file name, so one metadata file cannot describe another
                // item, and its PNG must exist; a single failure aborts the whole load.
                if (!validId(shirt.id()) || !file.getFileName().toString().equals(shirt.id() + ".properties")
                        || !ClothingImage.validName(shirt.name()) || !PlatformStore.validName(shirt.creatorName())
                        || shirt.price() < 0 || shirt.price() > Bricks.MAX || !validId(shirt.creator())
                        || !Files.isRegularFile(root.resolve(shirt.id() + ".png"))) {
                    throw new IOException("Datos de camiseta no validos.");
                }
                items.put(shirt.id(), shirt);
            }
        }
    }

    private static boolean validId(String id) {
        // Null and empty ids are rejected before the style check.
        return id != null && !id.isEmpty() && AvatarStyle.validShirt(id);
    }

    public boolean contains(String id) { return items.containsKey(id); }

    /**
     * Unknown ids raise IOException instead of returning null.
     */
    public Shirt get(String id) throws IOException {
        Shirt shirt = items.get(id);
        if (shirt == null) {
            throw new IOException("Camiseta no encontrada.");
        }
        return shirt;
    }

    public Shirt create(String creator, String creatorName, String name, byte[] png) throws IOException { return create(creator, creatorName, name, png, ClothingKind.PRINT); }

    public Shirt create(String creator, String creatorName, String name, byte[] png, ClothingKind kind) throws IOException {
        if (!ClothingImage.validName(name)) {
            throw new IOException("Nombre de camiseta: 1 a 40 letras, numeros, espacios, punto, guion o _.");
        }
        // Official and founder designs don't count toward the per-creator limit.
        if (items.size() >= 1000 || items.values().stream()
                .filter(i -> i.creator().equals(creator) && !OfficialWardrobe.isOfficial(i.id())
                        && !FounderWardrobe.exclusive(i.id())).count() >= 20) {
            throw new IOException("Limite de 20 camisetas por creador en esta Alpha.");
        }
        // normalize can reject the image before anything is written.
        byte[] normalized = ClothingImage.normalize(png, kind);
        String id = UUID.randomUUID().toString();
        Path image = root.resolve(id + ".png"), pending = root.resolve(id + ".png.pending");
        // CREATE_NEW fails rather than overwrite an existing pending name; the image is moved in
        // before metadata exists, so any loadable metadata has its PNG.
        Files.write(pending, normalized, StandardOpenOption.CREATE_NEW);
        Files.move(pending, image, StandardCopyOption.ATOMIC_MOVE);
        Shirt shirt = new Shirt(id, name.trim(), creator, creatorName, kind, 0, false);
        Properties p = new Properties();
        p.setProperty("id", id); p.setProperty("name", shirt.name()); p.setProperty("creator", creator);
        // Price and forSale are left out, so a reload yields 0 and false, matching the record
        // above.
        p.setProperty("creatorName", creatorName); p.setProperty("kind", kind.name());
        Path meta = root.resolve(id + ".properties"), draft = root.resolve(id + ".properties.pending");
        try (OutputStream out = Files.newOutputStream(draft, StandardOpenOption.CREATE_NEW)) { p.store(out, "Tumbriki shirt"); }
        Files.move(draft, meta, StandardCopyOption.ATOMIC_MOVE);
        items.put(id, shirt);
        return shirt;
    }


    public void installOfficial(OfficialWardrobe.Design design, String creator, String creatorName)
            throws IOException {
        // A known id is left untouched, and a full store is skipped silently rather than raising
        // an error.
        if (items.containsKey(design.id())) {
            return;
        }
        if (items.size() >= 1000) {
            return;
        }
        // Founder exclusives take their image from FounderWardrobe and are stored as not for sale;
        // other designs are listed at their own price.
        boolean listed = !FounderWardrobe.exclusive(design.id());
        byte[] bytes = listed ? OfficialWardrobe.image(design) : FounderWardrobe.image(design.id());
        Path image = root.resolve(design.id() + ".png"),
                temp = root.resolve(design.id() + ".official.pending");
        Files.write(temp, bytes);
        // REPLACE_EXISTING lets a rerun overwrite files left by an install that never reached the
        // map.
        Files.move(temp, image, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        Properties p = new Properties();
        p.setProperty("id", design.id());
        p.setProperty("name", design.name());
        p.setProperty("creator", creator);
        p.setProperty("creatorName", creatorName);
        p.setProperty("kind", design.kind().name());
        p.setProperty("price", Long.toString(design.price()));
        p.setProperty("forSale", Boolean.toString(listed));
        Path draft = root.resolve(design.id() + ".meta.pending");
        try (OutputStream out = Files.newOutputStream(draft)) {
            p.store(out, "Tumbriki original collection 016");
        }
        Files.move(draft, root.resolve(design.id() + ".properties"),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        items.put(design.id(), new Shirt(design.id(), design.name(), creator, creatorName,
                design.kind(), design.price(), listed));
    }
    public List<Shirt> listed() {
        return items.values().stream().filter(Shirt::forSale).toList();
    }

    public Shirt listing(String id, long price, boolean onSale) throws IOException {
        // Founder exclusives are refused before the id is even looked up.
        if (FounderWardrobe.exclusive(id)) {
            throw new IOException("Prenda exclusiva del creador: fuera de venta");
        }
        Shirt old = get(id);
        if (price < 0 || price > Bricks.MAX) {
            throw new IOException("Precio no valido");
        }
        // Only price and sale state change; the other fields come from the stored entry and the
        // whole metadata file is rewritten.
        Shirt next = new Shirt(id, old.name(), old.creator(), old.creatorName(), old.kind(), price, onSale);
        Properties p = new Properties();
        p.setProperty("id", id); p.setProperty("name", next.name());
        p.setProperty("creator", next.creator()); p.setProperty("creatorName", next.creatorName());
        p.setProperty("kind", next.kind().name()); p.setProperty("price", Long.toString(price));
        p.setProperty("forSale", Boolean.toString(onSale));
        Path temp = root.resolve(id + ".listing.pending");
        try (OutputStream out = Files.newOutputStream(temp)) { p.store(out, "Tumbriki clothing listing"); }
        Files.move(temp, root.resolve(id + ".properties"), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        items.put(id, next);
        return next;
    }

    public byte[] image(String id) throws IOException {
        get(id);
        Path file = root.resolve(id + ".png");
        // The size cap is checked before reading so oversized files are never loaded into memory.
        if (Files.size(file) > ClothingImage.MAX_BYTES) {
            throw new IOException("Camiseta no valida.");
        }
        // The stored PNG is normalized again for its kind on every read rather than returned as
        // stored.
        return ClothingImage.normalize(Files.readAllBytes(file), get(id).kind());
    }
}

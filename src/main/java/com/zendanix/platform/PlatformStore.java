/*
 * Keeps player accounts, saved login sessions, owned clothing and the game catalog in memory, and
 * mirrors changes into properties files under one root directory that a file lock reserves for a
 * single open store. The constructor takes the lock, runs transaction recovery, loads and
 * validates the account and game files, seeds two built-in games and the owner account's official
 * wardrobe, and releases the lock if any step fails. Mutating methods are synchronized and build a
 * new immutable record. They write it to disk first and only then replace the in-memory entry, so
 * a failed write leaves memory as it was. Password hashing is limited by a two-permit semaphore.
 * Clothing purchases and owner gifts go through AccountTransactions so that two account files are
 * committed together.
 */
package com.zendanix.platform;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.zendanix.building.BlockData;
import com.zendanix.clothing.ClothingKind;
import com.zendanix.clothing.ClothingStore;
import com.zendanix.clothing.FounderWardrobe;
import com.zendanix.clothing.OfficialWardrobe;
import com.zendanix.persistence.WorldStore;
import com.zendanix.player.AvatarStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/** Accounts and private/public games under one locked server root. */
public final class PlatformStore implements AutoCloseable {
    /**
     * Immutable account snapshot. Every change builds a new instance and replaces the entry in
     * users. The compact constructor copies both sets with Set.copyOf, so later changes to a
     * caller's set do not leak in, and null elements are rejected.
     */
    public record Account(String id, String name, boolean admin, long bricks, AvatarStyle style,
                          Set<String> inventory, Set<String> shirts) {
        public Account {
            inventory = Set.copyOf(inventory);
            shirts = Set.copyOf(shirts);
        }
        /**
         * Convenience form with no owned clothing.
         */
        public Account(String id, String name, boolean admin, long bricks, AvatarStyle style, Set<String> inventory) {
            this(id, name, admin, bricks, style, inventory, Set.of());
        }
        /**
         * Convenience form with an empty accessory inventory and no owned clothing.
         */
        public Account(String id, String name, boolean admin, long bricks, AvatarStyle style) {
            this(id, name, admin, bricks, style, Set.of(), Set.of());
        }
    }
    /**
     * Immutable catalog entry. likes holds the ids of the accounts that liked the game, so one
     * account counts at most once.
     */
    public record Game(String id, String title, String description, String owner, String ownerName,
                       String worldFile, boolean published, Set<String> likes) {
        /**
         * Copies likes so that the HashSet built by like() can't alter a stored game.
         */
        public Game { likes = Set.copyOf(likes); }
    }

    /**
     * Absolute and normalized, so the lock file and the subdirectories resolve the same way
     * whatever the working directory.
     */
    private final Path root;
    private final Path accounts;
    private final Path games;
    private final WorldStore worlds;
    private final AccountTransactions transactions;
    private final ClothingStore clothes;
    /**
     * Keyed by lower-cased name, so names are unique without regard to case. Insertion order is
     * load or registration order. account(id) has to scan the values because the key is not the
     * id.
     */
    private final Map<String, Account> users = new LinkedHashMap<>();
    /**
     * Password hashes keyed by account id, not by name. They are kept apart from Account so that
     * records passed to callers carry no hash.
     */
    private final Map<String, String> hashes = new HashMap<>();
    /**
     * Gift token to "targetId:action:value" signature. It is written only into the owner account's
     * file, and it lets ownerAction detect a token that is replayed.
     */
    private final Map<String, String> ownerGiftReceipts = new LinkedHashMap<>();
    /**
     * Account id to a map from the SHA-256 hex digest of a session token to its expiry in epoch
     * milliseconds. Raw tokens are never kept. accountProperties reads this map, so it must be
     * updated before an account is saved.
     */
    private final Map<String, Map<String, Long>> remembered = new HashMap<>();
    private final SecureRandom sessionRandom = new SecureRandom();
    private final Map<String, Game> catalog = new LinkedHashMap<>();
    /**
     * At most two password hashes or verifications run at once. Callers use tryAcquire, so a third
     * caller fails straight away with a busy error instead of waiting.
     */
    private final Semaphore hashing = new Semaphore(2);
    /**
     * Held open for the store's lifetime, because closing the channel would also release the lock.
     */
    private final FileChannel channel;
    private final FileLock lock;
    /**
     * Set by close(). The write paths check it so that nothing is written after the lock is gone.
     */
    private boolean closed;

    public PlatformStore(Path directory, List<BlockData> initial) throws IOException {
        root = directory.toAbsolutePath().normalize();
        accounts = root.resolve("accounts");
        games = root.resolve("games");
        Files.createDirectories(accounts);
        Files.createDirectories(games);
        // tryLock returns null when another process holds the lock, and throws
        // OverlappingFileLockException when this JVM already holds it. Both cases close the
        // channel and report the platform as already open.
        channel = FileChannel.open(root.resolve("platform.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException exception) {
            channel.close();
            throw new IOException("La plataforma ya esta abierta");
        }
        if (lock == null) {
            channel.close();
            throw new IOException("La plataforma ya esta abierta");
        }
        worlds = new WorldStore(root.resolve("worlds"));
        try {
            // The static write method is passed in so that transaction commits use the same
            // temp-file, fsync and atomic-move path as single saves.
            transactions = new AccountTransactions(accounts, root.resolve("transactions"), PlatformStore::write);
            // Runs before any account file is read, so the loop below sees the files as recovery
            // leaves them.
            transactions.recover();
            // Must exist before the account loop, because shirts() and validateClothes() look
            // items up in it.
            clothes = new ClothingStore(root.resolve("clothes"));
            try (var stream = Files.list(accounts)) {
                // Only *.properties files are loaded. This skips the *.pending temporary files
                // that write() creates.
                for (Path file : stream.filter(path -> path.getFileName().toString().endsWith(".properties")).toList()) {
                    Properties p = read(file);
                    // A file without a name property gives a NullPointerException here. The outer
                    // catch turns that into close() and a rethrow, like any other
                    // RuntimeException.
                    String key = p.getProperty("name").toLowerCase(Locale.ROOT);
                    Account loaded = new Account(p.getProperty("id"), p.getProperty("name"),
                            Boolean.parseBoolean(p.getProperty("admin")),
                            Long.parseLong(p.getProperty("bricks")), style(p), inventory(p), shirts(p));
                    // Rejects a file whose name fails validName, whose bricks lie outside 0 to
                    // 9000000000000000, whose style uses accessories it does not own, a cape on a
                    // non-admin, clothing not owned, or a name that collides without regard to
                    // case with one already loaded.
                    if (!validName(loaded.name()) || loaded.bricks() < 0
                            || loaded.bricks() > 9000000000000000L
                            || !Marketplace.ownsStyle(loaded.inventory(), loaded.style())
                            || (loaded.style().cape() && !loaded.admin())
                            || !loaded.shirts().containsAll(loaded.style().clothes()) || users.containsKey(key)) {
                        throw new IOException("Cuenta persistida no valida");
                    }
                    validateClothes(loaded, loaded.style());
                    // Used only for its check: a malformed id throws IllegalArgumentException and
                    // aborts startup.
                    UUID.fromString(loaded.id());
                    users.put(key, loaded);
                    hashes.put(loaded.id(), p.getProperty("passwordHash"));
                    Map<String, Long> sessions = new HashMap<>();
                    // "session." is 8 characters, so the substring is the digest. Malformed or
                    // expired entries are dropped here, and they leave the file the next time this
                    // account is saved.
                    for (String property : p.stringPropertyNames()) {
                        if (property.startsWith("session.")) {
                            String digest = property.substring(8);
                            long expiry = Long.parseLong(p.getProperty(property));
                            if (digest.matches("[a-f0-9]{64}") && expiry > System.currentTimeMillis()) {
                                sessions.put(digest, expiry);
                            }
                        }
                    }
                    remembered.put(loaded.id(), sessions);
                    // Gift receipts are read only from the owner account's file, which is the one
                    // file accountProperties writes them to.
                    if (loaded.name().equals("Tumbriki")) {
                        for (String property : p.stringPropertyNames()) {
                            if (property.startsWith("giftReceipt.")) {
                                // "giftReceipt." is 12 characters. Each token must pass the same
                                // checks ownerAction applies before it records one.
                                String token = property.substring(12);
                                if (!AvatarStyle.validShirt(token) || token.isEmpty()) {
                                    throw new IOException("Recibo de regalo no valido");
                                }
                                ownerGiftReceipts.put(token, p.getProperty(property));
                            }
                        }
                    }
                    // The same limit of 1000 that ownerAction enforces before it records a new
                    // receipt.
                    if (ownerGiftReceipts.size() > 1000) {
                        throw new IOException("Demasiados recibos de propietario");
                    }
                }
            }
            try (var stream = Files.list(games)) {
                for (Path file : stream.filter(path -> path.getFileName().toString().endsWith(".properties")).toList()) {
                    // game() validates each file. If two files share an id, the later one in
                    // listing order replaces the earlier.
                    Game game = game(read(file));
                    catalog.put(game.id(), game);
                }
            }
            // Seeded only when missing, so a restart does not duplicate the built-in games.
            if (!catalog.containsKey("plaza")) seed("plaza", "Plaza de Tumbriki",
                    "Explora y prueba la fisica con otras personas.", initial);
            if (!catalog.containsKey("escalones")) {
                // Builds eight alternating steps. For example, i=0 gives x=-2, y=0.5, z=6 and size
                // 3x1x2, while i=7 gives x=2, y=2.95, z=-15 and height 5.9. Block ids run from 1
                // to 8.
                List<BlockData> course = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    course.add(new BlockData(i + 1, new Vector3f(i % 2 == 0 ? -2 : 2, .5f + i * .35f, 6 - i * 3),
                            new Vector3f(3, 1 + i * .7f, 2), new Quaternion(), i % 8, true));
                }
                seed("escalones", "Escalones", "Salta de plataforma en plataforma.", course);
            }
            // Does nothing until the owner account exists. bootstrapAdmin calls it again once that
            // account is created.
            seedOfficialWardrobe();
        } catch (IOException | RuntimeException exception) {
            close();
            throw exception;
        }
    }
    /**
     * Accepts 3 to 16 characters: a letter followed by 2 to 15 letters, digits or underscores.
     */
    public static boolean validName(String name) { return name != null && name.matches("[A-Za-z][A-Za-z0-9_]{2,15}"); }
    /**
     * The length is counted in UTF-16 units and must be from 12 to 128.
     */
    public static void password(String password) throws IOException {
        if (password == null || password.length() < 12 || password.length() > 128)
            throw new IOException("La contrasena necesita entre 12 y 128 caracteres.");
    }

    /**
     * Hashing happens before the monitor is taken, so a slow hash does not block other store
     * calls. Name uniqueness is then checked again under the lock, because a concurrent register
     * may have taken the name in the meantime.
     */
    public Account register(String name, String password) throws IOException {
        if (!validName(name) || name.equalsIgnoreCase("Tumbriki") || name.toLowerCase(Locale.ROOT).startsWith("guest"))
            throw new IOException("Ese nombre esta reservado o no es valido.");
        password(password);
        String hash = hash(password);
        Account created;
        synchronized (this) {
            String key = name.toLowerCase(Locale.ROOT);
            // At most 1000 accounts. The account is saved before it is put into the maps, so a
            // failed write leaves no account in memory.
            if (users.containsKey(key) || users.size() >= 1000) throw new IOException("No se puede registrar ese nombre.");
            created = new Account(UUID.randomUUID().toString(), name, false, 50, AvatarStyle.DEFAULT);
            saveAccount(created, hash);
            users.put(key, created);
            hashes.put(created.id(), hash);
        }
        return created;
    }
    /**
     * Only the lookup happens under the monitor. Verification runs outside it, on the snapshot
     * taken here. An unknown name and a wrong password give the same message.
     */
    public Account login(String name, String password) throws IOException {
        Account found;
        String hash;
        synchronized (this) {
            found = users.get(name == null ? "" : name.toLowerCase(Locale.ROOT));
            hash = found == null ? null : hashes.get(found.id());
        }
        password(password);
        if (found == null || !verify(password, hash)) throw new IOException("Usuario o contrasena incorrectos.");
        // Reads the account again so the caller gets its current state, which may have changed
        // while the password was verified.
        return account(found.id());
    }
    /**
     * Creates the reserved owner account once, as an admin with the cape on. It returns false when
     * that account already exists as an admin, and throws when the reserved name belongs to a
     * non-admin.
     */
    public synchronized boolean bootstrapAdmin(String password) throws IOException {
        password(password);
        Account existing = users.get("tumbriki");
        if (existing != null) {
            if (!existing.admin()) throw new IOException("La cuenta reservada requiere revision");
            return false;
        }
        String hash = hash(password);
        Account created = new Account(UUID.randomUUID().toString(), "Tumbriki", true, 50,
                AvatarStyle.DEFAULT.withCape(true));
        saveAccount(created, hash);
        users.put("tumbriki", created);
        hashes.put(created.id(), hash);
        seedOfficialWardrobe();
        return true;
    }
    /**
     * Installs each official and founder design. It adds a design's id to the owner's clothing
     * only if the clothing store then has it, and stops adding at 100 ids. It also grants the
     * founder accessory and every exclusive avatar item.
     */
    private void seedOfficialWardrobe() throws IOException {
        Account owner = users.get("tumbriki");
        if (owner == null) return;
        Set<String> ids = new HashSet<>(owner.shirts());
        for (OfficialWardrobe.Design design : OfficialWardrobe.DESIGNS) {
            clothes.installOfficial(design, owner.id(), owner.name());
            if (clothes.contains(design.id()) && ids.size() < 100) ids.add(design.id());
        }
        for (OfficialWardrobe.Design design : FounderWardrobe.DESIGNS) {
            clothes.installOfficial(design, owner.id(), owner.name());
            if (clothes.contains(design.id()) && ids.size() < 100) ids.add(design.id());
        }
        Set<String> owned = new HashSet<>(owner.inventory());
        owned.add(Marketplace.FOUNDER.id());
        for (AvatarCatalog.Item item : AvatarCatalog.ITEMS) if (item.exclusive()) owned.add(item.id());
        // Writes only when a set actually changes, so later startups leave the owner's file as it
        // is.
        if (!ids.equals(owner.shirts()) || !owned.equals(owner.inventory())) {
            Account updated = new Account(owner.id(), owner.name(), owner.admin(), owner.bricks(),
                    owner.style(), owned, ids);
            saveAccount(updated, hashes.get(owner.id()));
            users.put("tumbriki", updated);
        }
    }
    /**
     * A linear scan over all accounts, because users is keyed by name.
     */
    public synchronized Account account(String id) throws IOException {
        return users.values().stream().filter(user -> user.id().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Cuenta no encontrada"));
    }
    /**
     * Replaces the whole style after the same ownership and exclusivity checks that apply at load.
     */
    public synchronized Account appearance(String id, AvatarStyle style) throws IOException {
        Account old = account(id);
        validateClothes(old, style);
        if (style.cape() && !old.admin()) throw new IOException("La capa de Tumbriki es exclusiva de administradores.");
        if (!Marketplace.ownsStyle(old.inventory(), style)) throw new IOException("Primero compra ese articulo en Marketplace.");
        Account updated = new Account(old.id(), old.name(), old.admin(), old.bricks(), style, old.inventory(), old.shirts());
        saveAccount(updated, hashes.get(id));
        users.put(old.name().toLowerCase(Locale.ROOT), updated);
        return updated;
    }
    /**
     * Checks the current password through login() and hashes the new one outside the monitor.
     * Under the monitor it reads the account again, because it may have changed meanwhile.
     */
    public void changePassword(String id, String current, String next) throws IOException {
        Account existing = account(id);
        login(existing.name(), current);
        password(next);
        String hash = hash(next);
        synchronized (this) {
            existing = account(id);
            // Removing the sessions before the save means the written file has none, which revokes
            // every saved login. If the write fails they are put back, so memory still matches
            // disk.
            Map<String, Long> previous = remembered.remove(id);
            try {
                saveAccount(existing, hash);
                hashes.put(id, hash);
            } catch (IOException exception) {
                if (previous != null) remembered.put(id, previous);
                throw exception;
            }
        }
    }
    /**
     * "shirtOwned." is 11 characters. The result of clothes.get is discarded, and the call serves
     * only to look the id up in the clothing store. No more than 100 items are allowed, the same
     * limit uploadShirt and buyClothing apply.
     */
    private Set<String> shirts(Properties p) throws IOException {
        Set<String> result = new HashSet<>();
        for (String key : p.stringPropertyNames()) if (key.startsWith("shirtOwned.")) {
            String id = key.substring(11);
            clothes.get(id);
            result.add(id);
        }
        if (result.size() > 100) throw new IOException("Demasiadas camisetas en la cuenta.");
        return result;
    }
    public synchronized List<PortalProtocol.ShirtInfo> shirtInfos(Set<String> ids) throws IOException {
        List<PortalProtocol.ShirtInfo> result = new ArrayList<>();
        for (String id : ids) {
            ClothingStore.Shirt item = clothes.get(id);
            result.add(info(item));
        }
        // Sorted by name and then id, so items with the same name still come out in a fixed order.
        result.sort(Comparator.comparing(PortalProtocol.ShirtInfo::name).thenComparing(PortalProtocol.ShirtInfo::id));
        return result;
    }
    /**
     * Defaults the garment kind to PRINT.
     */
    public synchronized Account uploadShirt(Account actor, String name, byte[] png, AvatarStyle base) throws IOException {
        return uploadShirt(actor, name, png, base, ClothingKind.PRINT);
    }

    /**
     * Validates the base style the new item is put onto, creates the item in the clothing store,
     * and then saves the account with the item owned and equipped through kind.equip.
     */
    public synchronized Account uploadShirt(Account actor, String name, byte[] png, AvatarStyle base, ClothingKind kind) throws IOException {
        if (closed) throw new IOException("Almacen cerrado");
        Account old = account(actor.id());
        if (old.shirts().size() >= 100) throw new IOException("Limite de 100 prendas en esta Alpha.");
        validateClothes(old, base);
        if (!Marketplace.ownsStyle(old.inventory(), base) || (base.cape() && !old.admin()))
            throw new IOException("Ese accesorio no pertenece a tu cuenta.");
        ClothingStore.Shirt item = clothes.create(old.id(), old.name(), name, png, kind);
        Set<String> owned = new HashSet<>(old.shirts());
        owned.add(item.id());
        Account updated = new Account(old.id(), old.name(), old.admin(), old.bricks(),
                kind.equip(base, item.id()), old.inventory(), owned);
        saveAccount(updated, hashes.get(old.id()));
        users.put(old.name().toLowerCase(Locale.ROOT), updated);
        return updated;
    }
    /**
     * An image is served if the caller owns the item, if it is for sale, or if any account is
     * wearing it. actor may be null for an anonymous request.
     */
    public synchronized byte[] shirtImage(String actor, String id) throws IOException {
        ClothingStore.Shirt item = clothes.get(id);
        boolean owned = actor != null && account(actor).shirts().contains(id);
        if (!owned && !item.forSale() && users.values().stream()
                .noneMatch(user -> user.style().clothes().contains(id))) throw new IOException("Camiseta no disponible.");
        return clothes.image(id);
    }
    /**
     * Exclusive avatar items, hat 17 and founder clothing are allowed only on the reserved owner
     * name. Worn clothing must be owned, and each non-empty slot must hold the matching kind:
     * PRINT for shirt, SHIRT for top and PANTS for pants.
     */
    private void validateClothes(Account owner, AvatarStyle style) throws IOException {
        if ((AvatarCatalog.exclusive(style) || style.hat() == 17
                || style.clothes().stream().anyMatch(FounderWardrobe::exclusive))
                && !owner.name().equals("Tumbriki")) throw new IOException("Exclusivo de la cuenta Tumbriki");
        if (!owner.shirts().containsAll(style.clothes())) throw new IOException("Esa ropa no pertenece a tu cuenta.");
        if ((!style.shirt().isEmpty() && clothes.get(style.shirt()).kind() != ClothingKind.PRINT)
                || (!style.top().isEmpty() && clothes.get(style.top()).kind() != ClothingKind.SHIRT)
                || (!style.pants().isEmpty() && clothes.get(style.pants()).kind() != ClothingKind.PANTS))
            throw new IOException("Ropa colocada en una categoria incorrecta");
    }
    private static PortalProtocol.ShirtInfo info(ClothingStore.Shirt item) {
        return new PortalProtocol.ShirtInfo(item.id(), item.name(), item.kind(), item.creatorName(),
                item.price(), item.forSale());
    }
    /**
     * An empty query matches every item, because every string contains "". kind is either "ALL" or
     * a name that ClothingKind.parse accepts, and here it is parsed only to reject invalid input.
     */
    public synchronized PortalProtocol.ClothesPage clothingCatalog(String query, String kind, int page) throws IOException {
        String search = searchText(query);
        if (page < 0 || page > 100) throw new IOException("Pagina no valida");
        if (!kind.equals("ALL")) ClothingKind.parse(kind);
        List<ClothingStore.Shirt> all = clothes.listed().stream()
                .filter(item -> (kind.equals("ALL") || item.kind().name().equals(kind))
                        && (fold(item.name()).contains(search) || fold(item.creatorName()).contains(search)))
                .sorted(Comparator.<ClothingStore.Shirt, String>comparing(item -> fold(item.name()))
                        .thenComparing(ClothingStore.Shirt::id)).toList();
        // Pages of 20 are clamped to the last page that exists. With 45 items the last page is
        // 44/20 = 2, so a request for page 5 gets page 2. With 0 items, (-1)/20 truncates to 0.
        int selected = Math.min(page, Math.max(0, (all.size() - 1) / 20));
        return new PortalProtocol.ClothesPage(selected, all.size(), all.stream()
                .skip(selected * 20L).limit(20).map(PlatformStore::info).toList());
    }
    /**
     * Only the item's creator can change its price and shop listing. The account is returned
     * unchanged.
     */
    public synchronized Account publishClothing(Account actor, String id, long price, boolean shop) throws IOException {
        if (closed) throw new IOException("Almacen cerrado");
        Account owner = account(actor.id());
        ClothingStore.Shirt item = clothes.get(id);
        if (!item.creator().equals(owner.id())) throw new IOException("Solo el creador puede publicar esta prenda");
        clothes.listing(id, price, shop);
        return owner;
    }
    /**
     * Recovery runs first. If the buyer already owns the item, the buyer is returned without a
     * charge. The price must equal the one the client saw, so a price change between browsing and
     * buying is refused.
     */
    public synchronized Account buyClothing(Account actor, String id, long price) throws IOException {
        if (closed) throw new IOException("Almacen cerrado");
        transactions.recover();
        Account buyer = account(actor.id());
        if (FounderWardrobe.exclusive(id)) throw new IOException("Prenda exclusiva de Tumbriki: fuera de venta");
        ClothingStore.Shirt item = clothes.get(id);
        if (buyer.shirts().contains(id)) return buyer;
        if (!item.forSale()) throw new IOException("La prenda ya no esta en venta");
        if (item.price() != price) throw new IOException("El precio cambio. Actualiza la tienda antes de comprar");
        if (buyer.shirts().size() >= 100) throw new IOException("Limite de 100 prendas en esta Alpha");
        Account seller = account(item.creator());
        long cost = item.price();
        if (buyer.id().equals(seller.id())) throw new IOException("El creador ya posee su prenda");
        if (buyer.bricks() < cost) throw new IOException("No tienes suficientes Bricks");
        // Checks the cap without overflowing a long: the seller's new balance, bricks + cost, must
        // not exceed 9000000000000000.
        if (seller.bricks() > 9000000000000000L - cost) throw new IOException("El creador no puede recibir mas Bricks");
        Set<String> owned = new HashSet<>(buyer.shirts());
        owned.add(id);
        // For example, a buyer with 50 bricks and an item priced at 20 end with 30, and the
        // creator gains 20. The purchased item is equipped at once.
        Account updatedBuyer = new Account(buyer.id(), buyer.name(), buyer.admin(), buyer.bricks() - item.price(),
                item.kind().equip(buyer.style(), id), buyer.inventory(), owned);
        Account updatedSeller = new Account(seller.id(), seller.name(), seller.admin(), seller.bricks() + item.price(),
                seller.style(), seller.inventory(), seller.shirts());
        // Both account files are written together by the transaction. The maps are updated only in
        // the callback, after the commit reaches it.
        transactions.commit(
                accountProperties(updatedBuyer, hashes.get(buyer.id())),
                accountProperties(updatedSeller, hashes.get(seller.id())),
                () -> {
                    users.put(buyer.name().toLowerCase(Locale.ROOT), updatedBuyer);
                    users.put(seller.name().toLowerCase(Locale.ROOT), updatedSeller);
                });
        return updatedBuyer;
    }

    /**
     * A token of 43 base64url characters encodes exactly 32 bytes without padding. Its SHA-256
     * comes out as the 64 lowercase hex characters that the constructor accepts as session keys.
     */
    public static String sessionDigest(String token) throws IOException {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}"))
            throw new IOException("Sesion guardada caducada o revocada.");
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
    /**
     * The map is rebuilt from a copy, so the old map stays in place if the save fails. Expired
     * entries are dropped, and then the entry with the earliest expiry is evicted until fewer than
     * 8 remain, so at most 8 sessions are left after the new one is added.
     */
    public synchronized String remember(String id) throws IOException {
        account(id);
        byte[] bytes = new byte[32];
        sessionRandom.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Map<String, Long> next = new HashMap<>(remembered.getOrDefault(id, Map.of()));
        long now = System.currentTimeMillis();
        next.values().removeIf(expiry -> expiry <= now);
        while (next.size() >= 8) {
            String oldest = next.entrySet().stream().min(Map.Entry.comparingByValue()).orElseThrow().getKey();
            next.remove(oldest);
        }
        // 30 days is 2,592,000,000 ms. Only the digest is stored, and the raw token goes back to
        // the caller.
        next.put(sessionDigest(token), now + 30L * 24 * 60 * 60 * 1000);
        saveSessions(id, next);
        return token;
    }
    /**
     * Scans every account's sessions. The default of 0L means a digest that is not there never
     * counts as later than now.
     */
    public synchronized Account resume(String token) throws IOException {
        String digest = sessionDigest(token);
        long now = System.currentTimeMillis();
        for (Account user : users.values()) {
            if (remembered.getOrDefault(user.id(), Map.of()).getOrDefault(digest, 0L) > now) return user;
        }
        throw new IOException("Sesion guardada caducada o revocada.");
    }
    /**
     * A null digest is ignored. An unknown digest still rewrites the account file with the same
     * sessions.
     */
    public synchronized void forget(String id, String digest) throws IOException {
        if (digest == null) return;
        Map<String, Long> next = new HashMap<>(remembered.getOrDefault(id, Map.of()));
        next.remove(digest);
        saveSessions(id, next);
    }
    /**
     * The new map must be installed before saving, because accountProperties reads remembered. On
     * failure the previous map, or the absence of one, is restored.
     */
    private void saveSessions(String id, Map<String, Long> next) throws IOException {
        Map<String, Long> old = remembered.put(id, next);
        try {
            saveAccount(account(id), hashes.get(id));
        } catch (IOException exception) {
            if (old == null) remembered.remove(id); else remembered.put(id, old);
            throw exception;
        }
    }
    /**
     * With ownOnly, the list holds the caller's games, or every game for an admin. Without it, the
     * list holds published games, the caller's own games, or everything for an admin.
     */
    public synchronized List<Game> visible(String user, boolean admin, boolean ownOnly) {
        return catalog.values().stream().filter(g -> ownOnly ? g.owner().equals(user) || admin
                : g.published() || g.owner().equals(user) || admin).toList();
    }
    /**
     * Allows at most 80 UTF-16 units and rejects control and format characters. The query is then
     * trimmed and folded like the text it is compared with.
     */
    public static String searchText(String query) throws IOException {
        if (query == null || query.length() > 80 || query.codePoints()
                .anyMatch(value -> Character.isISOControl(value) || Character.getType(value)
                        == Character.FORMAT)) throw new IOException("La busqueda admite hasta 80 caracteres sin controles.");
        return fold(query.trim());
    }
    /**
     * NFD splits accented letters into base letter and combining mark, and the marks are then
     * removed, so "Árbol" folds to "arbol".
     */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }
    /**
     * Sorted by folded title and then id, so the order is fixed between calls.
     */
    public synchronized List<Game> searchGames(String actor, boolean admin, boolean ownOnly,
                                               String query) throws IOException {
        String key = searchText(query);
        return visible(actor, admin, ownOnly).stream().filter(g -> fold(g.title()).contains(key))
                .sorted(Comparator.<Game, String>comparing(game -> fold(game.title()))
                        .thenComparing(Game::id)).toList();
    }
    public synchronized List<Account> searchUsers(String query) throws IOException {
        String key = searchText(query);
        return users.values().stream().filter(user -> fold(user.name()).contains(key))
                .sorted(Comparator.comparing(user -> user.name().toLowerCase(Locale.ROOT))).toList();
    }
    /**
     * A name that fails validName is reported as not found without a lookup.
     */
    public synchronized Account publicAccount(String name) throws IOException {
        if (!validName(name)) throw new IOException("Usuario no encontrado.");
        Account account = users.get(name.toLowerCase(Locale.ROOT));
        if (account == null) throw new IOException("Usuario no encontrado.");
        return account;
    }
    /**
     * Built-in games, whose owner is "system", are listed on the reserved owner account's profile.
     */
    public synchronized List<Game> publishedBy(Account owner) {
        return catalog.values().stream()
                .filter(game -> game.published() && (game.owner().equals(owner.id())
                        || game.owner().equals("system") && owner.name().equals("Tumbriki")))
                .sorted(Comparator.<Game, String>comparing(game -> fold(game.title()))
                        .thenComparing(Game::id)).toList();
    }
    public synchronized Game get(String id) throws IOException {
        Game g = catalog.get(id); if (g == null) throw new IOException("Juego no encontrado"); return g;
    }
    /**
     * The world file name comes from the game record and is resolved inside the world store's
     * directory.
     */
    public synchronized List<BlockData> world(String id) throws IOException {
        Game g = get(id); return worlds.load(worlds.directory().resolve(g.worldFile()));
    }
    /**
     * Title must be 3 to 50 characters and description 0 to 240. There are at most 100 games in
     * all and 20 per owner, and an owner's titles must differ without regard to case after
     * trimming. The world is saved before the game record, and new games start unpublished.
     */
    public synchronized Game create(Account owner, String title, String description, List<BlockData> blocks) throws IOException {
        text(title, 3, 50); text(description, 0, 240);
        if (catalog.size() >= 100 || catalog.values().stream()
                .filter(game -> game.owner().equals(owner.id())).count() >= 20)
            throw new IOException("Limite de juegos de esta Alpha.");
        if (catalog.values().stream().anyMatch(game -> game.owner().equals(owner.id())
                && game.title().equalsIgnoreCase(title.trim()))) throw new IOException("Ya tienes un juego con ese nombre.");
        String id = UUID.randomUUID().toString();
        Path file = worlds.save(blocks);
        Game g = new Game(id, title.trim(), description.trim(), owner.id(), owner.name(), file.getFileName().toString(), false, Set.of());
        saveGame(g); catalog.put(id, g); return g;
    }
    /**
     * Allowed for the game's owner or for any admin.
     */
    public synchronized Game publish(Account actor, String id, boolean published) throws IOException {
        Game old = get(id); if (!old.owner().equals(actor.id()) && !actor.admin()) throw new IOException("No tienes permiso sobre ese juego.");
        Game g = new Game(old.id(), old.title(), old.description(), old.owner(), old.ownerName(), old.worldFile(), published, old.likes());
        saveGame(g); catalog.put(id, g); return g;
    }
    /**
     * Only published games can be liked. Because likes is a set, repeating a like or an unlike
     * changes nothing.
     */
    public synchronized Game like(Account actor, String id, boolean liked) throws IOException {
        Game old = get(id); if (!old.published()) throw new IOException("El juego no esta publicado.");
        Set<String> likes = new HashSet<>(old.likes()); if (liked) likes.add(actor.id()); else likes.remove(actor.id());
        Game g = new Game(old.id(), old.title(), old.description(), old.owner(), old.ownerName(), old.worldFile(), old.published(), likes);
        saveGame(g); catalog.put(id, g); return g;
    }
    /**
     * Avatar catalog ids are handled by buyAvatar. Any other id is resolved in Marketplace. An
     * accessory already owned returns the account unchanged and costs nothing. The founder
     * accessory can never be bought.
     */
    public synchronized Account buy(Account actor, String itemId) throws IOException {
        Account old = account(actor.id());
        if (AvatarCatalog.find(itemId).isPresent()) return buyAvatar(old, AvatarCatalog.item(itemId));
        Marketplace.Item item = Marketplace.item(itemId);
        if (item.id().equals(Marketplace.FOUNDER.id())) throw new IOException("Accesorio exclusivo de Tumbriki: fuera de venta");
        if (old.inventory().contains(item.id())) return old;
        if (old.bricks() < item.price()) throw new IOException("No tienes suficientes Bricks.");
        Set<String> inventory = new HashSet<>(old.inventory()); inventory.add(item.id());
        AvatarStyle style = old.style();
        Account updated = new Account(old.id(), old.name(), old.admin(), old.bricks() - item.price(),
                Marketplace.equip(style, item), inventory, old.shirts());
        saveAccount(updated, hashes.get(old.id()));
        users.put(old.name().toLowerCase(Locale.ROOT), updated);
        return updated;
    }
    /**
     * Exclusive items are refused. An item already owned, or one with variant 0, returns the
     * account unchanged without a charge. Otherwise the price is deducted and the item is
     * equipped.
     */
    private Account buyAvatar(Account old, AvatarCatalog.Item item) throws IOException {
        if (item.exclusive()) throw new IOException("Exclusivo de Tumbriki: fuera de venta");
        if (old.inventory().contains(item.id()) || item.variant() == 0) return old;
        if (old.bricks() < item.price()) throw new IOException("No tienes suficientes Bricks.");
        Set<String> inventory = new HashSet<>(old.inventory());
        inventory.add(item.id());
        Account updated = new Account(old.id(), old.name(), old.admin(), old.bricks() - item.price(), item.equip(old.style()),
                inventory, old.shirts());
        saveAccount(updated, hashes.get(old.id()));
        users.put(old.name().toLowerCase(Locale.ROOT), updated);
        return updated;
    }
    /**
     * Sets the owner's own balance to an absolute value within 0 to 9000000000000000.
     */
    public synchronized Account balance(Account actor, long bricks) throws IOException {
        Account old = account(actor.id());
        requireOwner(old);
        if (bricks < 0 || bricks > 9000000000000000L) throw new IOException("Saldo fuera de rango.");
        Account updated = new Account(old.id(), old.name(), old.admin(), bricks, old.style(), old.inventory(), old.shirts());
        saveAccount(updated, hashes.get(old.id()));
        users.put(old.name().toLowerCase(Locale.ROOT), updated);
        return updated;
    }
    /**
     * Both conditions are needed: being an admin alone does not make another account the owner.
     */
    private static void requireOwner(Account actor) throws IOException {
        if (!actor.admin() || !actor.name().equals("Tumbriki"))
            throw new IOException("Solo la cuenta propietaria Tumbriki puede usar esta funcion");
    }
    /**
     * Owner-only operations on another account. LOOKUP returns the target, and ADMIN grants or
     * removes admin status without a gift token. BRICKS, ACCESSORY and CLOTHES are gifts that must
     * carry a token, and each token is applied at most once.
     */
    public synchronized Account ownerAction(Account actor, String action, String targetName, String value,
                                            String token) throws IOException {
        if (closed) throw new IOException("Almacen cerrado");
        transactions.recover();
        Account owner = account(actor.id());
        requireOwner(owner);
        Account target = publicAccount(targetName);
        if (action.equals("LOOKUP")) return target;
        if (target.id().equals(owner.id())) throw new IOException("Para tu cuenta utiliza tus controles de saldo e inventario");
        if (action.equals("ADMIN")) {
            if (!value.equals("true") && !value.equals("false")) throw new IOException("Permiso no valido");
            boolean admin = Boolean.parseBoolean(value);
            // When admin status is removed the cape is taken off as well, because a loaded
            // non-admin with a cape is rejected at startup.
            AvatarStyle style = admin ? target.style() : target.style().withCape(false);
            Account updated = new Account(target.id(), target.name(), admin, target.bricks(), style,
                    target.inventory(), target.shirts());
            saveAccount(updated, hashes.get(target.id()));
            users.put(target.name().toLowerCase(Locale.ROOT), updated);
            return updated;
        }
        if (token == null || token.isEmpty() || !AvatarStyle.validShirt(token))
            throw new IOException("Identificador de regalo no valido");
        // For example, a gift of 500 bricks is signed "<targetId>:BRICKS:500". Resending the same
        // token with the same signature returns the target unchanged, and the same token with any
        // other signature is refused.
        String signature = target.id() + ":" + action + ":" + value;
        if (ownerGiftReceipts.containsKey(token)) {
            if (!ownerGiftReceipts.get(token).equals(signature))
                throw new IOException("Ese identificador corresponde a otro regalo");
            return target; // A recorded gift is never applied twice.
        }
        if (ownerGiftReceipts.size() >= 1000)
            throw new IOException("Limite de regalos de esta Alpha alcanzado");
        long bricks = target.bricks();
        Set<String> inventory = new HashSet<>(target.inventory());
        Set<String> clothing = new HashSet<>(target.shirts());
        switch (action) {
            case "BRICKS" -> {
                final long amount;
                try {
                    amount = Long.parseLong(value);
                } catch (NumberFormatException invalid) {
                    throw new IOException("Cantidad no valida");
                }
                // amount must be from 1 to 9000000000000000, and the subtraction keeps the check
                // on the sum from overflowing.
                if (amount < 1 || amount > 9000000000000000L
                        || bricks > 9000000000000000L - amount) throw new IOException("Cantidad fuera del limite de Bricks");
                bricks += amount;
            }
            case "ACCESSORY" -> {
                if (value.equals(Marketplace.FOUNDER.id()))
                    throw new IOException("El exclusivo del creador no se puede regalar");
                Marketplace.Item item = Marketplace.item(value);
                // An accessory the target already owns ends the call with no receipt recorded.
                if (!inventory.add(item.id())) return target; // Existing inventory is not a mutation.
            }
            case "CLOTHES" -> {
                if (FounderWardrobe.exclusive(value))
                    throw new IOException("El exclusivo del creador no se puede regalar");
                ClothingStore.Shirt item = clothes.get(value);
                // Only clothing created by the owner account can be given. An item already owned
                // ends the call, and the limit of 100 items still applies.
                if (!item.creator().equals(owner.id()))
                    throw new IOException("Solo puedes regalar ropa creada por Tumbriki");
                if (clothing.contains(value)) return target;
                if (clothing.size() >= 100) throw new IOException("El usuario ya tiene 100 prendas");
                clothing.add(value);
            }
            default -> throw new IOException("Accion de propietario no valida");
        }
        final Account updated = new Account(target.id(), target.name(), target.admin(), bricks, target.style(), inventory, clothing);
        // The receipt is recorded before the commit, because the owner's properties built below
        // come from ownerGiftReceipts. The owner's file is written in the same transaction as the
        // gift, so the receipt and the gift are stored together.
        ownerGiftReceipts.put(token, signature);
        // A one-element array, because the callback needs an effectively final holder it can
        // change.
        boolean[] committed = new boolean[1];
        try {
            transactions.commit(
                    accountProperties(updated, hashes.get(target.id())),
                    accountProperties(owner, hashes.get(owner.id())),
                    () -> {
                        committed[0] = true;
                        users.put(target.name().toLowerCase(Locale.ROOT), updated);
                    });
        } catch (IOException exception) {
            // The receipt is removed only if the commit failed before the callback ran. Once the
            // callback has run, the gift is live in memory and its receipt stays.
            if (!committed[0]) ownerGiftReceipts.remove(token);
            throw exception;
        }
        return updated;
    }
    /**
     * "owned." is 6 characters. Ids that are not in the avatar catalog must resolve in
     * Marketplace.
     */
    private static Set<String> inventory(Properties p) throws IOException {
        Set<String> result = new HashSet<>();
        for (String key : p.stringPropertyNames()) if (key.startsWith("owned.")) {
            String id = key.substring(6);
            if (AvatarCatalog.find(id).isEmpty()) Marketplace.item(id);
            result.add(id);
        }
        return result;
    }
    /**
     * Built-in games are owned by "system", published at once and start with no likes.
     */
    private void seed(String id, String title, String description, List<BlockData> blocks) throws IOException {
        Path file = worlds.save(blocks);
        Game g = new Game(id, title, description, "system", "Tumbriki", file.getFileName().toString(), true, Set.of());
        saveGame(g); catalog.put(id, g);
    }
    /**
     * Fails at once when both permits are taken. finally returns the permit even if hashing
     * throws.
     */
    private String hash(String password) throws IOException {
        if (!hashing.tryAcquire()) throw new IOException("Servidor ocupado; intenta de nuevo.");
        try { return PasswordHashes.hash(password); } finally { hashing.release(); }
    }
    private boolean verify(String password, String hash) throws IOException {
        if (!hashing.tryAcquire()) throw new IOException("Servidor ocupado; intenta de nuevo.");
        try { return PasswordHashes.verify(password, hash); } finally { hashing.release(); }
    }
    /**
     * Recovery runs before every single-account write. The file is named after the lower-cased
     * name, so each name has exactly one file.
     */
    private void saveAccount(Account account, String hash) throws IOException {
        if (closed) throw new IOException("Almacen cerrado");
        transactions.recover();
        write(accounts.resolve(account.name().toLowerCase(Locale.ROOT)+".properties"),
                accountProperties(account, hash));
    }
    /**
     * Built from the shared maps as well as the record: the sessions and, for the owner account,
     * the gift receipts are read from memory. Callers must update those maps before building the
     * properties.
     */
    private Properties accountProperties(Account account, String hash) {
        Properties p=new Properties();
        p.setProperty("id",account.id()); p.setProperty("name",account.name());
        p.setProperty("admin",""+account.admin()); p.setProperty("bricks",""+account.bricks());
        p.setProperty("passwordHash",hash);
        for (Map.Entry<String, Long> session : remembered.getOrDefault(account.id(), Map.of()).entrySet())
            p.setProperty("session."+session.getKey(), Long.toString(session.getValue()));
        if (account.name().equals("Tumbriki")) for (Map.Entry<String, String>
                receipt : ownerGiftReceipts.entrySet())
            p.setProperty("giftReceipt." + receipt.getKey(), receipt.getValue());
        for (String id : account.shirts()) p.setProperty("shirtOwned."+id, "true");
        for (String id : account.inventory()) p.setProperty("owned."+id,"true");
        setStyle(p,account.style()); return p;
    }
    /**
     * Each game is stored in a file named after its id.
     */
    private void saveGame(Game g) throws IOException {
        if (closed) throw new IOException("Almacen cerrado");
        Properties p=new Properties(); p.setProperty("id",g.id()); p.setProperty("title",g.title());
        p.setProperty("description",g.description()); p.setProperty("owner",g.owner());
        p.setProperty("ownerName",g.ownerName()); p.setProperty("world",g.worldFile());
        p.setProperty("published",""+g.published());
        for (String id : g.likes()) p.setProperty("like."+id,"true");
        write(games.resolve(g.id()+".properties"),p);
    }
    /**
     * The id pattern accepts UUIDs and the seed ids. The world file name may contain only letters,
     * digits, '_', '.' and '-', must end in ".rvworld", and so has no path separators.
     */
    private static Game game(Properties p) throws IOException {
        String id=p.getProperty("id"), world=p.getProperty("world");
        if (id==null || !id.matches("[a-z0-9-]{1,40}") || world==null || !world.matches("[A-Za-z0-9_.-]+[.]rvworld")) throw new IOException("Juego persistido no valido");
        text(p.getProperty("title"),3,50); text(p.getProperty("description"),0,240);
        Set<String> likes=new HashSet<>(); for (String key:p.stringPropertyNames()) if(key.startsWith("like.")) likes.add(key.substring(5));
        return new Game(id,p.getProperty("title"),p.getProperty("description"),p.getProperty("owner"),p.getProperty("ownerName"),world,Boolean.parseBoolean(p.getProperty("published")),likes);
    }
    /**
     * The minimum applies to the trimmed length and the maximum to the untrimmed length. For
     * example, "  ab  " has length 6 but fails a minimum of 3.
     */
    private static void text(String text, int min, int max) throws IOException {
        if (text == null || text.trim().length() < min || text.length() > max
                || text.codePoints().anyMatch(value -> Character.isISOControl(value)
                || Character.getType(value) == Character.FORMAT))
            throw new IOException("Nombre o descripcion no validos.");
    }
    /**
     * Missing keys take defaults. A missing cape key falls back to the admin flag, the arm colors
     * default to skin, and the right leg color defaults to legs.
     */
    private static AvatarStyle style(Properties p){return new AvatarStyle(Integer.parseInt(p.getProperty("head","0")),Integer.parseInt(p.getProperty("skin","2")),Integer.parseInt(p.getProperty("torso","0")),Integer.parseInt(p.getProperty("legs","1")),Integer.parseInt(p.getProperty("hat","0")),Boolean.parseBoolean(p.getProperty("cape",p.getProperty("admin","false"))),p.getProperty("shirt",""),p.getProperty("top",""),p.getProperty("pants",""),Integer.parseInt(p.getProperty("backAcc","0")),Integer.parseInt(p.getProperty("frontAcc","0")),Integer.parseInt(p.getProperty("shoulderAcc","0")),Integer.parseInt(p.getProperty("faceAcc","0")),Integer.parseInt(p.getProperty("leftArmColor",p.getProperty("skin","2"))),Integer.parseInt(p.getProperty("rightArmColor",p.getProperty("skin","2"))),Integer.parseInt(p.getProperty("rightLegColor",p.getProperty("legs","1"))),Integer.parseInt(p.getProperty("body","0")),Integer.parseInt(p.getProperty("animation","0")));}
    /**
     * Writes each key that style() reads, so that reading a saved account gives back the same
     * style.
     */
    private static void setStyle(Properties p,AvatarStyle s){p.setProperty("head",""+s.head());p.setProperty("skin",""+s.skin());p.setProperty("torso",""+s.torso());p.setProperty("legs",""+s.legs());p.setProperty("hat",""+s.hat());p.setProperty("cape",""+s.cape());p.setProperty("shirt",s.shirt());p.setProperty("top",s.top());p.setProperty("pants",s.pants());p.setProperty("backAcc",""+s.back());p.setProperty("frontAcc",""+s.front());p.setProperty("shoulderAcc",""+s.shoulder());p.setProperty("faceAcc",""+s.face());p.setProperty("leftArmColor",""+s.leftArmColor());p.setProperty("rightArmColor",""+s.rightArmColor());p.setProperty("rightLegColor",""+s.rightLegColor());p.setProperty("body",""+s.body());p.setProperty("animation",""+s.animation());}
    /**
     * Files over 512 KiB (524,288 bytes) are refused before they are parsed.
     */
    private static Properties read(Path file) throws IOException{ if(Files.size(file)>512*1024) throw new IOException("Archivo de plataforma demasiado grande"); Properties p=new Properties(); try(InputStream in=Files.newInputStream(file)){p.load(in);} return p;}
    /**
     * Writes to a uniquely named *.pending sibling with CREATE_NEW and forces it to disk. It then
     * replaces the target in one atomic move, so the target is either the old file or the complete
     * new one.
     */
    private static void write(Path target, Properties p) throws IOException {
        Path temp=target.resolveSibling(target.getFileName()+"."+UUID.randomUUID()+".pending");
        try(OutputStream out=Files.newOutputStream(temp,StandardOpenOption.CREATE_NEW)){p.store(out,"Tumbriki platform");}
        try(FileChannel channel=FileChannel.open(temp,StandardOpenOption.WRITE)){channel.force(true);}
        try {
            Files.move(temp,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // If the file system can't do an atomic move, the call fails and the target is left as
            // it was.
            throw new IOException("El disco no admite escrituras atomicas; original conservado", exception);
        }
    }
    /**
     * A second call does nothing. The channel is closed even if releasing the lock throws.
     */
    @Override public synchronized void close() throws IOException {
        if(closed) return; closed=true; try { lock.release(); } finally { channel.close(); }
    }
}

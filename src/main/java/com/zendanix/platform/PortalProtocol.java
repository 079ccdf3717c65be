/*
 * Defines the wire format for platform messages: frame type ids, operation ids, the records
 * exchanged, and a write and read method pair for each record. Every writer emits fields in one
 * fixed order and its reader consumes them in exactly that order, so the two must change together.
 * Readers check counts, ranges, name rules and duplicates while decoding and report any violation
 * as IOException, so a malformed reply fails the request just like a broken connection. Nested
 * records reuse the same helpers, for example a profile embeds a style and shirtInfo entries.
 */
package com.zendanix.platform;

import com.zendanix.clothing.ClothingImage;
import com.zendanix.clothing.ClothingKind;
import com.zendanix.network.Protocol;
import com.zendanix.player.AvatarStyle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Typed platform messages carried inside {@link com.zendanix.network.Protocol} frames. */
public final class PortalProtocol {
    /**
     * Frame type ids. The operation ids below travel as a byte inside a REQUEST frame body, so
     * they form a separate number space and may reuse these values, as 20 to 22 do.
     */
    public static final int AUTH = 20;
    public static final int REPLY = 21;
    public static final int REQUEST = 22;

    public static final int PROFILE = 1;
    public static final int LIST = 2;
    public static final int STYLE = 3;
    public static final int LIKE = 4;
    public static final int CREATE = 5;
    public static final int PUBLISH = 6;
    public static final int JOIN = 7;
    public static final int PASSWORD = 8;
    public static final int BUY = 9;
    public static final int BALANCE = 10;
    public static final int REMEMBER = 11;
    public static final int FORGET = 12;
    public static final int LOGOUT = 13;
    public static final int SEARCH_GAMES = 14;
    public static final int SEARCH_USERS = 15;
    public static final int PUBLIC_USER = 16;
    public static final int UPLOAD_SHIRT = 17;
    public static final int GET_SHIRT = 18;
    public static final int LIST_CLOTHES = 19;
    public static final int PUBLISH_CLOTHES = 20;
    public static final int BUY_CLOTHES = 21;
    public static final int OWNER_ACTION = 22;

    public record Profile(String name, String role, long bricks, AvatarStyle style, Set<String> inventory,
                          List<ShirtInfo> shirts) {
        /**
         * Copies inventory and shirts into unmodifiable collections, so later changes to the
         * caller's set or list do not reach the record. copyOf rejects a null collection or null
         * elements.
         */
        public Profile {
            inventory = Set.copyOf(inventory);
            shirts = List.copyOf(shirts);
        }

        /**
         * The shorter constructors fill the missing collections with empty ones.
         */
        public Profile(String name, String role, long bricks, AvatarStyle style, Set<String> inventory) {
            this(name, role, bricks, style, inventory, List.of());
        }

        public Profile(String name, String role, long bricks, AvatarStyle style) {
            this(name, role, bricks, style, Set.of(), List.of());
        }
    }

    public record ShirtInfo(String id, String name, ClothingKind kind, String creator, long price, boolean listed) {
        /**
         * The two-argument form defaults to an unlisted PRINT item with price 0.
         */
        public ShirtInfo(String id, String name) {
            this(id, name, ClothingKind.PRINT, "Tumbriki", 0L, false);
        }
    }
    public record ClothesPage(int page, int total, List<ShirtInfo> items) {
        public ClothesPage {
            items = List.copyOf(items);
        }
    }

    public record GameCard(String id, String title, String description, String owner, int likes,
                           boolean liked, boolean published, boolean owned, int players, int capacity) {
    }

    public record Catalog(int page, int total, List<GameCard> games) {
        public Catalog {
            games = List.copyOf(games);
        }
    }

    public record PublicUser(String name, boolean admin, AvatarStyle style) {
    }

    public record Users(int page, int total, List<PublicUser> users) {
        public Users {
            users = List.copyOf(users);
        }
    }

    public record UserProfile(PublicUser user, Catalog games) {
    }

    /**
     * No instances are made, since every member is static.
     */
    private PortalProtocol() {
    }

    public static void publicUser(DataOutputStream out,
                                  PublicUser user) throws IOException {
        out.writeUTF(user.name());
        out.writeBoolean(user.admin());
        style(out, user.style());
    }

    public static PublicUser publicUser(DataInputStream in)
            throws IOException {
        String name = in.readUTF();
        boolean admin = in.readBoolean();
        AvatarStyle style = style(in);
        // A cape is accepted only on admin users, and the name must pass PlatformStore.validName.
        // Both checks run after the whole user is read.
        if (!PlatformStore.validName(name) || style.cape() && !admin) {
            throw new IOException("Perfil publico no valido");
        }
        return new PublicUser(name, admin, style);
    }

    public static void users(DataOutputStream out, Users users)
            throws IOException {
        out.writeInt(users.page());
        out.writeInt(users.total());
        out.writeInt(users.users().size());
        for (PublicUser user : users.users()) publicUser(out, user);
    }

    public static Users users(DataInputStream in) throws IOException {
        int page = in.readInt(), total = in.readInt(),
                count = in.readInt();
        // Header limits are checked before anything is allocated: page 0 to 100, total 0 to 1000,
        // and count 0 to 20 and never above total. For example, count 5 with total 3 is rejected
        // at once.
        if (page < 0 || page > 100 || total < 0 || total > 1_000
                || count < 0 || count > 20 || count > total) {
            throw new IOException("Usuarios no validos");
        }
        List<PublicUser> users = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < count; i++) {
            PublicUser user = publicUser(in);
            // Names are compared in lower case with Locale.ROOT, so Ana and ANA count as one user
            // whatever the default locale is.
            if (!names.add(user.name().toLowerCase(Locale.ROOT))) {
                throw new IOException("Usuario duplicado");
            }
            users.add(user);
        }
        return new Users(page, total, users);
    }

    public static void userProfile(DataOutputStream out,
                                   UserProfile profile) throws IOException {
        publicUser(out, profile.user());
        catalog(out, profile.games());
    }

    public static UserProfile userProfile(DataInputStream in)
            throws IOException {
        // Java evaluates arguments left to right, so the user is read before the catalog, matching
        // the writer's order.
        return new UserProfile(publicUser(in), catalog(in));
    }

    /**
     * Each numeric field is one byte. writeByte keeps only the low 8 bits, so 300 would arrive as
     * 44, and since the reader reads unsigned bytes, only 0 to 255 round-trip unchanged.
     */
    public static void style(DataOutputStream out, AvatarStyle style) throws IOException {
        out.writeByte(style.head());
        out.writeByte(style.skin());
        out.writeByte(style.torso());
        out.writeByte(style.legs());
        out.writeByte(style.hat());
        out.writeBoolean(style.cape());
        out.writeUTF(style.shirt());
        out.writeUTF(style.top());
        out.writeUTF(style.pants());
        out.writeByte(style.back());
        out.writeByte(style.front());
        out.writeByte(style.shoulder());
        out.writeByte(style.face());
        out.writeByte(style.leftArmColor());
        out.writeByte(style.rightArmColor());
        out.writeByte(style.rightLegColor());
        out.writeByte(style.body());
        out.writeByte(style.animation());
    }

    public static AvatarStyle style(DataInputStream in) throws IOException {
        try {
            // Arguments are evaluated left to right, so the reads follow the writer's order: five
            // bytes, the cape flag, three clothing ids, then nine more bytes.
            return new AvatarStyle(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(),
                    in.readUnsignedByte(), in.readUnsignedByte(), in.readBoolean(), in.readUTF(),
                    in.readUTF(), in.readUTF(), in.readUnsignedByte(), in.readUnsignedByte(),
                    in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(),
                    in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(),
                    in.readUnsignedByte());
        } catch (IllegalArgumentException e) {
            // A value refused by the AvatarStyle constructor shows up as IllegalArgumentException
            // and becomes IOException, so callers see one failure type for bad data.
            throw new IOException("Aspecto no valido");
        }
    }

    public static void profile(DataOutputStream out, Profile profile) throws IOException {
        out.writeUTF(profile.name());
        out.writeUTF(profile.role());
        out.writeLong(profile.bricks());
        style(out, profile.style());
        // Collection sizes are written as one byte and read unsigned, so each list holds 0 to 255
        // entries.
        out.writeByte(profile.inventory().size());
        for (String id : profile.inventory()) {
            out.writeUTF(id);
        }
        out.writeByte(profile.shirts().size());
        for (ShirtInfo item : profile.shirts()) {
            shirtInfo(out, item);
        }
    }

    public static Profile profile(DataInputStream in) throws IOException {
        String name = in.readUTF();
        String role = in.readUTF();
        long bricks = in.readLong();
        AvatarStyle style = style(in);
        int count = in.readUnsignedByte();
        // The inventory may not hold more entries than the two catalogs offer combined, plus one.
        // The count is checked before the loop, so a large count fails before any item is read.
        if (count > Marketplace.ITEMS.size() + 1
                + AvatarCatalog.ITEMS.size()) throw new IOException("Inventario no valido");
        Set<String> inventory = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String id = in.readUTF();
            if (AvatarCatalog.find(id).isEmpty()) Marketplace.item(id);
            // A repeated inventory id fails here instead of being merged by the set.
            if (!inventory.add(id)) throw new IOException("Articulo duplicado");
        }
        int shirtCount = in.readUnsignedByte();
        // Allows at most 100 clothing entries, each with a unique id.
        if (shirtCount > 100) throw new IOException("Inventario de camisetas no valido");
        List<ShirtInfo> shirts = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < shirtCount; i++) {
            ShirtInfo item = shirtInfo(in);
            if (!ids.add(item.id())) throw new IOException("Prenda duplicada");
            shirts.add(item);
        }
        // Every clothing id worn in the style must appear among the account's shirt entries. For
        // example, wearing a top whose id is absent from shirts fails here.
        if (!ids.containsAll(style.clothes())) {
            throw new IOException("Ropa no disponible en tu cuenta");
        }
        // The final checks run after all fields are read. The role must be GUEST, MEMBER or ADMIN,
        // bricks must lie in 0 to Bricks.MAX, a cape needs ADMIN, and Marketplace.ownsStyle must
        // accept the style for this inventory.
        if (!Protocol.validName(name) || !Set.of("GUEST", "MEMBER", "ADMIN").contains(role)
                || bricks < 0 || bricks > Bricks.MAX
                || style.cape() && !role.equals("ADMIN")
                || !Marketplace.ownsStyle(inventory, style)) {
            throw new IOException("Perfil no valido");
        }
        return new Profile(name, role, bricks, style, inventory, shirts);
    }

    public record ManagedUser(String name, boolean admin, long bricks) {
    }

    public static void managedUser(DataOutputStream out, ManagedUser user) throws IOException {
        out.writeUTF(user.name());
        out.writeBoolean(user.admin());
        out.writeLong(user.bricks());
    }

    public static ManagedUser managedUser(DataInputStream in) throws IOException {
        String name = in.readUTF();
        boolean admin = in.readBoolean();
        long bricks = in.readLong();
        // Uses the same brick range as profiles, while admin is taken as sent.
        if (!PlatformStore.validName(name) || bricks < 0 || bricks > Bricks.MAX) {
            throw new IOException("Usuario no valido");
        }
        return new ManagedUser(name, admin, bricks);
    }

    public static void shirtInfo(DataOutputStream out, ShirtInfo item) throws IOException {
        out.writeUTF(item.id());
        out.writeUTF(item.name());
        out.writeUTF(item.kind().name());
        out.writeUTF(item.creator());
        out.writeLong(item.price());
        out.writeBoolean(item.listed());
    }

    public static ShirtInfo shirtInfo(DataInputStream in) throws IOException {
        String id = in.readUTF();
        String name = in.readUTF();
        // The kind travels as its enum name and is turned back into a constant by
        // ClothingKind.parse.
        ClothingKind kind = ClothingKind.parse(in.readUTF());
        String creator = in.readUTF();
        long price = in.readLong();
        boolean listed = in.readBoolean();
        // The id must be non-empty and pass AvatarStyle.validShirt. The display name must pass
        // ClothingImage.validName and the creator PlatformStore.validName, and the price must lie
        // in 0 to Bricks.MAX.
        if (id.isEmpty() || !AvatarStyle.validShirt(id) || !ClothingImage.validName(name)
                || !PlatformStore.validName(creator) || price < 0 || price > Bricks.MAX) {
            throw new IOException("Prenda no valida");
        }
        return new ShirtInfo(id, name, kind, creator, price, listed);
    }

    public static void clothesPage(DataOutputStream out, ClothesPage page) throws IOException {
        out.writeInt(page.page());
        out.writeInt(page.total());
        out.writeInt(page.items().size());
        for (ShirtInfo item : page.items()) shirtInfo(out, item);
    }

    public static ClothesPage clothesPage(DataInputStream in) throws IOException {
        int page = in.readInt(), total = in.readInt(), count = in.readInt();
        // Uses the same header limits as users(). Each item must also be listed, and ids may not
        // repeat.
        if (page < 0 || page > 100 || total < 0 || total > 1_000
                || count < 0 || count > 20 || count > total) {
            throw new IOException("Tienda no valida");
        }
        List<ShirtInfo> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ShirtInfo item = shirtInfo(in);
            if (!item.listed() || !ids.add(item.id())) throw new IOException("Articulo no valido");
            items.add(item);
        }
        return new ClothesPage(page, total, items);
    }

    public static void png(DataOutputStream out, byte[] bytes) throws IOException {
        // The size is checked before anything is written, so an oversized image adds no bytes to
        // the stream.
        if (bytes.length > ClothingImage.MAX_BYTES) throw new IOException("PNG demasiado grande");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static byte[] png(DataInputStream in) throws IOException {
        int size = in.readInt();
        // The length prefix is checked before allocation, so the buffer never exceeds
        // ClothingImage.MAX_BYTES, and anything under 24 bytes is rejected too.
        if (size < 24 || size > ClothingImage.MAX_BYTES) throw new IOException("PNG no valido");
        byte[] bytes = new byte[size];
        // readFully waits for all size bytes and throws EOFException if the stream ends first.
        in.readFully(bytes);
        return bytes;
    }

    public static void catalog(DataOutputStream out, Catalog catalog) throws IOException {
        out.writeInt(catalog.page());
        out.writeInt(catalog.total());
        out.writeInt(catalog.games().size());
        // Game fields are written inline, in the order the reader below expects.
        for (GameCard game : catalog.games()) {
            out.writeUTF(game.id());
            out.writeUTF(game.title());
            out.writeUTF(game.description());
            out.writeUTF(game.owner());
            out.writeInt(game.likes());
            out.writeBoolean(game.liked());
            out.writeBoolean(game.published());
            out.writeBoolean(game.owned());
            out.writeInt(game.players());
            out.writeInt(game.capacity());
        }
    }

    public static Catalog catalog(DataInputStream in) throws IOException {
        int page = in.readInt();
        int total = in.readInt();
        int count = in.readInt();
        // Header limits are page 0 to 100, total 0 to 100 and count 0 to 20. Here count is not
        // compared with total.
        if (page < 0 || page > 100 || total < 0 || total > 100 || count < 0 || count > 20) {
            throw new IOException("Catalogo no valido");
        }
        List<GameCard> games = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String id = in.readUTF();
            String title = in.readUTF();
            String description = in.readUTF();
            String owner = in.readUTF();
            int likes = in.readInt();
            boolean liked = in.readBoolean();
            boolean published = in.readBoolean();
            boolean owned = in.readBoolean();
            int players = in.readInt();
            int capacity = in.readInt();
            // Lengths are checked in UTF-16 chars after reading: id up to 40, title 50,
            // description 240 and owner 16. likes must lie in 0 to 1000, players in 0 to
            // Protocol.MAX_PLAYERS and capacity in 1 to MAX_PLAYERS.
            if (id.length() > 40 || title.length() > 50 || description.length() > 240
                    || owner.length() > 16 || likes < 0 || likes > 1_000
                    || players < 0 || players > Protocol.MAX_PLAYERS || capacity < 1 || capacity > Protocol.MAX_PLAYERS) {
                throw new IOException("Juego no valido");
            }
            games.add(new GameCard(id, title, description, owner, likes, liked,
                    published, owned, players, capacity));
        }
        return new Catalog(page, total, games);
    }
}

/*
 * Holds a static list of body and animation items, each tying an id to a variant number of
 * AvatarStyle with a price and an exclusive flag. Callers look items up by id, check ownership
 * against a set of item ids, and filter what a given user may see. Variant 0 of each kind counts
 * as owned without being in the inventory. The exclusive items (variant 4) are listed only for one
 * hard-coded username.
 */
package com.zendanix.platform;

import com.zendanix.player.AvatarStyle;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Catálogo de cuerpos y animaciones que cada cuenta puede poseer y equipar.
 * Los elementos exclusivos solo se muestran a la cuenta del creador.
 */
public final class AvatarCatalog {
    public enum Kind { BODY, ANIMATION }
    /**
     * equip returns the style with this item's kind set to variant; value reads the variant
     * currently in the style for the same kind, which a caller can compare with variant.
     */
    public record Item(String id, String name, Kind kind, int variant, long price, boolean exclusive) {
        public AvatarStyle equip(AvatarStyle style) {
            return kind == Kind.BODY ? style.withBody(variant) : style.withAnimation(variant);
        }
        public int value(AvatarStyle style) {
            return kind == Kind.BODY ? style.body() : style.animation();
        }
    }

    public static final List<Item> ITEMS = List.of(
            new Item("body-classic", "Clasico", Kind.BODY, 0, 0, false),
            new Item("body-light", "Ligero", Kind.BODY, 1, 150, false),
            new Item("body-athletic", "Atletico", Kind.BODY, 2, 300, false),
            new Item("body-robust", "Robusto", Kind.BODY, 3, 450, false),
            new Item("body-creator", "Genesis del Creador", Kind.BODY, 4, 0, true),
            new Item("motion-classic", "Clasicas", Kind.ANIMATION, 0, 0, false),
            new Item("motion-energy", "Energicas", Kind.ANIMATION, 1, 150, false),
            new Item("motion-robot", "Roboticas", Kind.ANIMATION, 2, 250, false),
            new Item("motion-elegant", "Elegantes", Kind.ANIMATION, 3, 350, false),
            new Item("motion-creator", "Porte del Creador", Kind.ANIMATION, 4, 0, true));

    private AvatarCatalog() {
    }

    public static Optional<Item> find(String id) {
        return ITEMS.stream().filter(item -> item.id().equals(id)).findFirst();
    }

    /**
     * Same lookup as find, but an unknown id becomes an IOException.
     */
    public static Item item(String id) throws IOException {
        return find(id).orElseThrow(() -> new IOException("Personaje o animacion no encontrado"));
    }

    /**
     * For example, owns(emptySet, BODY, 0) is true; owns({"body-light"}, BODY, 1) is true; a
     * variant with no matching item, such as 7, is false.
     */
    public static boolean owns(Set<String> inventory, Kind kind, int variant) {
        return variant == 0 || ITEMS.stream().anyMatch(item ->
                item.kind() == kind && item.variant() == variant && inventory.contains(item.id()));
    }

    public static boolean ownsStyle(Set<String> inventory, AvatarStyle style) {
        return owns(inventory, Kind.BODY, style.body()) && owns(inventory, Kind.ANIMATION, style.animation());
    }

    /**
     * Variant 4 is the number both exclusive items use, so this tests the style's variants without
     * looking at the inventory.
     */
    public static boolean exclusive(AvatarStyle style) {
        return style.body() == 4 || style.animation() == 4;
    }

    /**
     * The username comparison is exact and case-sensitive, and it runs only for exclusive items.
     */
    public static List<Item> visible(Kind kind, String username) {
        return ITEMS.stream().filter(item -> item.kind() == kind
                && (!item.exclusive() || username.equals("Tumbriki"))).toList();
    }
}

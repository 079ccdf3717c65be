/*
 * Holds the fixed accessory catalog and the ownership rules built on it. Every item has a unique
 * id, a price and a variant number within its slot. The field named hat holds that variant for
 * every slot, and each slot and variant pair appears only once. Ownership checks turn a style's
 * slot and variant values back into catalog items and look up their ids in the player's inventory
 * set. The founder item lies outside the main list and counts only when its id is in the
 * inventory.
 */
package com.zendanix.platform;

import com.zendanix.player.AccessorySlot;
import com.zendanix.player.AvatarStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class Marketplace {
    /**
     * The hat component is the variant number within the item's slot, whichever slot that is.
     */
    public record Item(String id, String title, long price, int hat, AccessorySlot slot) {
        /**
         * The shorter constructor makes a head item.
         */
        public Item(String id, String title, long price, int hat) {
            this(id, title, price, hat, AccessorySlot.HEAD);
        }
    }
    /**
     * Within each slot the variant numbers are distinct: head uses 1 to 16, and back, front,
     * shoulder and face each use 1 to 4.
     */
    public static final List<Item> ITEMS = List.of(
            new Item("casco", "Casco de obra", 25, 1),
            new Item("cono", "Cono alegre", 40, 2),
            new Item("copa", "Sombrero de copa", 75, 3),
            new Item("halo", "Halo solar", 150, 4),
            new Item("cristal", "Corona de cristal", 350, 5),
            new Item("boreal", "Capucha Boreal", 1_000_000_000_000L, 6),
            new Item("dominus-artico", "Dominus Artico", 5000, 7),
            new Item("dominus-igneo", "Dominus Igneo", 7500, 8),
            new Item("dominus-esmeralda", "Dominus Esmeralda", 10_000, 9),
            new Item("dominus-vacio", "Dominus del Vacio", 15_000, 10),
            new Item("dominus-solar", "Dominus Solar", 25_000, 11),
            new Item("dominus-eclipse", "Dominus Eclipse", 50_000, 12),
            new Item("dominus-oceano", "Dominus Oceanico", 75_000, 13),
            new Item("dominus-carmesi", "Dominus Carmesi", 100_000, 14),
            new Item("gorra-urbana", "Gorra urbana", 45, 15),
            new Item("tiara-aurora", "Tiara Aurora", 500, 16),
            new Item("mochila", "Mochila explorador", 60, 1, AccessorySlot.BACK),
            new Item("alas", "Alas Aurora", 500, 2, AccessorySlot.BACK),
            new Item("propulsor", "Propulsor doble", 750, 3, AccessorySlot.BACK),
            new Item("espada", "Espada de cristal", 900, 4, AccessorySlot.BACK),
            new Item("medalla", "Medalla Tumbriki", 40, 1, AccessorySlot.FRONT),
            new Item("banda", "Banda dorada", 80, 2, AccessorySlot.FRONT),
            new Item("nucleo", "Nucleo luminoso", 400, 3, AccessorySlot.FRONT),
            new Item("bolsa", "Bolsa aventurera", 65, 4, AccessorySlot.FRONT),
            new Item("loro", "Loro esmeralda", 150, 1, AccessorySlot.SHOULDER),
            new Item("dragon", "Dragon de bolsillo", 600, 2, AccessorySlot.SHOULDER),
            new Item("robot", "Robot companero", 250, 3, AccessorySlot.SHOULDER),
            new Item("hombreras", "Hombreras espaciales", 350, 4, AccessorySlot.SHOULDER),
            new Item("gafas", "Gafas de sol", 35, 1, AccessorySlot.FACE),
            new Item("visor", "Visor neon", 175, 2, AccessorySlot.FACE),
            new Item("mascara", "Mascara explorador", 120, 3, AccessorySlot.FACE),
            new Item("antifaz", "Antifaz estelar", 200, 4, AccessorySlot.FACE));
    /**
     * Head variant 17, priced at 0; only the lookup, wardrobe and ownership methods here include
     * it.
     */
    public static final Item FOUNDER = new Item("genesis-creador", "Corona Genesis del Creador", 0, 17);

    /**
     * Returns an unmodifiable list, with the founder item appended after the catalog only when its
     * id is owned.
     */
    public static List<Item> wardrobe(Set<String> inventory) {
        ArrayList<Item> list = new ArrayList<>(ITEMS);
        if (inventory.contains(FOUNDER.id())) list.add(FOUNDER);
        return List.copyOf(list);
    }

    private Marketplace() {}
    /**
     * Searches the catalog first, then the founder item; an unknown id raises a checked
     * IOException.
     */
    public static Item item(String id) throws IOException {
        return Stream.concat(ITEMS.stream(), Stream.of(FOUNDER))
                .filter(item -> item.id().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Accesorio no encontrado"));
    }
    public static boolean owns(Set<String> inventory, int hat) {
        return owns(inventory, AccessorySlot.HEAD, hat);
    }
    public static boolean owns(Set<String> inventory, AccessorySlot slot, int variant) {
        // The && operators bind before ||. Variant 0 always counts as owned; head variant 17 needs
        // the founder id; any other value needs a catalog item with that slot and variant whose id
        // is in the inventory. Example: face variant 2 is owned exactly when "visor" is present.
        return variant == 0 || slot == AccessorySlot.HEAD && variant == 17
                && inventory.contains(FOUNDER.id()) || ITEMS.stream()
                .anyMatch(item -> item.slot() == slot && item.hat() == variant && inventory.contains(item.id()));
    }
    public static boolean ownsStyle(Set<String> inventory, AvatarStyle style) {
        // Every slot's value in the style must pass, and then the avatar catalog's own check must
        // pass too.
        for (AccessorySlot slot : AccessorySlot.values())
            if (!owns(inventory, slot, slot.value(style))) return false;
        return AvatarCatalog.ownsStyle(inventory, style);
    }
    public static AvatarStyle equip(AvatarStyle style, Item item) {
        return item.slot().equip(style, item.hat());
    }
    public static String effect(int hat) {
        // Depends only on the variant number, so it gives the head-slot descriptions; variants 7
        // to 14 share the collection text and unlisted values get the classic text.
        return switch (hat) {
            case 4 -> "Destellos dorados";
            case 5 -> "Cristales y luz celeste";
            case 6 -> "Brillos blancos animados";
            default -> hat >= 7 && hat <= 14 ? "Brillos y colores de la coleccion Dominus" : "Accesorio clasico";
        };
    }
}

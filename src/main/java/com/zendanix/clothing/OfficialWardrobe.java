/*
 * Builds a fixed catalog of official clothing designs and paints each design's texture in code
 * instead of loading it from a file. designs() runs once when the class loads and walks every
 * ClothingKind: it makes 8 designs for PANTS and 12 for every other kind, and gives each a
 * deterministic id, a themed name and a price. image(id) looks a design up by id and hands it to
 * image(Design). That method takes a main colour from the design index, paints either a flat print
 * or garment atlas faces, encodes the result as PNG and passes the bytes through
 * ClothingImage.normalize.
 */
package com.zendanix.clothing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Official clothing catalog whose textures are painted in code. */
public final class OfficialWardrobe {
    /**
     * The index is the design's position within its kind, from 0 to 11 (0 to 7 for pants), and
     * selects the theme name, the palette colour and the drawn pattern.
     */
    public record Design(String id, String name, ClothingKind kind, long price, int index) {}

    /**
     * Indexed by design index, so a kind can have at most twelve designs before the lookup goes
     * out of bounds.
     */
    private static final String[] THEMES = {"Oceano","Bosque","Aurora","Solar","Carmesi","Lavanda",
            "Noche","Nieve","Cobre","Cielo","Menta","Coral"};
    /**
     * An immutable list built once during class initialisation and shared by every lookup.
     */
    public static final List<Design> DESIGNS = designs();

    private static List<Design> designs() {
        ArrayList<Design> result = new ArrayList<>();
        for (ClothingKind kind : ClothingKind.values())
            for (int i = 0; i < (kind == ClothingKind.PANTS ? 8 : 12); i++) {
                // nameUUIDFromBytes hashes a fixed prefix plus the kind name and index, so the
                // same design gets the same id on every run; changing the prefix changes every id.
                String id = UUID.nameUUIDFromBytes(("tumbriki-official-016-" + kind.name()
                        + "-" + i).getBytes(StandardCharsets.UTF_8)).toString();
                // Any kind other than SHIRT or PANTS is named "Camiseta".
                String name = (kind == ClothingKind.SHIRT ? "Camisa " : kind == ClothingKind.PANTS
                        ? "Pantalon " : "Camiseta ") + THEMES[i];
                // Price is a base per kind plus 5 per index: PRINT 15, SHIRT 30, others 25, so
                // SHIRT index 3 costs 45 and PANTS index 7 costs 60.
                result.add(new Design(id, name, kind,
                        (kind == ClothingKind.PRINT ? 15 : kind == ClothingKind.SHIRT ? 30 : 25) + i * 5, i));
            }
        return List.copyOf(result);
    }

    /**
     * A linear scan; a null or unknown id gives false.
     */
    public static boolean isOfficial(String id) { return DESIGNS.stream().anyMatch(d -> d.id().equals(id)); }

    public static byte[] image(String id) throws IOException {
        Design design = DESIGNS.stream().filter(d -> d.id().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Diseno oficial no encontrado"));
        return image(design);
    }

    public static byte[] image(Design d) throws IOException {
        // Parallel to THEMES: entry i is the main colour of theme i.
        int[] palette = {0x216FA8,0x23764D,0x7566B3,0xE5AF2C,0xB72B46,0xA27BB8,0x192C4B,
                0xE8EBEE,0xA46942,0x66B7D5,0x6EC4A1,0xED8269};
        Color main = new Color(palette[d.index()]);
        // Index 7 has the near-white main colour, so it gets a dark trim where every other index
        // uses cream.
        Color trim = d.index() == 7 ? new Color(44,64,90) : new Color(248,240,211);
        // The canvas is square, with a side length taken from the kind.
        BufferedImage image = new BufferedImage(d.kind().size, d.kind().size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (d.kind() == ClothingKind.PRINT) drawPrint(g, main, trim, d.index());
        else drawGarment(g, d.kind(), main, trim, d.index());
        // The graphics context is released before encoding so every drawing operation has been
        // applied to the image.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return ClothingImage.normalize(out.toByteArray(), d.kind());
    }

    private static void drawPrint(Graphics2D g, Color main, Color trim, int index) throws IOException {
        // Fills a dark rounded square, then the main colour 6 pixels inside it, which leaves a
        // dark frame.
        g.setColor(new Color(9, 34, 48)); g.fillRoundRect(26, 26, 204, 204, 30, 30);
        g.setColor(main); g.fillRoundRect(32, 32, 192, 192, 25, 25);
        g.setColor(trim);
        // Six motifs chosen by index % 6; indexes 6 to 11 repeat motifs 0 to 5 and add the logo
        // below.
        switch (index % 6) {
            case 0 -> { g.fillOval(65,65,126,126); g.setColor(main.darker()); g.fillOval(85,85,86,86); }
            case 1 -> g.fillPolygon(new int[]{128,65,95,45,93,75,128,181,163,211,161,191},
                    new int[]{43,117,117,171,171,214,182,214,171,171,117,117}, 12);
            case 2 -> { for (int i=0;i<5;i++) g.fillRoundRect(60+i*30,60+i*10,17,115-i*10,8,8); }
            case 3 -> { g.fillOval(82,82,92,92); g.setStroke(new BasicStroke(9));
                // Twelve rays, one every 30 degrees, running from radius 59 to radius 80 around
                // the centre (128, 128).
                for (int i=0;i<12;i++){double a=i*Math.PI/6; g.drawLine(128+(int)(Math.cos(a)*59),128+(int)(Math.sin(a)*59),128+(int)(Math.cos(a)*80),128+(int)(Math.sin(a)*80));}}
            case 4 -> { g.fillRoundRect(63,77,130,100,25,25); g.setColor(main.darker()); g.fillOval(83,105,20,20); g.fillOval(153,105,20,20); g.fillRoundRect(100,145,56,9,5,5);}
            default -> { g.setStroke(new BasicStroke(13)); g.drawOval(55,68,146,118); g.drawLine(55,190,200,62);}
        }
        if (index >= 6) g.drawImage(ImageIO.read(OfficialWardrobe.class.getResource("/Interface/tumbriki-logo.png")), 92, 92, 72, 72, null);
    }

    /**
     * Each atlas part has six faces; face 0 is painted in the main colour and the other five
     * darker, and a trim pattern is then drawn over each face.
     */
    private static void drawGarment(Graphics2D g, ClothingKind kind, Color main, Color trim, int index) throws IOException {
        for (String part : ClothingAtlas.parts(kind))
            for (int face = 0; face < 6; face++) {
                Rectangle r = ClothingAtlas.face(part, face);
                g.setColor(face == 0 ? main : main.darker());
                g.fill(r);
                g.setColor(trim);
                if (kind == ClothingKind.SHIRT) {
                    // For shirts, index % 4 picks the pattern: 0 is horizontal stripes every 17
                    // px, 1 is a hem band plus a placket and buttons on the torso front, 2 is a
                    // grid and 3 is two bands.
                    if (index % 4 == 0) for (int y = r.y+8; y < r.y+r.height; y += 17) g.fillRect(r.x,y,r.width,5);
                    else if (index % 4 == 1) { g.fillRect(r.x,r.y+r.height-12,r.width,8); if (part.equals("Torso") && face == 0) { g.fillRect(r.x+r.width/2-1,r.y,3,r.height); for (int y=r.y+18;y<r.y+r.height-10;y+=15) g.fillOval(r.x+r.width/2+5,y,3,3);} }
                    else if (index % 4 == 2) { for (int x=r.x+4;x<r.x+r.width;x+=12) g.fillRect(x,r.y,2,r.height); for (int y=r.y+5;y<r.y+r.height;y+=14) g.fillRect(r.x,y,r.width,2); }
                    else { g.fillRect(r.x,r.y+r.height/2,r.width,6); g.fillRect(r.x,r.y+r.height-10,r.width,4); }
                } else {
                    // Non-shirt garments get darker bands at top and bottom and a side seam line;
                    // faces 0 and 1 also get a pocket outline.
                    g.setColor(main.darker().darker()); g.fillRect(r.x,r.y,r.width,5); g.fillRect(r.x,r.y+r.height-6,r.width,5);
                    g.setColor(trim); g.drawLine(r.x+3,r.y+7,r.x+3,r.y+r.height-7);
                    if (face < 2) g.drawRect(r.x+7,r.y+10,11,12);
                }
            }
        // Shirts with index 0, 3, 6 or 9 get the logo centred near the top of the torso front.
        if (kind == ClothingKind.SHIRT && index % 3 == 0) {
            Rectangle r = ClothingAtlas.face("Torso", 0);
            g.drawImage(ImageIO.read(OfficialWardrobe.class.getResource("/Interface/tumbriki-logo.png")), r.x+r.width/2-13, r.y+16, 26, 26, null);
        }
    }
}

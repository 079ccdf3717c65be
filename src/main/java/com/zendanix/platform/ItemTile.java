/*
 * A button tile showing an avatar thumbnail, either the whole style or just one accessory slot,
 * with a name and a detail line under it. The first paint that finds no cached image queues one
 * job on a single background thread. That job registers any missing clothing textures, taking
 * bytes from the founder or official wardrobes or, with spacing between downloads, from the
 * supplied Source. It then renders the image, stores it in a shared cache keyed by style and slot,
 * and passes it back to the event thread. A failure is also passed back as text, and while it is
 * set the paint code queues no new job.
 */
package com.zendanix.platform;

import com.zendanix.clothing.ClothingTextures;
import com.zendanix.clothing.FounderWardrobe;
import com.zendanix.clothing.OfficialWardrobe;
import com.zendanix.i18n.I18n;
import com.zendanix.player.AccessorySlot;
import com.zendanix.player.AvatarStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

final class ItemTile extends JButton {
    /**
     * The access-ordered map evicts the least recently used entry once it holds more than 128,
     * making this an LRU cache shared by all tiles. It is synchronized because the worker writes
     * to it while paints read from it.
     */
    private static final Map<String, BufferedImage> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, BufferedImage>(128, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) {
                    return size() > 128;
                }
            });
    /**
     * A single daemon thread with a bounded queue of 128. When the queue is full, execute throws,
     * and request then clears its flag so that a later paint can try again.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128), runnable -> {
                Thread thread = new Thread(runnable, "Tumbriki-item-thumbnails");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Supplies raw image bytes for a clothing id that neither built-in wardrobe provides.
     */
    @FunctionalInterface interface Source { byte[] load(String clothing) throws IOException; }
    /**
     * The earliest time the next Source download may start; only the single worker thread reads or
     * writes it.
     */
    private static long nextDownload;
    private final AvatarStyle style;
    private final AccessorySlot slot;
    private final String name;
    private final String detail;
    private final String key;
    private final Source source;
    private final BooleanSupplier selected;
    /**
     * Set on the event thread so that each tile queues at most one job at a time. The thumbnail
     * and failure fields are likewise written only through invokeLater.
     */
    private boolean requested;
    private BufferedImage thumbnail;
    private String failure;

    ItemTile(String name, String detail, AvatarStyle style, AccessorySlot slot, Source source,
             BooleanSupplier selected, Runnable action) {
        this.name = name; this.detail = detail; this.style = style; this.slot = slot;
        // Tiles whose style string and slot match share a cache entry; a whole-avatar tile has
        // "null" as its slot part.
        this.source = source; this.selected = selected; key = style.toString() + '/' + slot;
        setPreferredSize(new Dimension(190, 220));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 220));
        setAlignmentX(LEFT_ALIGNMENT);
        setMinimumSize(new Dimension(150, 190));
        setBackground(Color.WHITE); setFocusPainted(true);
        setToolTipText(name + " · " + detail);
        getAccessibleContext().setAccessibleName(name + " · " + detail);
        addActionListener(event -> action.run());
    }
    private void request() {
        if (requested) return; requested = true;
        try {
            WORKER.execute(() -> {
                try {
                    for (String clothing : style.clothes()) {
                        // Textures that are already registered are skipped, so only missing
                        // clothing costs a load.
                        if (ClothingTextures.loaded(clothing)) continue;
                        byte[] bytes;
                        if (FounderWardrobe.exclusive(clothing)) bytes = FounderWardrobe.image(clothing);
                        else if (OfficialWardrobe.isOfficial(clothing)) bytes = OfficialWardrobe.image(clothing);
                        else {
                            // Clothing that is not built in cannot be shown without a Source; the
                            // exception turns into the failure text.
                            if (source == null) throw new IOException("Vista no disponible");
                            // Spaces the starts of downloads at least 160 ms apart. Example: if
                            // the last download set nextDownload to 1160 and the time is now 1100,
                            // the worker sleeps 60 ms.
                            long wait = nextDownload - System.currentTimeMillis();
                            if (wait > 0) Thread.sleep(wait);
                            nextDownload = System.currentTimeMillis() + 160;
                            bytes = source.load(clothing);
                        }
                        ClothingTextures.register(clothing, bytes);
                    }
                    BufferedImage image = render(style, slot);
                    CACHE.put(key, image);
                    SwingUtilities.invokeLater(() -> { thumbnail = image; repaint(); });
                } catch (Exception error) {
                    // Any error, including an interrupted sleep, sets the failure text; from then
                    // on paint shows that text and queues no new job.
                    SwingUtilities.invokeLater(() -> { failure = "Vista no disponible"; repaint(); });
                }
            });
        } catch (RejectedExecutionException ignored) { requested = false; }
    }
    /**
     * With no slot, the whole avatar is drawn, posed when the style has an animation. With a slot,
     * only that accessory is drawn, and the focus and zoom are chosen from the slot and its
     * variant.
     */
    static BufferedImage render(AvatarStyle style, AccessorySlot slot) {
        AvatarMeshRenderer renderer = new AvatarMeshRenderer();
        renderer.setStyle(style);
        if (slot != null) renderer.onlyAccessory(slot);
        if (slot == null && style.animation() != 0) renderer.posePreview(1, .7f);
        BufferedImage image = new BufferedImage(184, 166, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float focus = 0, zoom = 1, focusX = 0;
        if (slot == AccessorySlot.HEAD) {
            // Example: hat 3 gets focus 1.85 and zoom .52, hat 1 gets 1.6 and .4, hat 16 gets 1.45
            // and .4, and hat 7 gets 1.45 and .68.
            focus = style.hat() == 1 ? 1.6f : style.hat() <= 5 ? 1.85f : 1.45f;
            zoom = style.hat() == 1 || style.hat() >= 15 ? .4f : style.hat() <= 5 ? .52f : .68f;
        }
        if (slot == AccessorySlot.FACE) {
            focus = style.face() == 3 ? .68f : 1f;
            zoom = .3f;
        }
        if (slot == AccessorySlot.SHOULDER) {
            focus = style.shoulder() == 4 ? .45f : .82f;
            zoom = style.shoulder() == 4 ? .88f : .32f;
            focusX = style.shoulder() == 4 ? 0f : -.96f;
        }
        if (slot == AccessorySlot.BACK) zoom = 1.05f;
        if (slot == AccessorySlot.FRONT) {
            focus = style.front() == 1 ? 0f : style.front() == 4 ? -.45f : -.3f;
            zoom = style.front() == 1 ? .3f : style.front() == 2 ? .5f : style.front() == 3 ? .4f : .35f;
        }
        // The back slot alone gets a different first view value; every other case uses .35.
        renderer.paint(g, 184, 166, slot == AccessorySlot.BACK ? 2.6915927f : .35f, .1f, zoom, focusX, focus, 0);
        g.dispose();
        return image;
    }
    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        // A tile with a null selected supplier is never shown as equipped.
        boolean active = selected != null && selected.getAsBoolean();
        g.setColor(active ? new Color(218,239,230) : Color.WHITE);
        g.fillRoundRect(3, 3, getWidth()-6, getHeight()-6, 12, 12);
        // The cache is checked first, so a tile can reuse an image rendered for another tile with
        // the same key without queuing any work.
        if (thumbnail == null) thumbnail = CACHE.get(key);
        if (thumbnail == null && failure == null) request();
        if (thumbnail != null) {
            // Fits the image into the area above the text, keeping its aspect ratio and centring
            // it. Example: a 190×220 tile gives a 176×160 area, scale min(0.957, 0.964), a 176×158
            // image and a top-left corner of (7, 8).
            int areaWidth = getWidth()-14, areaHeight = Math.max(90, getHeight()-60);
            double scale = Math.min((double) areaWidth / thumbnail.getWidth(),
                    (double) areaHeight / thumbnail.getHeight());
            int w = (int) (thumbnail.getWidth() * scale), h = (int) (thumbnail.getHeight() * scale);
            g.drawImage(thumbnail, 7 + (areaWidth-w)/2, 7 + (areaHeight-h)/2, w, h, null);
        } else {
            g.setColor(new Color(80,100,110)); g.setFont(getFont());
            g.drawString(I18n.tr(failure == null ? "Preparando vista..." : failure), 12, 70);
        }
        g.setColor(new Color(9,34,48)); g.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
        center(g, name, getHeight()-31);
        g.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
        // When the tile is equipped, the detail line is replaced by the equipped label.
        center(g, active ? "Equipado" : detail, getHeight()-13);
        if (active) {
            g.setStroke(new BasicStroke(3)); g.setColor(new Color(21,125,100));
            g.drawRoundRect(2,2,getWidth()-5,getHeight()-5,12,12);
        }
        g.dispose();
    }

    /**
     * Translates the text, then trims it until it fits within the width minus 16. Each step drops
     * two characters and adds an ellipsis, a net loss of one, and trimming stops once two
     * characters remain. The x position never goes below 7.
     */
    private void center(Graphics2D g, String value, int y) {
        value = I18n.tr(value);
        FontMetrics fm = g.getFontMetrics();
        while (value.length() > 2 && fm.stringWidth(value) > getWidth()-16)
            value = value.substring(0, value.length()-2) + '…';
        g.drawString(value, Math.max(7, (getWidth()-fm.stringWidth(value))/2), y);
    }
}

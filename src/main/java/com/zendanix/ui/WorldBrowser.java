/*
 * Shows a modal overlay listing saved world files from WorldStore, eight per page, with one
 * selected index that keys and clicks move. open reads the file list and shows the node; every
 * selection or notice change calls layout, which rebuilds all quads, texts and hit rectangles.
 * Loading and creating go through the supplied callbacks, which return null on success, closing
 * the browser, or a message shown as the notice.
 */
package com.zendanix.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.zendanix.i18n.I18n;
import com.zendanix.persistence.WorldStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/** In-game browser for saved world copies. */
public final class WorldBrowser {
    /**
     * Rows per page; also the step for the left and right actions.
     */
    private static final int PAGE_SIZE = 8;
    private static final ColorRGBA INK = new ColorRGBA(0.011f, 0.029f, 0.043f, 1f);
    private static final ColorRGBA PAPER = new ColorRGBA(0.87f, 0.87f, 0.76f, 1f);
    private static final ColorRGBA NAVY = new ColorRGBA(0.003f, 0.015f, 0.029f, 1f);
    private static final ColorRGBA GOLD = new ColorRGBA(0.96f, 0.43f, 0.03f, 1f);
    private record Button(String action, float x, float y, float w, float h) {}

    private final Node node = new Node("MundosGuardados");
    private final AssetManager assets;
    private final BitmapFont font;
    private final WorldStore store;
    /**
     * Receives the chosen file; a null result closes the browser, any other string becomes the
     * notice.
     */
    private final Function<Path, String> loadAction;
    private final Supplier<String> newAction;
    private final List<Button> buttons = new ArrayList<>();
    private List<Path> files = List.of();
    /**
     * selected is -1 when the list is empty, otherwise an index into files.
     */
    private int selected = -1, width, height;
    private boolean open;
    private String notice = "";

    public WorldBrowser(AssetManager assets, Node gui, WorldStore store,
                        Function<Path, String> loadAction, Supplier<String> newAction) {
        this.assets = assets; this.store = store; this.loadAction = loadAction; this.newAction = newAction;
        this.font = assets.loadFont("Interface/Fonts/Default.fnt");
        // z 20 lifts the browser in front of lower-z GUI quads; it starts hidden.
        this.node.setLocalTranslation(0, 0, 20); gui.attachChild(node);
        node.setCullHint(Spatial.CullHint.Always);
    }

    public boolean isOpen() { return open; }
    public List<Path> files() { return files; }
    /**
     * Returns null when nothing is selected.
     */
    public Path selectedFile() { return selected >= 0 ? files.get(selected) : null; }

    public void open(int width, int height) {
        this.width = width; this.height = height;
        // The default notice is set before reading, so a read failure below replaces it.
        this.notice = "Elige una copia. Cargar conserva tu escena anterior.";
        try { files = store.listSaved(); } catch (IOException error) { files = List.of(); notice = "No se pudo leer la carpeta de mundos."; }
        // Opening always selects the first file, or none if the list is empty.
        selected = files.isEmpty() ? -1 : 0; open = true;
        node.setCullHint(Spatial.CullHint.Never);
        layout();
    }

    public void close() { open = false; node.setCullHint(Spatial.CullHint.Always); }
    /**
     * Ignored while closed; open lays out with the current size anyway.
     */
    public void resize(int width, int height) { if (open && (this.width != width || this.height != height)) { this.width = width; this.height = height; layout(); } }

    public void key(String action) {
        switch (action) {
            case "escape", "load" -> close();
            case "confirm" -> loadSelected();
            // forward moves one row up the list and backward one row down; choose clamps both.
            case "forward" -> choose(selected - 1);
            case "backward" -> choose(selected + 1);
            case "left" -> choose(selected - PAGE_SIZE);
            case "right" -> choose(selected + PAGE_SIZE);
            default -> {}
        }
    }

    /**
     * Returns true for any click while open, so the overlay swallows clicks that miss its buttons.
     */
    public boolean click(float x, float y) {
        if (!open) return false;
        // Iterates a copy because actions call layout, which clears and refills buttons.
        for (Button button : List.copyOf(buttons)) {
            if (x < button.x || x > button.x + button.w || y < button.y || y > button.y + button.h) continue;
            String action = button.action;
            // The row action carries the absolute file index, not the row on the page.
            if (action.startsWith("row:")) choose(Integer.parseInt(action.substring(4)));
            else if (action.equals("load")) loadSelected();
            else if (action.equals("new")) { String error = newAction.get(); if (error == null) close(); else { notice = error; layout(); } }
            else key(action);
            return true;
        }
        return true;
    }

    /**
     * Clamps into range: with 5 files, index 11 becomes 4 and -8 becomes 0.
     */
    private void choose(int index) { if (files.isEmpty()) return; selected = Math.max(0, Math.min(files.size()-1, index)); layout(); }

    public void loadSelected() {
        // Does nothing when no file is selected.
        if (selected < 0) return;
        String error = loadAction.apply(files.get(selected));
        if (error == null) close(); else { notice = error; layout(); }
    }

    private void layout() {
        node.detachAllChildren(); buttons.clear();
        // Translucent full-screen backdrop at z 0 dims everything behind the dialog.
        rect(0, 0, width, height, new ColorRGBA(0,0,0,0.65f), 0);
        float w = 740, h = 510, x = (width - w) / 2, y = (height - h) / 2;
        rect(x-4, y-4, w+8, h+8, NAVY, 1); rect(x, y, w, h, PAPER, 2); rect(x, y + h - 62, w, 62, NAVY, 3);
        text("TUS MUNDOS", x + 24, y + h - 16, 23, ColorRGBA.White);
        text("Copias locales / F9 o Esc cierran esta ventana", x + 24, y + h - 49, 12, ColorRGBA.White);

        // The page follows the selection; with 17 files, pages = (17+7)/8 = 3 and selected 9 gives
        // page 1.
        int page = selected < 0 ? 0 : selected / PAGE_SIZE, pages = Math.max(1, (files.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (files.isEmpty()) text("Aun no hay copias guardadas. F5 guardara tu mundo.", x + 24, y + h - 104, 15, INK);
        DateTimeFormatter date = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.SSS");
        for (int row = 0; row < PAGE_SIZE; row++) {
            int index = page * PAGE_SIZE + row; if (index >= files.size()) break;
            String when;
            // Copies are numbered down from the list size, so index 0 of 17 shows "Copia 17"; the
            // time is the file's modification time in the system zone.
            try { when = "Copia " + (files.size()-index) + "   |   " + Files.getLastModifiedTime(files.get(index)).toInstant().atZone(ZoneId.systemDefault()).format(date); }
            catch (IOException ignored) { when = "Copia no disponible"; }
            button("row:" + index, when, x + 24, y + h - 109 - row * 36, w - 48, 30, index == selected ? GOLD : ColorRGBA.White);
        }
        button("left", "<", x + 24, y + 93, 48, 28, ColorRGBA.White);
        text("Pagina " + (page+1) + " / " + pages + "   |   " + files.size() + " copias", x + 88, y + 113, 13, INK);
        button("right", ">", x + w - 72, y + 93, 48, 28, ColorRGBA.White);
        // Notices longer than 88 characters are cut to 85 plus "...", 88 in all.
        text(notice.length() > 88 ? notice.substring(0,85) + "..." : notice, x + 24, y + 76, 12, INK);
        button("new", "Nueva base vacia", x + 24, y + 21, 205, 33, ColorRGBA.White);
        // The open button stays PAPER while nothing is selected to show it has no effect.
        button("load", "Abrir [Enter]", x + 343, y + 21, 175, 33, selected < 0 ? PAPER : GOLD);
        button("escape", "Volver [Esc]", x + 535, y + 21, 181, 33, ColorRGBA.White);
    }

    /**
     * Face at z 4 and label at z 5, above the panel layers at z 1 to 3.
     */
    private void button(String action, String label, float x, float y, float w, float h, ColorRGBA color) {
        rect(x, y, w, h, color, 4); text(label, x + 12, y + h - 8, 14, INK);
        buttons.add(new Button(action, x, y, w, h));
    }
    private void rect(float x, float y, float w, float h, ColorRGBA color, float z) {
        Geometry geometry = new Geometry("PanelMundos", new Quad(w, h));
        Material material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md"); material.setColor("Color", color);
        // Only translucent colours, such as the backdrop, get alpha blending and skip depth
        // writes.
        if (color.a < 1) { material.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha); material.getAdditionalRenderState().setDepthWrite(false); }
        geometry.setMaterial(material); geometry.setLocalTranslation(x, y, z); node.attachChild(geometry);
    }
    private void text(String value, float x, float y, float size, ColorRGBA color) {
        BitmapText text = new BitmapText(font); text.setText(I18n.tr(value)); text.setSize(size); text.setColor(color);
        // Labels sit at z 5, in front of button faces.
        text.setLocalTranslation(x, y, 5); node.attachChild(text);
    }
    /**
     * Detaches the browser from the GUI node.
     */
    public void cleanup() { node.removeFromParent(); }
}

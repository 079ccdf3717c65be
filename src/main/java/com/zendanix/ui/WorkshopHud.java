/*
 * Builds and refreshes a screen-space editor HUD: a title bar, a tool bar, a scene list on the
 * left, a property inspector with a colour palette on the right, a status bar and a help overlay,
 * all under one node attached to the given GUI node. layout rebuilds every quad and text from
 * scratch and records clickable rectangles in buttons. update re-runs layout when the screen size
 * or language revision changes, then copies editor state into the kept text fields at most every
 * 0.12 seconds. consumeClick maps a click to a button action string passed to the handler.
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
import com.zendanix.building.BlockPreset;
import com.zendanix.building.Palette;
import com.zendanix.editor.EditorController;
import com.zendanix.i18n.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Screen-space HUD for the block workshop. */
public final class WorkshopHud {
    /**
     * Hit rectangle in GUI pixels, with origin at the bottom left, plus the face quad and label so
     * update can recolour or retext them.
     */
    private record Button(String action, float x, float y, float w, float h,
                          Geometry background, BitmapText label) {}

    /**
     * Components are given in sRGB and converted by rgb, so 0.5 would become about 0.218 in linear
     * space.
     */
    private static final ColorRGBA NAVY = rgb(0.07f, 0.15f, 0.20f, 1f);
    private static final ColorRGBA INK = rgb(0.13f, 0.20f, 0.24f, 1f);
    private static final ColorRGBA PAPER = rgb(0.94f, 0.94f, 0.87f, 1f);
    private static final ColorRGBA MUTED = rgb(0.62f, 0.72f, 0.73f, 1f);
    private static final ColorRGBA ACTIVE = rgb(0.98f, 0.68f, 0.20f, 1f);
    private final Node node = new Node("InterfazTumbriki");
    private final AssetManager assets;
    private final BitmapFont font;
    private final List<Button> buttons = new ArrayList<>();
    /**
     * No-op default, so clicks before setActionHandler are consumed without error.
     */
    private Consumer<String> handler = ignored -> {};
    private BitmapText mode;
    private BitmapText properties;
    private BitmapText status;
    private BitmapText hint;
    private BitmapText scene;
    /**
     * Label texts of the six scene-list buttons, filled from editor.rowLabel(i) on refresh.
     */
    private BitmapText[] rows;
    private Node helpNode;
    private int width, height;
    /**
     * The zero sizes and revision -1 make the first update run layout, which creates the text
     * fields that update writes to.
     */
    private boolean help; private float refreshTimer; private long languageRevision = -1;

    public WorkshopHud(AssetManager assets, Node gui) {
        this.assets = assets; this.font = assets.loadFont("Interface/Fonts/Default.fnt");
        gui.attachChild(node);
    }
    public void setActionHandler(Consumer<String> handler) { this.handler = handler; }
    /**
     * Returns the GUI node passed to the constructor, since the HUD root is attached to it.
     */
    public Node guiNode() { return node.getParent(); }
    public void update(EditorController editor, int w, int h, float tpf) {
        // A language change also needs a full layout because static labels are translated only
        // when created.
        if (w != width || h != height || languageRevision != I18n.revision()) {
            languageRevision = I18n.revision();
            layout(w, h);
        }
        // refreshTimer starts at 0, so the first call refreshes at once; later calls skip work
        // until 0.12 seconds of tpf have passed.
        refreshTimer -= tpf;
        if (refreshTimer > 0) return;
        refreshTimer = 0.12f;
        mode.setText(I18n.tr(editor.isBuilding() ? "MODO CONSTRUCCION" : "MODO JUGAR"));
        mode.setColor(editor.isBuilding() ? ACTIVE : ColorRGBA.White);
        properties.setText(I18n.tr(editor.properties())); status.setText(I18n.tr(editor.message()));
        hint.setText(I18n.tr(editor.isBuilding()
                ? "Raton: apuntar   |   Click: herramienta   |   B: jugar   |   H: ayuda"
                : "WASD: caminar   |   Espacio: saltar   |   B: construir   |   H: ayuda"));
        scene.setText(I18n.tr("ESCENA  /  " + editor.count() + " DE 200 PIEZAS"));
        for (int i = 0; i < rows.length; i++) rows[i].setText(I18n.tr(editor.rowLabel(i)));
        for (Button b : buttons) {
            // The build button lights while building, and a tool button lights when its action
            // matches editor.toolAction() and building is on.
            boolean on = (b.action.equals("build") && editor.isBuilding()) || (b.action.equals(editor.toolAction()) && editor.isBuilding());
            // Palette swatches are skipped so their own palette colour is not overwritten with
            // PAPER.
            if (b.action.startsWith("palette:")) continue; b.background.getMaterial().setColor("Color", on ? ACTIVE : PAPER);
        }
    }
    public boolean consumeClick(float x, float y) {
        // While help is open, any click only closes it and is consumed, even over a button.
        if (help) { toggleHelp(); return true; }
        // Buttons are tested in creation order and the first rectangle containing the point wins;
        // edges count as inside.
        for (Button b : buttons) if (x >= b.x && x <= b.x + b.w && y >= b.y && y <= b.y + b.h) { handler.accept(b.action); return true; }
        return isOverPanel(x, y);
    }
    public boolean isOverPanel(float x, float y) {
        // Regions match layout: above h-138 the title and tool bars, below 68 the status bar, then
        // the scene list box and a slightly enlarged inspector area.
        return help || y > height - 138 || y < 68 || (x >= 16 && x <= 195 && y >= height - 380 && y <= height - 143) || (x > width - 272 && y > height - 636);
    }
    /**
     * helpNode is null until the first layout, so only the flag changes before then.
     */
    public void toggleHelp() { help = !help; if (helpNode != null) helpNode.setCullHint(help ? Spatial.CullHint.Never : Spatial.CullHint.Always); }
    public boolean isHelpOpen() { return help; }

    private void layout(int w, int h) {
        // Every child is detached and buttons cleared, so earlier Geometry and BitmapText
        // references are dropped and replaced below.
        width = w; height = h; node.detachAllChildren(); buttons.clear();
        rect(node, 0, h - 82, w, 82, NAVY, 0);
        Geometry logo = new Geometry("LogoTumbriki", new Quad(40, 40));
        Material logoMaterial = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        logoMaterial.setTexture("ColorMap", assets.loadTexture("Interface/tumbriki-logo.png"));
        logoMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        logoMaterial.getAdditionalRenderState().setDepthWrite(false);
        logo.setMaterial(logoMaterial); logo.setLocalTranslation(15, h - 62, 2); node.attachChild(logo);
        text(node, "TUMBRIKI", 65, h - 25, 25, ColorRGBA.White);
        text(node, "TALLER DE BLOQUES  /  ALPHA 0.20.0", 66, h - 56, 12, MUTED);
        // Math.max keeps the mode label at x 330 or more on narrow screens.
        mode = text(node, "", Math.max(330, w - 250), h - 30, 16, ACTIVE);
        text(node, "Idioma / Language [F10]", Math.max(330, w - 306), h - 57, 11, MUTED);

        rect(node, 0, h - 138, w, 56, rgb(0.79f, 0.83f, 0.78f, 1f), 0);
        float x = 16;
        // Each tool button advances x by its width plus a 10 pixel gap, e.g. 16 + 137 = 153 for
        // the second.
        button("build", "Construir [B]", x, h - 124, 127, 31); x += 137;
        button("tool:PLACE", "Colocar [1]", x, h - 124, 119, 31); x += 129;
        button("tool:SELECT", "Elegir [2]", x, h - 124, 111, 31); x += 121;
        button("tool:MOVE", "Mover [3]", x, h - 124, 111, 31); x += 121;
        button("save", "Guardar [F5]", x, h - 124, 123, 31); x += 133;
        button("load", "Mundos [F9]", x, h - 124, 119, 31); x += 129;
        button("help", "Ayuda [H]", x, h - 124, 103, 31);
        // Presets are shown only on screens at least 1240 wide, 84 pixels apart from w-356, with
        // label numbers counting up from 4.
        if (w >= 1240) { int px = 0; for (BlockPreset p : BlockPreset.values()) { button("preset:" + p, (4 + px) + " " + p.label(), w - 356 + px * 84, h - 124, 78, 31); px++; } }

        // Property inspector.
        float px = w - 260; rect(node, px, h - 625, 246, 473, PAPER, 0);
        rect(node, px, h - 184, 246, 32, NAVY, 1);
        text(node, "PIEZA / PROPIEDADES", px + 14, h - 162, 13, ColorRGBA.White);
        properties = text(node, "", px + 15, h - 200, 13, INK);
        text(node, "COLOR  [C]", px + 15, h - 332, 12, INK);
        // Swatches form four columns 55 pixels apart and rows 36 apart; index 5 lands at px+70,
        // h-415.
        for (int i = 0; i < Palette.COLORS.length; i++) { float cx = px + 15 + i % 4 * 55, cy = h - 379 - i / 4 * 36; Button c = button("palette:" + i, "", cx, cy, 46, 27); c.background.getMaterial().setColor("Color", Palette.COLORS[i]); }
        button("rotate", "Girar [R]", px + 15, h - 456, 100, 28); button("anchor", "Anclar [F]", px + 128, h - 456, 103, 28); button("delete", "Borrar [Supr]", px + 15, h - 493, 216, 28);
        button("undo", "Deshacer", px + 15, h - 530, 104, 28); button("redo", "Rehacer", px + 127, h - 530, 104, 28);
        text(node, "X / Y / Z: ampliar un eje", px + 15, h - 555, 11, INK); text(node, "Shift + eje: reducir", px + 15, h - 575, 11, INK);
        text(node, "Flechas: mover | PgUp/PgDn: altura", px + 15, h - 595, 10, INK); text(node, "Boton derecho: camara | Rueda: zoom", px + 15, h - 613, 10, INK);
        // Row i of the scene list sits at h-198-27i, so the sixth row is at h-333, above the
        // prev/next buttons at h-371.
        scene = text(node, "", 20, h - 164, 12, INK); rows = new BitmapText[6];
        // Only the label is kept; its text is rewritten by update.
        for (int i = 0; i < 6; i++) { Button r = button("row:" + i, "", 20, h - 198 - i * 27, 171, 23); rows[i] = r.label; }
        button("scene:prev", "< Anterior", 20, h - 371, 82, 24); button("scene:next", "Siguiente >", 110, h - 371, 81, 24);

        rect(node, 0, 0, w, 68, NAVY, 0); status = text(node, "", 20, 49, 14, ACTIVE); hint = text(node, "", 20, 24, 12, ColorRGBA.White);
        helpNode = new Node("Ayuda"); node.attachChild(helpNode);
        // The help panel is centred; a 6 pixel NAVY frame at z 5 sits behind the PAPER panel at z
        // 6.
        float hx = (w - 660) / 2f, hy = (h - 390) / 2f; rect(helpNode, hx - 6, hy - 6, 672, 402, NAVY, 5); rect(helpNode, hx, hy, 660, 390, PAPER, 6);
        BitmapText helpTitle = text(helpNode, "BIENVENIDO AL TALLER", hx + 28, hy + 352, 24, INK);
        // text places labels at z 2, so help text is moved to z 7 to draw in front of the panel.
        helpTitle.setLocalTranslation(hx + 28, hy + 352, 7);
        String helpBody = "JUGAR\nWASD y Espacio. Boton derecho: camara. Rueda: zoom. [ / ]: sensibilidad.\n\n"
                + "CONSTRUIR [B]\n1 coloca piezas. 2 elige una pieza. 3 la mueve con otro click.\nR gira 90 grados. C cambia color. F fija o suelta la pieza.\n"
                + "X / Y / Z amplian un eje; Shift + eje lo reduce.\nFlechas mueven en la rejilla; PgUp/PgDn cambian la altura.\n"
                + "Supr borra. Ctrl+Z deshace. Ctrl+Y rehace. Ctrl+D duplica.\n\n4/5/6/7 eligen ladrillo, cubo, placa y pilar.\n"
                + "F5 guarda. F9 abre tus mundos. Ctrl+F9 carga la ultima copia.\n"
                + "Al salir se guarda otra copia si el mundo cambio.\n\nH, Esc o un click cierran esta ayuda. Esc fuera del menu sale.";
        BitmapText helpBodyText = text(helpNode, helpBody, hx + 28, hy + 310, 14, INK);
        helpBodyText.setLocalTranslation(hx + 28, hy + 310, 7);
        // helpNode is recreated on each layout, so the current help flag is reapplied to keep the
        // overlay state across relayouts.
        helpNode.setCullHint(help ? Spatial.CullHint.Never : Spatial.CullHint.Always);
    }
    private Button button(String action, String label, float x, float y, float w, float h) {
        // A darker quad offset 2 pixels right and down at z 0.5 forms the button's shadow.
        rect(node, x + 2, y - 2, w, h, rgb(0.43f, 0.49f, 0.48f, 1f), 0.5f);
        // The face sits at z 1 and the label baseline 8 pixels below the top edge.
        Geometry g = rect(node, x, y, w, h, PAPER, 1); BitmapText t = text(node, label, x + 9, y + h - 8, 12, INK);
        t.setLocalTranslation(x + 9, y + h - 8, 2); Button b = new Button(action, x, y, w, h, g, t); buttons.add(b); return b;
    }
    private Geometry rect(Node parent, float x, float y, float w, float h, ColorRGBA color, float z) {
        Geometry g = new Geometry("Panel", new Quad(w, h)); Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md"); m.setColor("Color", color); g.setMaterial(m);
        g.setLocalTranslation(x, y, z); parent.attachChild(g); return g;
    }
    private BitmapText text(Node parent, String value, float x, float y, float size, ColorRGBA color) {
        // Every string is passed through I18n.tr when created, including the empty placeholders.
        BitmapText text = new BitmapText(font); text.setText(I18n.tr(value)); text.setSize(size); text.setColor(color); text.setLocalTranslation(x, y, 2); parent.attachChild(text); return text;
    }
    // Converts sRGB components to linear space.
    private static ColorRGBA rgb(float r, float g, float b, float a) { return new ColorRGBA((float) Math.pow(r, 2.2), (float) Math.pow(g, 2.2), (float) Math.pow(b, 2.2), a); }
    /**
     * Detaches the whole HUD tree from the GUI node.
     */
    public void cleanup() { node.removeFromParent(); }
}

/*
 * Draws a translucent panel with a title and one text row and one badge quad per player into the
 * GUI node. update runs each frame: it grows or shrinks the paired rows and badges lists to the
 * player count, then resizes the panel and places every row from the screen size. Rows for admins
 * take a rainbow colour from the accumulated time; the badge material is shared by all badge
 * quads.
 */
package com.zendanix.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.zendanix.i18n.I18n;
import com.zendanix.network.Protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Player list in the top-right corner, under the room header. The local player is marked and
 * gold; admins carry the creator badge and cycle through the rainbow.
 */
public final class PlayerLeaderboard {
    /**
     * Used for the title and the local player's row.
     */
    private static final ColorRGBA GOLD = new ColorRGBA(1f, 0.85f, 0.35f, 1f);
    private static final int WIDTH = 230;
    private static final int ROW = 20;

    private final Node node = new Node("ListaJugadores");
    private final Geometry panel;
    private final BitmapFont font;
    private final BitmapText title;
    private final Material badge;
    private final List<BitmapText> rows = new ArrayList<>();
    private final List<Geometry> badges = new ArrayList<>();
    /**
     * Seconds accumulated from clamped frame times; drives the rainbow.
     */
    private float time;

    public PlayerLeaderboard(AssetManager assets, Node gui) {
        panel = new Geometry("PanelJugadores", new Quad(1, 1));
        Material paper = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        // Near-black at 0.85 alpha, drawn with alpha blending.
        paper.setColor("Color", new ColorRGBA(0.003f, 0.015f, 0.029f, 0.85f));
        paper.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        panel.setMaterial(paper);
        node.attachChild(panel);
        font = assets.loadFont("Interface/Fonts/Default.fnt");
        title = new BitmapText(font);
        title.setSize(13);
        title.setColor(GOLD);
        node.attachChild(title);
        badge = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        badge.setTexture("ColorMap", new Texture2D(new AWTLoader().load(CreatorBadge.image(), true)));
        badge.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        gui.attachChild(node);
    }

    /** A hue that turns once every four seconds; offset shifts it, 1 being a whole turn. */
    public static ColorRGBA rainbow(float time, float offset) {
        // For example time 6 and offset 0.3 give 1.5 + 0.3 = 1.8, wrapped to 0.8.
        float hue = (time / 4f + offset) % 1f;
        // Java's % keeps the sign, so a negative offset such as -0.25 gives -0.25, wrapped here to
        // 0.75.
        if (hue < 0) hue += 1f;
        float r = channel(hue), g = channel(hue - 1f / 3f), b = channel(hue - 2f / 3f);
        return new ColorRGBA(r, g, b, 1f);
    }

    /** One colour channel of a fully saturated hue, each channel a third of a turn apart. */
    private static float channel(float hue) {
        // Ranges from 0.1 to 1.0; at hue 0 red is 1.0 while green and blue are 0.55 - 0.225 =
        // 0.325.
        return 0.55f + 0.45f * FastMath.cos(FastMath.TWO_PI * hue);
    }

    public void update(List<Protocol.Player> players, int localId, float tpf, int screenWidth,
                       int screenHeight, boolean menuOpen) {
        // Clamped to 0 to 0.1 s so a long stall does not jump the colours.
        time += Math.min(Math.max(tpf, 0f), 0.1f);
        // The whole list is hidden while the menu is open.
        node.setCullHint(menuOpen ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        // rows and badges always grow and shrink together, so index i in each belongs to the same
        // player.
        while (rows.size() < players.size()) {
            BitmapText row = new BitmapText(font);
            row.setSize(14);
            Geometry icon = new Geometry("InsigniaCreador", new Quad(16, 16));
            icon.setMaterial(badge);
            rows.add(row);
            badges.add(icon);
            node.attachChild(row);
            node.attachChild(icon);
        }
        while (rows.size() > players.size()) {
            rows.remove(rows.size() - 1).removeFromParent();
            badges.remove(badges.size() - 1).removeFromParent();
        }
        // 65 px stay free for the room header across the top of the screen.
        float left = screenWidth - WIDTH - 10, top = screenHeight - 75;
        // Three players give 30 + 20 * 3 = 90 px.
        float height = 30 + ROW * players.size();
        panel.setLocalScale(WIDTH, height, 1);
        // The quad grows up and right from its origin, so it is moved down by its height; z 3
        // keeps it behind the text at 4.
        panel.setLocalTranslation(left, top - height, 3);
        title.setText(I18n.tr("JUGADORES") + " (" + players.size() + ")");
        title.setLocalTranslation(left + 10, top - 6, 4);
        for (int i = 0; i < players.size(); i++) {
            Protocol.Player player = players.get(i);
            BitmapText row = rows.get(i);
            boolean local = player.id() == localId;
            row.setText((local ? "> " : "  ") + Protocol.displayName(player.name()));
            // Admin rows are offset by 0.15 of a turn each, so neighbouring admins show different
            // colours.
            row.setColor(player.admin() ? rainbow(time, i * 0.15f) : local ? GOLD : ColorRGBA.White);
            float y = top - 28 - ROW * i;
            row.setLocalTranslation(left + 10, y, 4);
            Geometry icon = badges.get(i);
            // Text is placed by its top edge and the quad by its bottom, so the badge sits 17 px
            // below y.
            icon.setLocalTranslation(left + WIDTH - 28, y - 17, 4);
            // Non-admin rows keep their badge quad but hidden.
            icon.setCullHint(player.admin() ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
    }

    public void cleanup() {
        // Detaching the root node takes the panel, title, rows and badges off the screen together.
        node.removeFromParent();
    }
}

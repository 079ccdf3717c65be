/*
 * Keeps one chat bubble per speaker in the GUI layer. accept builds a hidden bubble for each
 * incoming message, made of wrapped text over a quad, and replaces that speaker's previous one.
 * update is called each frame: it ages the bubbles, drops expired ones and ones whose speaker
 * left, and projects the rest above their avatars. Both methods share the bubbles list and the
 * group node, which the constructor attaches to the given GUI node and cleanup detaches.
 */
package com.zendanix.ui;

import com.jme3.asset.AssetManager;
import com.jme3.font.BitmapFont;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.zendanix.network.Protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Chat messages drawn above their speakers' heads. Each speaker shows only the latest message,
 * which stays for a few seconds or until the speaker leaves the room.
 */
public final class SpeechBubbles {
    /**
     * Seconds a bubble lives, since update adds each frame's tpf to its age.
     */
    private static final float LIFETIME = 6f;
    /**
     * Maximum characters per wrapped line.
     */
    private static final int LINE = 28;

    private final Node node = new Node("BurbujasChat");
    private final BitmapFont font;
    /**
     * One material shared by every bubble background.
     */
    private final Material paper;
    private final List<Bubble> bubbles = new ArrayList<>();

    private static final class Bubble {
        final String speaker;
        final Node node = new Node("Burbuja");
        float age;

        Bubble(String speaker) { this.speaker = speaker; }
    }

    public SpeechBubbles(AssetManager assets, Node gui) {
        font = assets.loadFont("Interface/Fonts/Default.fnt");
        paper = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        paper.setColor("Color", new ColorRGBA(0.98f, 0.97f, 0.90f, 1f));
        gui.attachChild(node);
    }

    public void accept(List<Protocol.Chat> messages) {
        for (Protocol.Chat message : messages) {
            // Drops the speaker's current bubble, even one added earlier in this same batch, so
            // only the newest message shows.
            bubbles.removeIf(old -> {
                if (!old.speaker.equals(message.name())) return false;
                old.node.removeFromParent();
                return true;
            });
            Bubble bubble = new Bubble(message.name());
            BitmapText text = new BitmapText(font);
            text.setSize(14);
            text.setColor(new ColorRGBA(0.035f, 0.13f, 0.19f, 1f));
            text.setText(String.join("\n", wrap(message.text())));
            // The text hangs down from its origin, so y = height + 6 leaves a 6-unit margin below
            // it and, with the quad 12 taller, 6 above; z 1 keeps it in front of the quad.
            text.setLocalTranslation(8, text.getHeight() + 6, 1);
            // 8 units of padding on each side; update later finds this quad by the name given here
            // and reads its width.
            Geometry back = new Geometry("FondoBurbuja", new Quad(text.getLineWidth() + 16, text.getHeight() + 12));
            back.setMaterial(paper);
            bubble.node.attachChild(back);
            bubble.node.attachChild(text);
            // Hidden until update first places it, so it does not show at the screen origin.
            bubble.node.setCullHint(Spatial.CullHint.Always);
            node.attachChild(bubble.node);
            bubbles.add(bubble);
        }
    }

    /** Breaks at the last space within LINE characters, or hard at LINE when there is none. */
    private static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        // Example: in a 43-character sentence whose last space at or before index 28 is at 25, the
        // first line is those 25 characters and the rest continues with its leading space
        // stripped.
        while (text.length() > LINE) {
            int cut = text.lastIndexOf(' ', LINE);
            // -1 means no space was found and 0 would emit an empty line, so both cut hard at
            // LINE.
            if (cut < 1) cut = LINE;
            lines.add(text.substring(0, cut));
            text = text.substring(cut).stripLeading();
        }
        lines.add(text);
        return lines;
    }

    public void update(float tpf, List<Protocol.Player> players, Map<Integer, Node> avatars, Camera camera,
                       boolean hidden) {
        // Hiding culls the whole group, but the bubbles below keep ageing.
        node.setCullHint(hidden ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        for (Iterator<Bubble> it = bubbles.iterator(); it.hasNext(); ) {
            Bubble bubble = it.next();
            // A negative tpf is ignored so age never runs backwards.
            bubble.age += Math.max(tpf, 0f);
            Optional<Protocol.Player> speaker = players.stream()
                    .filter(player -> player.name().equals(bubble.speaker)).findFirst();
            Node avatar = speaker.map(player -> avatars.get(player.id())).orElse(null);
            // A bubble past 6 seconds, or one whose speaker is no longer in the player list, is
            // removed for good; a speaker with no avatar node is only hidden below.
            if (bubble.age > LIFETIME || speaker.isEmpty()) {
                bubble.node.removeFromParent();
                it.remove();
                continue;
            }
            // Just above the name label, which sits 4 units over the avatar's feet. A screen z
            // outside 0 to 1 is behind the camera or past the far plane.
            Vector3f screen = avatar == null ? null
                    : camera.getScreenCoordinates(avatar.getLocalTranslation().add(0, 4f, 0));
            if (screen == null || screen.z < 0 || screen.z > 1) {
                bubble.node.setCullHint(Spatial.CullHint.Always);
                continue;
            }
            Geometry back = (Geometry) bubble.node.getChild("FondoBurbuja");
            float width = ((Quad) back.getMesh()).getWidth();
            // Centres the bubble on the projected point, 22 above it; for example a 100-wide quad
            // at screen x 400 starts at x 350.
            bubble.node.setLocalTranslation(screen.x - width / 2f, screen.y + 22f, 5);
            bubble.node.setCullHint(Spatial.CullHint.Inherit);
        }
    }

    public void cleanup() {
        bubbles.clear();
        node.removeFromParent();
    }
}

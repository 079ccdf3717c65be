/*
 * Shows a Swing preview of an avatar style that switches between a camera-driven 3D render and a
 * flat front illustration. The viewport, the snapshot method and the periodic timer share one set
 * of camera fields (yaw, pitch, zoom, focus), so every picture uses the current camera. Mouse
 * handlers change those fields only in 3D mode, and the Frente and Espalda buttons reset them. In
 * 2D mode the avatar is drawn from primitives and clothing atlas faces unless the style's body is
 * nonzero, in which case the mesh renderer draws it from a fixed front camera.
 */
package com.zendanix.platform;

import com.jme3.math.ColorRGBA;
import com.zendanix.clothing.ClothingAtlas;
import com.zendanix.clothing.ClothingTextures;
import com.zendanix.player.AvatarStyle;
import com.zendanix.player.BodyColors;
import com.zendanix.player.ExtraAccessories;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Interactive avatar preview with 2D illustration and real-time 3D modes.
 */
public final class AvatarPreviewPanel extends JPanel {
    private AvatarStyle style = AvatarStyle.DEFAULT;
    private final AvatarMeshRenderer renderer = new AvatarMeshRenderer();
    private final JComboBox<String> mode = new JComboBox<>(new String[] {"2D", "3D"});
    private final JButton front = new JButton("Frente"), back = new JButton("Espalda");
    private final JLabel help = new JLabel();
    /**
     * The camera starts tilted slightly (pitch 0.1) at unit zoom, and resetView restores exactly
     * these values.
     */
    private float yaw, pitch = 0.1F, zoom = 1F;
    private float focusX, focusY, focusZ;
    /**
     * Set on each press, so a single drag either pans or orbits and never switches midway.
     */
    private boolean panning;
    private int previousX, previousY;
    private final JPanel viewport = new JPanel() {
        @Override protected void paintComponent(Graphics original) {
            super.paintComponent(original);
            // Draws on a copy of the graphics and disposes it, so the mode painters can change
            // transforms and hints without affecting the rest of the Swing paint chain.
            Graphics2D g = (Graphics2D) original.create();
            if (isThreeD()) renderer.paint(g, getWidth(), getHeight(), yaw, pitch, zoom, focusX, focusY, focusZ);
            else paintFlat(g, getWidth(), getHeight());
            g.dispose();
        }
    };
    /**
     * Every 80 ms, advances the renderer animation by 0.08 and repaints, but only while the panel
     * is on screen and in 3D; addNotify and removeNotify start and stop this timer.
     */
    private final Timer animation = new Timer(80, event -> { if (isShowing() && isThreeD()) { renderer.animate(.08F); viewport.repaint(); } });

    public AvatarPreviewPanel(boolean threeD, Consumer<Boolean> changed) {
        super(new BorderLayout(6, 8));
        setOpaque(false);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        controls.setOpaque(false);
        controls.add(new JLabel("Vista")); controls.add(mode); controls.add(front); controls.add(back);
        add(controls, BorderLayout.NORTH);
        viewport.setPreferredSize(new Dimension(300, 390));
        viewport.setMinimumSize(new Dimension(160, 220));
        add(viewport, BorderLayout.CENTER);
        help.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
        help.setHorizontalAlignment(SwingConstants.CENTER);
        add(help, BorderLayout.SOUTH);
        // The initial mode is selected before the action listener is added, so the constructor
        // never calls the changed callback.
        mode.setSelectedIndex(threeD ? 1 : 0);
        updateControls();
        mode.addActionListener(event -> { updateControls(); changed.accept(isThreeD()); viewport.repaint(); });
        front.addActionListener(event -> resetView(0F));
        back.addActionListener(event -> resetView((float) Math.PI));
        MouseAdapter orbit = new MouseAdapter() {
            // Records the press point in both modes, so a drag that begins in 2D has a valid
            // previous position. A right button or a held Shift selects panning.
            @Override public void mousePressed(MouseEvent event) { previousX = event.getX(); previousY = event.getY(); panning = SwingUtilities.isRightMouseButton(event) || event.isShiftDown(); }
            @Override public void mouseDragged(MouseEvent event) {
                if (!isThreeD()) return;
                int dx = event.getX() - previousX, dy = event.getY() - previousY;
                if (panning) {
                    float amount = .012F * zoom;
                    // Panning moves the focus across the screen plane rotated by yaw and pitch,
                    // scaled by zoom so it tracks the cursor at any distance, and each axis is
                    // clamped to -3..3.
                    focusX = Math.max(-3, Math.min(3, focusX + ((float) Math.cos(yaw) * dx - (float) Math.sin(yaw) * (float) Math.sin(pitch) * dy) * amount));
                    focusY = Math.max(-3, Math.min(3, focusY + (float) Math.cos(pitch) * dy * amount));
                    focusZ = Math.max(-3, Math.min(3, focusZ + ((float) Math.sin(yaw) * dx + (float) Math.cos(yaw) * (float) Math.sin(pitch) * dy) * amount));
                } else {
                    // Orbiting turns 0.012 rad per pixel, so a 100-pixel drag adds 1.2 rad. The
                    // remainder keeps yaw within one turn of zero.
                    yaw = (yaw + dx * .012F) % (float) (Math.PI * 2);
                    float limit = 1.5557964F;
                    // Pitch changes by 0.008 per pixel, for example 0.8 per 100 pixels, and is
                    // clamped to plus or minus the limit so the view cannot flip over the top.
                    pitch = Math.max(-limit, Math.min(limit, pitch + dy * .008F));
                }
                previousX = event.getX(); previousY = event.getY(); viewport.repaint();
            }
            @Override public void mouseWheelMoved(MouseWheelEvent event) {
                if (!isThreeD()) return;
                // Zoom scales exponentially: one wheel notch (rotation 1) multiplies zoom by
                // e^0.1, about 1.105, and the result is clamped to 0.35..1.7.
                zoom = Math.max(.35F, Math.min(1.7F, zoom * (float) Math.exp(event.getPreciseWheelRotation() * .10)));
                viewport.repaint();
            }
        };
        viewport.addMouseListener(orbit); viewport.addMouseMotionListener(orbit); viewport.addMouseWheelListener(orbit);
    }

    /** Returns the displayed style. */
    public AvatarStyle getStyle() { return style; }
    /** Replaces the displayed style. */
    public void setStyle(AvatarStyle next) { style = Objects.requireNonNull(next); renderer.setStyle(style); viewport.repaint(); }
    /** Returns true in 3D mode. */
    public boolean isThreeD() { return mode.getSelectedIndex() == 1; }
    /** Switches between the 2D and 3D views. */
    public void setThreeD(boolean threeD) { mode.setSelectedIndex(threeD ? 1 : 0); }
    /** Previews a motion in the 3D view. */
    public void setMotionPreview(int motion) { renderer.motionPreview(motion); setThreeD(true); viewport.repaint(); }
    /**
     * The orientation buttons work only in 3D, and the help text switches to match the mode.
     */
    private void updateControls() { front.setEnabled(isThreeD()); back.setEnabled(isThreeD()); help.setText(isThreeD() ? "<html><center>Arrastra: girar · Rueda: zoom<br>Boton derecho: mover la vista</center></html>" : "Vista frontal de tu personaje"); }

    @Override public void addNotify() { super.addNotify(); animation.start(); }
    @Override public void removeNotify() { animation.stop(); super.removeNotify(); }
    /**
     * Renders the current mode offscreen into an ARGB image of the requested size, using the same
     * branch and camera state as the viewport.
     */
    BufferedImage snapshot(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        if (isThreeD()) renderer.paint(g, width, height, yaw, pitch, zoom, focusX, focusY, focusZ);
        else paintFlat(g, width, height);
        g.dispose();
        return image;
    }
    void showBack() { back.doClick(); }
    void showFront() { front.doClick(); }
    /**
     * Restores the default camera but keeps the given yaw: 0 for the front view, pi for the back.
     */
    private void resetView(float angle) { yaw = angle; pitch = .1F; zoom = 1F; focusX = 0; focusY = 0; focusZ = 0; viewport.repaint(); }

    private void paintFlat(Graphics2D original, int width, int height) {
        // A nonzero body is drawn by the mesh renderer with a fixed front camera (yaw 0, pitch 0,
        // zoom 1, focus at the origin), not by the illustration below.
        if (style.body() != 0) { renderer.paint(original, width, height, 0, 0, 1, 0, 0, 0); return; }
        Graphics2D g = (Graphics2D) original.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(235, 241, 238), 0, height, new Color(212, 225, 220)));
        g.fillRect(0, 0, width, height);
        // Fits a 300x465 design box. For a 300x465 viewport the scale is 1 and the origin moves to
        // x 150, y (465-445)/2+95 = 105, which is where the top of the head sits.
        double scale = Math.min(width / 300.0, height / 465.0);
        g.translate(width / 2.0, (height - 445.0 * scale) / 2.0 + 95 * scale);
        g.scale(scale, scale);
        g.setColor(new Color(80, 108, 104, 35)); g.fillOval(-110, 336, 220, 22);
        // Wings and the cape are painted before the body so the body covers their centre.
        if (style.back() == 2) { g.setColor(new Color(90, 220, 255)); g.fillPolygon(new int[]{-55, -160, -130, -75}, new int[]{115, 70, 235, 280}, 4); g.fillPolygon(new int[]{55, 160, 130, 75}, new int[]{115, 70, 235, 280}, 4); }
        if (style.cape()) { g.setColor(new Color(255, 184, 66)); g.fillPolygon(new int[]{-75, 75, 115, -115}, new int[]{95, 95, 300, 300}, 4); g.setColor(new Color(9, 34, 48)); g.fillPolygon(new int[]{-68, 68, 105, -105}, new int[]{100, 100, 293, 293}, 4); }
        g.setColor(color(style.skin()));
        if (style.head() == 1) g.fillOval(-49, 0, 98, 98);
        else if (style.head() == 2) g.fillRoundRect(-49, 0, 98, 98, 44, 24);
        else if (style.head() >= 3 && style.head() <= 5) { int sides = style.head() == 3 ? 6 : style.head() == 4 ? 8 : 4; int[] x = new int[sides], y = new int[sides]; for (int i = 0; i < sides; i++) { double angle = i * Math.PI * 2 / sides; x[i] = (int) (Math.cos(angle) * 54); y[i] = 49 + (int) (Math.sin(angle) * (sides == 6 ? 56 : 49)); } g.fillPolygon(x, y, sides); }
        else if (style.head() == 6) g.fillRect(-51, 4, 102, 90);
        else g.fillRect(-49, 0, 98, 98);
        // The arm at x -100 is on the viewer's left and uses the right-arm colour, which mirrors
        // the character as seen from the front.
        g.setColor(BodyColors.swatch(style.rightArmColor())); arm2d(g, -100); g.setColor(BodyColors.swatch(style.leftArmColor())); arm2d(g, 66); g.setColor(color(style.torso())); g.fillRect(-62, 106, 124, 84); g.fillRect(-62, 192, 124, 54); g.setColor(BodyColors.swatch(style.rightLegColor())); leg2d(g, -59); g.setColor(color(style.legs())); leg2d(g, 4);
        // Head 6 adds dark eye slits, a mouth and an antenna with a cyan tip.
        if (style.head() == 6) { g.setColor(new Color(12, 27, 40)); g.fillRect(-31, 35, 20, 10); g.fillRect(11, 35, 20, 10); g.fillRect(-21, 68, 42, 5); g.fillRect(-3, -17, 6, 21); g.setColor(Color.CYAN); g.fillOval(-8, -28, 16, 16); }
        // Garments are drawn from the front faces of their texture atlas.
        drawSection(g, style.top(), "Torso", -62, 106, 124, 84, 0.0, .60); drawSection(g, style.top(), "Torso", -62, 192, 124, 54, .60, 1.0);
        // Clothing is layered after the base body so the atlas faces cover it. A missing texture
        // leaves the body colour visible.
        clothArm(g, style.top(), "RightArm", -100); clothArm(g, style.top(), "LeftArm", 66);
        clothLeg(g, style.pants(), "RightLeg", -59); clothLeg(g, style.pants(), "LeftLeg", 4);
        BufferedImage print = ClothingTextures.image(style.shirt());
        // The shirt print is drawn over the torso garment at a fixed 102-pixel square.
        if (print != null) g.drawImage(print, -51, 125, 102, 102, null);
        // Hat values 6 through 14 draw a hood in that hat's colour, with a dark opening, white
        // trim and six small crosses alternating between x -85 and 85. Every other value goes to
        // the accessory illustration.
        if (style.hat() >= 6 && style.hat() <= 14) { ColorRGBA hood = ExtraAccessories.hoodColor(style.hat()); g.setColor(new Color(hood.r, hood.g, hood.b)); g.fillRoundRect(-68, -18, 136, 135, 62, 34); g.setColor(new Color(3, 6, 15)); g.fillRoundRect(-46, 8, 92, 91, 26, 12); g.setColor(Color.WHITE); g.setStroke(new BasicStroke(3)); g.drawLine(-51, 2, -58, 106); g.drawLine(51, 2, 58, 106); g.fillRect(-31, 43, 21, 5); g.fillRect(10, 43, 21, 5); for (int i = 0; i < 6; i++) { int x = i % 2 == 0 ? -85 : 85, y = -12 + i * 23; g.drawLine(x - 3, y, x + 3, y); g.drawLine(x, y - 3, x, y + 3); } }
        else AccessoryIllustration.paint(g, 0, 8, style.hat(), .64);
        // Face 3 draws a single wide band. Faces 1 and 2 draw two lenses joined by a bridge, cyan
        // for 2 and dark otherwise.
        if (style.face() > 0) { g.setColor(style.face() == 2 ? new Color(80, 210, 255) : new Color(15, 30, 50)); if (style.face() == 3) g.fillRoundRect(-34, 63, 68, 32, 14, 14); else { g.fillRoundRect(-42, 38, 36, 20, 7, 7); g.fillRoundRect(6, 38, 36, 20, 7, 7); g.fillRect(-8, 43, 16, 5); } }
        // Front values above 3 fall through to a rounded plate on the lower torso.
        if (style.front() > 0) { g.setColor(new Color(255, 185, 50)); if (style.front() == 1) g.fillOval(-17, 157, 34, 34); else if (style.front() == 2) { g.setStroke(new BasicStroke(14)); g.drawLine(-45, 112, 45, 237); } else if (style.front() == 3) { g.setColor(Color.CYAN); g.fillOval(-22, 154, 44, 44); } else g.fillRoundRect(-42, 174, 84, 42, 10, 10); }
        if (style.shoulder() > 0) { g.setColor(style.shoulder() == 1 ? new Color(30, 180, 70) : Color.CYAN); g.fillOval(-111, 79, 44, 38); g.fillOval(-102, 62, 27, 27); }
        g.dispose();
    }

    private static void arm2d(Graphics2D g, int x) { g.fillRect(x, 108, 34, 60); g.fillRect(x + 1, 170, 32, 49); g.fillRect(x + 1, 221, 32, 21); }
    private static void leg2d(Graphics2D g, int x) { g.fillRect(x, 249, 55, 40); g.fillRect(x + 1, 291, 53, 34); g.fillRect(x, 327, 55, 17); }

    /** Draws an arm garment from the atlas front face, split into upper and lower sections. */
    private static void clothArm(Graphics2D g, String id, String part, int x) { drawSection(g, id, part, x, 108, 34, 60, 0.0, 0.5691056910569106); drawSection(g, id, part, x + 1, 170, 32, 49, 0.5691056910569106, 1.0); }
    private static void clothLeg(Graphics2D g, String id, String part, int x) { drawSection(g, id, part, x, 249, 55, 40, 0.0, 0.4444444444444445); drawSection(g, id, part, x + 1, 291, 53, 34, 0.4444444444444445, 0.8222222222222222); drawSection(g, id, part, x, 327, 55, 17, 0.8222222222222222, 1.0); }
    /**
     * Copies rows from..to of the atlas front face, given as fractions of its height and truncated
     * to whole pixels, into the target rectangle. For example, torso rows 0 to 60% fill the
     * 84-pixel upper block. A null texture draws nothing.
     */
    private static void drawSection(Graphics2D g, String id, String part, int x, int y, int w, int h, double from, double to) { BufferedImage image = ClothingTextures.image(id); if (image == null) return; Rectangle r = ClothingAtlas.face(part, 0); g.drawImage(image, x, y, x + w, y + h, r.x, r.y + (int) (from * r.height), r.x + r.width, r.y + (int) (to * r.height), null); }

    private static void drawClothes(Graphics2D g, String id, String part, int x, int y, int w, int h) { BufferedImage image = ClothingTextures.image(id); if (image == null) return; Rectangle region = ClothingAtlas.face(part, 0); g.drawImage(image, x, y, x + w, y + h, region.x, region.y, region.x + region.width, region.y + region.height, null); }

    /**
     * The index must lie within BodyColors.COLORS. Each channel is raised to a power below one,
     * which brightens middle values: 0.25 becomes about 0.53, while 0 and 1 stay unchanged.
     */
    private static Color color(int index) { ColorRGBA c = BodyColors.COLORS[index]; return new Color((float) Math.pow(c.r, 0.45454545454545453), (float) Math.pow(c.g, 0.45454545454545453), (float) Math.pow(c.b, 0.45454545454545453)); }
}

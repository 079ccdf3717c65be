/*
 * Shows a paintable body diagram: the inner canvas draws every body part as a fixed model-space
 * shape filled with the part's current colour, and a grid of colour buttons sits below it.
 * Clicking a part sets the shared selected field, and clicking a colour button passes that part
 * and the colour index to the paint callback. The canvas and the buttons both reread the style
 * from the current supplier on every paint, so after any change both are repainted to pick up the
 * new colours and the selection ring.
 */
package com.zendanix.platform;

import com.zendanix.player.AvatarStyle;
import com.zendanix.player.BodyColors;
import com.zendanix.player.BodyPart;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

final class BodyPaintPanel extends JPanel {
    /**
     * Read again on every paint and hit test, so the panel never keeps its own copy of the style.
     */
    private final Supplier<com.zendanix.player.AvatarStyle> current;
    private final BiConsumer<BodyPart, Integer> paint;
    /**
     * Shared by the canvas outline, the hover and click handlers and the colour buttons' selection
     * ring; it starts on the head to match the label text.
     */
    BodyPart selected = BodyPart.HEAD;
    private final JLabel selectedLabel = new JLabel("Parte: Cabeza", SwingConstants.CENTER);
    private final JPanel colors = new JPanel(new GridLayout(2, 8, 5, 5));
    final JPanel canvas = new JPanel() {
        @Override protected void paintComponent(Graphics original) {
            super.paintComponent(original);
            Graphics2D g = (Graphics2D) original.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Maps model coordinates to the screen: x = 0 lands at the horizontal centre, and the
            // 286-unit-tall figure is scaled uniformly and centred vertically.
            double scale = scale(); g.translate(getWidth() / 2.0, offsetY()); g.scale(scale, scale);
            com.zendanix.player.AvatarStyle style = current.get();
            for (BodyPart part : BodyPart.values()) {
                Shape shape = shape(part, style.head());
                g.setColor(BodyColors.swatch(part.color(style))); g.fill(shape);
                // The selected part gets a 3-pixel teal outline; every other part gets a 1-pixel
                // grey one.
                g.setStroke(new BasicStroke(part == selected ? 3 : 1));
                g.setColor(part == selected ? new Color(20,125,110) : new Color(65,80,85)); g.draw(shape);
            }
            g.dispose();
        }
    };
    BodyPaintPanel(Supplier<com.zendanix.player.AvatarStyle> current, BiConsumer<BodyPart,Integer> paint) {
        super(new BorderLayout(8,8)); this.current = current; this.paint = paint; setOpaque(false);
        setPreferredSize(new Dimension(430,480)); setMaximumSize(new Dimension(Integer.MAX_VALUE,500));
        JPanel header = new JPanel(new GridLayout(0,1,0,4)); header.setOpaque(false);
        header.add(new JLabel("1. Pulsa una parte del personaje", SwingConstants.CENTER));
        header.add(selectedLabel); header.add(new JLabel("2. Elige su color · la ropa se conserva", SwingConstants.CENTER));
        add(header, BorderLayout.NORTH);
        canvas.setPreferredSize(new Dimension(300,310)); canvas.setBackground(new Color(231,239,234));
        canvas.setToolTipText("Selecciona una parte del cuerpo"); add(canvas, BorderLayout.CENTER);
        MouseAdapter select = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) {
                // Only the left button changes the selection; other buttons are ignored.
                if (!SwingUtilities.isLeftMouseButton(event)) return;
                BodyPart part = hit(event.getX(), event.getY());
                // The colour grid is repainted as well, because its ring marks the colour of the
                // newly selected part.
                if (part != null) { selected = part; selectedLabel.setText("Parte: "+part.title); canvas.repaint(); colors.repaint(); }
            }
            // Hovering only updates the tooltip, showing the part's title or the generic hint when
            // no part is under the pointer.
            @Override public void mouseMoved(MouseEvent event) {
                BodyPart part = hit(event.getX(), event.getY());
                canvas.setToolTipText(part == null ? "Selecciona una parte del cuerpo" : part.title);
            }
        };
        canvas.addMouseListener(select); canvas.addMouseMotionListener(select);
        colors.setOpaque(false);
        // One swatch button per colour name; the 2×8 grid lays out 16 of them per page.
        for (int i = 0; i < BodyColors.NAMES.length; i++) {
            // Copied into an effectively final local so that the paint override and the action
            // lambda can capture it.
            int index = i;
            JButton color = new JButton() {
                @Override protected void paintComponent(Graphics original) {
                    super.paintComponent(original); Graphics2D g = (Graphics2D) original.create();
                    g.setColor(BodyColors.swatch(index)); g.fillRoundRect(4,4,getWidth()-8,getHeight()-8,8,8);
                    // The ring appears on the swatch whose index equals the selected part's
                    // current colour in the style.
                    if (selected.color(current.get()) == index) { g.setStroke(new BasicStroke(3)); g.setColor(new Color(21,110,100)); g.drawRoundRect(2,2,getWidth()-5,getHeight()-5,9,9); }
                    g.dispose();
                }
            };
            color.setPreferredSize(new Dimension(42,34)); color.setToolTipText(BodyColors.NAMES[index]);
            color.getAccessibleContext().setAccessibleName(BodyColors.NAMES[index]);
            // The callback receives whichever part is selected at click time; both areas are then
            // repainted so they show the updated style from the supplier.
            color.addActionListener(action -> { paint.accept(selected, index); canvas.repaint(); colors.repaint(); });
            colors.add(color);
        }
        add(colors, BorderLayout.SOUTH);
    }
    /**
     * The model box is 240×300 units. The 0.1 floor keeps hit from dividing by zero while the
     * canvas still has zero size. Example: a 300×310 canvas gives min(1.25, 1.033) = 1.033.
     */
    double scale() { return Math.max(0.1, Math.min(canvas.getWidth()/240.0, canvas.getHeight()/300.0)); }
    /**
     * 286 is the figure's full height, from the head top at y 0 to the leg bottoms at 194 + 92.
     * Example: 310 px of height at scale 1.033 leaves a top offset of (310 − 295.5) / 2 ≈ 7.2 px.
     */
    double offsetY() { return (canvas.getHeight()-286.0*scale())/2; }
    // Maps a canvas point back to model coordinates and returns the part under it, if any.
    BodyPart hit(int px, int py) {
        // Inverts the paint transform. Example: at scale 1.033 and offset 7.2 on a 300-wide
        // canvas, the point (150, 100) maps to (0, 89.8), which falls inside the torso.
        double x = (px - canvas.getWidth()/2.0)/scale(), y = (py - offsetY())/scale();
        // The part shapes do not overlap, so enum order does not change the result; a point
        // outside all of them yields null.
        for (BodyPart part : BodyPart.values()) if (shape(part, current.get().head()).contains(x,y)) return part;
        return null;
    }
    /**
     * The head's shape depends on the style's head value: 1 is an ellipse, 2 is a rounded square,
     * 3 is a hexagon, 4 is an octagon, 5 is a diamond, and any other value is a plain 70×70
     * square. The other parts are fixed rectangles.
     */
    private static Shape shape(BodyPart part, int head) { return switch (part) {
        case HEAD -> head == 1 ? new Ellipse2D.Double(-35,0,70,70) : head == 2 ? new RoundRectangle2D.Double(-35,0,70,70,28,16) : head >= 3 && head <= 5 ? polygon(head==3?6:head==4?8:4,0,35,38,37) : new Rectangle2D.Double(-35,0,70,70);
        case TORSO -> new Rectangle2D.Double(-50,76,100,112);
        case LEFT_ARM -> new Rectangle2D.Double(58,78,30,110);
        case RIGHT_ARM -> new Rectangle2D.Double(-88,78,30,110);
        case LEFT_LEG -> new Rectangle2D.Double(4,194,42,92);
        case RIGHT_LEG -> new Rectangle2D.Double(-46,194,42,92);
    }; }
    /**
     * Places the vertices at evenly spaced angles starting at angle 0 and truncates them to int.
     * Example: 4 sides around (0,35) with radii 38 and 37 give (38,35), (0,72), (-38,35) and
     * (0,-2).
     */
    private static Polygon polygon(int sides,int cx,int cy,int rx,int ry){Polygon p=new Polygon();for(int i=0;i<sides;i++){double a=Math.PI*2*i/sides;p.addPoint(cx+(int)(Math.cos(a)*rx),cy+(int)(Math.sin(a)*ry));}return p;}
}

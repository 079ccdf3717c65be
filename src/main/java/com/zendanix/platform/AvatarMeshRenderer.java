/*
 * Renders the player model in software into Java 2D. It projects each mesh triangle through a jME
 * Camera, sorts triangles far to near, and fills them as flat-shaded polygons. Textured triangles
 * are drawn afterwards: the flat faces fill a per-pixel depth buffer, and the textured pixels that
 * pass that depth test are blended into an ARGB overlay. Each instance owns its model, camera and
 * preview state; setStyle, onlyAccessory and animate change the model and must run before paint.
 * The asset manager and the logo image are static and shared.
 */
package com.zendanix.platform;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.MatParam;
import com.jme3.material.MatParamTexture;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Texture;
import com.zendanix.clothing.ClothingTextures;
import com.zendanix.player.AccessorySlot;
import com.zendanix.player.AvatarMotion;
import com.zendanix.player.AvatarStyle;
import com.zendanix.player.PlayerModel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/** Pinta los poligonos reales del modelo con una cámara de jMonkeyEngine. */
final class AvatarMeshRenderer {
    /**
     * Shared by every renderer instance, which all load their models through it.
     */
    private static final DesktopAssetManager ASSETS = new DesktopAssetManager(true);
    /**
     * Normalized here so its dot product with a unit face normal is the cosine used for shading.
     */
    private static final Vector3f LIGHT = new Vector3f(-0.4f, 0.8f, -0.6f).normalizeLocal();
    /**
     * Loaded once when the class initializes; a read failure becomes an IllegalStateException at
     * that point.
     */
    private static final BufferedImage LOGO = logo();

    private static BufferedImage logo() {
        try {
            return ImageIO.read(AvatarMeshRenderer.class.getResource("/Interface/tumbriki-logo.png"));
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo cargar el logo de Tumbriki", e);
        }
    }

        /**
         * Preview modes: 1 and 2 drive planar speeds 3 and 7, 3 runs a jump cycle, and anything
         * else stands still; previewTime is seconds since the mode was set.
         */
        private int motionPreview;
        private float previewTime;

        /**
         * Resetting the time makes the jump cycle start from its beginning.
         */
        void motionPreview(int mode) { motionPreview = mode; previewTime = 0; }
        /**
         * Advances in fixed 0.033 s steps, truncated: for seconds = 0.5, 0.5 / 0.033 is 15.15, so
         * 15 steps reach about 0.495 s.
         */
        void posePreview(int mode, float seconds) {
        motionPreview(mode);
        for (int i = 0; i < (int) (seconds / 0.033f); i++) animate(0.033f);
    }

    private final Node model = PlayerModel.create(ASSETS);
    /**
     * A 1x1 placeholder; paint resizes it to the target area each time.
     */
    private final Camera camera = new Camera(1, 1);

        /**
         * depth is the mean view-space depth used for sorting; x, y and inverseDepth keep float
         * vertex data for per-pixel rasterizing; texture and transform are null for flat faces.
         */
        private record Face(float depth, Polygon polygon, Color color, BufferedImage texture,
            AffineTransform transform, float[] x, float[] y, float[] inverseDepth) {}

    void setStyle(AvatarStyle style) {
        PlayerModel.applyStyle(model, ASSETS, style);
        model.updateGeometricState();
    }
    /**
     * Detaches every child except the one for the slot, and they stay detached from this model.
     * BACK falls back to the AdminCape node when there is no BackAccessory node. If neither
     * exists, nothing remains.
     */
    void onlyAccessory(AccessorySlot slot) {
        String name = switch (slot) {
            case HEAD -> "Accessory";
            case BACK -> "BackAccessory";
            case FRONT -> "FrontAccessory";
            case SHOULDER -> "ShoulderAccessory";
            case FACE -> "FaceAccessory";
        };
        String selected = slot == AccessorySlot.BACK
                && model.getChild(name) == null && model.getChild("AdminCape") != null ? "AdminCape" : name;
        for (Spatial child : List.copyOf(model.getChildren())) {
            if (!child.getName().equals(selected)) model.detachChild(child);
        }
        model.updateGeometricState();
    }
    /**
     * In mode 3 the cycle lasts 2 s: vertical is +6 for the first 0.5 s and -6 after, and the
     * model is grounded only when the cycle is past 1 s. For example, previewTime 3.2 gives cycle
     * 1.2: grounded, vertical -6.
     */
    void animate(float tpf) {
        previewTime += tpf;
        float planar = motionPreview == 1 ? 3 : motionPreview == 2 ? 7 : 0;
        float vertical = 0;
        boolean grounded = true;
        if (motionPreview == 3) {
            float cycle = previewTime % 2;
            grounded = cycle > 1;
            vertical = cycle < .5f ? 6 : -6;
        }
        model.getControl(AvatarMotion.class).drive(planar, vertical, grounded);
        // Logical update runs the controls that pose the model; the geometric update refreshes the
        // world transforms that collect reads.
        model.updateLogicalState(tpf);
        model.updateGeometricState();
    }

    void paint(Graphics2D original, int width, int height, float yaw, float pitch, float zoom,
            float targetX, float targetY, float targetZ) {
        // Areas smaller than 2x2 pixels draw nothing at all, not even the background.
        if (width < 2 || height < 2) return;
        Graphics2D g = (Graphics2D) original.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setPaint(new GradientPaint(0, 0, new Color(235, 241, 238), 0, height, new Color(212, 225, 220)));
        g.fillRect(0, 0, width, height);

        camera.resize(width, height, true);
        camera.setFrustumPerspective(35, width / (float) height, .1f, 100);
        // Orbits the camera on a sphere of radius 7.8 * zoom around a target raised by 1.95. With
        // yaw 0, pitch 0 and zoom 1, it sits at (tx, 1.95 + ty, tz - 7.8) looking along +Z.
        float distance = 7.8f * zoom;
        Vector3f target = new Vector3f(targetX, 1.95f + targetY, targetZ);
        Vector3f location = new Vector3f(targetX + FastMath.sin(yaw) * FastMath.cos(pitch) * distance,
                1.95f + targetY + FastMath.sin(pitch) * distance,
                targetZ - FastMath.cos(yaw) * FastMath.cos(pitch) * distance);
        camera.setLocation(location);
        camera.lookAt(target, Vector3f.UNIT_Y);
                camera.update();

                // Sombra circular en el suelo bajo el personaje.
                Polygon ground = new Polygon();
                // Projects a 32-point circle of radius 1.2 lying just below y = 0; points outside
                // the [0, 1] depth range are dropped, and y is flipped because jME screen y grows
                // upward while AWT y grows downward.
                for (int i = 0; i < 32; i++) {
                    float angle = FastMath.TWO_PI * i / 32;
                    Vector3f point = camera.getScreenCoordinates(new Vector3f(
                            FastMath.cos(angle) * 1.2f, -.015f, FastMath.sin(angle) * 1.2f));
                    if (point.z > 0 && point.z < 1) ground.addPoint(Math.round(point.x), height - Math.round(point.y));
                }
                g.setColor(new Color(80, 108, 104, 28));
                g.fillPolygon(ground);

                model.updateGeometricState();
        List<Face> faces = new ArrayList<>();
        collect(model, faces, height);
        // Painter's order: the largest depth is drawn first, so nearer faces cover farther ones.
        faces.sort(Comparator.comparingDouble(Face::depth).reversed());
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                boolean hasLogo = faces.stream().anyMatch(face -> face.texture() != null);
                // The depth buffer is allocated only when some face is textured, since only
                // textured pixels are depth-tested.
                float[] depthBuffer = hasLogo ? new float[width * height] : null;
                if (hasLogo) Arrays.fill(depthBuffer, Float.POSITIVE_INFINITY);
                // Flat faces are filled and also recorded into the depth buffer; textured faces
                // are skipped in this pass.
                for (Face face : faces) {
                    if (face.texture() != null) continue;
                    g.setColor(face.color());
                    g.fillPolygon(face.polygon());
                    if (hasLogo) raster(face, depthBuffer, width, height, null);
                }
                // Textured faces test only against flat-face depths and never write depth, so
                // among themselves they just blend in far-to-near order.
                if (hasLogo) {
                    BufferedImage logoPixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    for (Face face : faces) if (face.texture() != null) raster(face, depthBuffer, width, height, logoPixels);
                    g.drawImage(logoPixels, 0, 0, null);
                }
                g.dispose();
    }

    /**
     * Fills the triangle's bounding box, clipped to the image, testing each pixel centre with
     * barycentric weights. With no output it keeps the minimum depth per pixel; with an output it
     * depth-tests, samples the texture and blends.
     */
    private static void raster(Face face, float[] depth, int width, int height, BufferedImage output) {
        float[] x = face.x(), y = face.y();
        // This is twice the signed area. Dividing by it keeps a, b and c non-negative inside the
        // triangle for either winding; near-zero area means a degenerate triangle.
        float area = (y[1] - y[2]) * (x[0] - x[2]) + (x[2] - x[1]) * (y[0] - y[2]);
        if (Math.abs(area) < 1e-6f) return;
        int left = Math.max(0, (int) Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
        int right = Math.min(width - 1, (int) Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
        int top = Math.max(0, (int) Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
        int bottom = Math.min(height - 1, (int) Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));
        AffineTransform inverse = null;
        if (output != null) {
            try { inverse = face.transform().createInverse(); } catch (NoninvertibleTransformException e) { return; }
        }
        double[] logo = new double[2];
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                float sampleX = px + .5f, sampleY = py + .5f;
                float a = ((y[1] - y[2]) * (sampleX - x[2]) + (x[2] - x[1]) * (sampleY - y[2])) / area;
                float b = ((y[2] - y[0]) * (sampleX - x[2]) + (x[0] - x[2]) * (sampleY - y[2])) / area;
                float c = 1 - a - b;
                if (a < 0 || b < 0 || c < 0) continue;
                // Interpolating 1/depth and inverting gives perspective-correct depth: inverse
                // depths 0.2, 0.2, 0.1 with equal weights give 1 / 0.1667 = 6.
                float value = 1 / (a * face.inverseDepth()[0] + b * face.inverseDepth()[1] + c * face.inverseDepth()[2]);
                int index = py * width + px;
                if (output == null) depth[index] = Math.min(depth[index], value);
                else {
                    // The 0.001 tolerance lets a texture lying on the same surface as a flat face
                    // pass the test.
                    if (value > depth[index] + .001f) continue;
                    // The inverse mapping takes the pixel centre back to texture pixel
                    // coordinates, which are then clamped to the image.
                    logo[0] = sampleX; logo[1] = sampleY; inverse.transform(logo, 0, logo, 0, 1);
                    int textureX = Math.max(0, Math.min(face.texture().getWidth() - 1, (int) logo[0]));
                    int textureY = Math.max(0, Math.min(face.texture().getHeight() - 1, (int) logo[1]));
                    int source = face.texture().getRGB(textureX, textureY);
                    int sourceAlpha = source >>> 24;
                    if (sourceAlpha == 0) continue;
                    int destination = output.getRGB(px, py);
                    // Source-over blending: source alpha 128 over destination alpha 255 leaves 255
                    // * 127 / 255 = 127 of the destination, for output alpha 255. outputAlpha
                    // cannot be zero because fully transparent source pixels were skipped.
                    int destinationAlpha = (destination >>> 24) * (255 - sourceAlpha) / 255;
                    int outputAlpha = sourceAlpha + destinationAlpha;
                    int red = ((source >>> 16 & 255) * sourceAlpha + (destination >>> 16 & 255) * destinationAlpha) / outputAlpha;
                    int green = ((source >>> 8 & 255) * sourceAlpha + (destination >>> 8 & 255) * destinationAlpha) / outputAlpha;
                    int blue = ((source & 255) * sourceAlpha + (destination & 255) * destinationAlpha) / outputAlpha;
                    output.setRGB(px, py, outputAlpha << 24 | red << 16 | green << 8 | blue);
                }
            }
        }
    }

    /**
     * Walks the scene tree depth-first, skipping any subtree whose cull hint is Always.
     */
    private void collect(Spatial spatial, List<Face> faces, int height) {
        if (spatial.getCullHint() == Spatial.CullHint.Always) return;
        if (spatial instanceof Node node) {
            for (Spatial child : node.getChildren()) collect(child, faces, height);
            return;
        }
        if (!(spatial instanceof Geometry geometry)) return;
        Mesh mesh = geometry.getMesh();
        Material material = geometry.getMaterial();
        // Unshaded materials keep their colour in "Color" and lit ones in "Diffuse"; if the
        // parameter is absent, white is used.
        boolean unshaded = material.getMaterialDef().getName().contains("Unshaded");
        MatParam colorParam = material.getParam(unshaded ? "Color" : "Diffuse");
        ColorRGBA base = colorParam == null ? ColorRGBA.White : (ColorRGBA) colorParam.getValue();
        // With face culling off, back faces are kept instead of removed below.
        boolean twoSided = material.getAdditionalRenderState().getFaceCullMode() == RenderState.FaceCullMode.Off;
        MatParamTexture textureParam = material.getTextureParam("ColorMap");
        Texture decal = textureParam == null ? null : (Texture) textureParam.getValue();
        // The logo texture is matched by its asset key and replaced by the preloaded image; other
        // textures are converted by ClothingTextures.
        BufferedImage logoTexture = decal == null ? null
                : decal.getKey() != null && decal.getKey().getName().equals("Interface/tumbriki-logo.png")
                        ? LOGO : ClothingTextures.image(decal);
        FloatBuffer positions = mesh.getFloatBuffer(VertexBuffer.Type.Position);
        FloatBuffer coordinates = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);
        int[] indices = new int[3];

        for (int i = 0; i < mesh.getTriangleCount(); i++) {
            mesh.getTriangle(i, indices);
            Vector3f[] world = new Vector3f[3];
            Vector3f[] screen = new Vector3f[3];
            float depth = 0;
            boolean visible = true;
            for (int vertex = 0; vertex < 3; vertex++) {
                // Positions are read as three floats per vertex.
                int index = indices[vertex] * 3;
                world[vertex] = geometry.localToWorld(new Vector3f(
                        positions.get(index), positions.get(index + 1), positions.get(index + 2)), null);
                screen[vertex] = camera.getScreenCoordinates(world[vertex]);
                // Triangles are not clipped: one vertex outside the depth range drops the whole
                // triangle.
                if (screen[vertex].z < 0 || screen[vertex].z > 1) visible = false;
                depth += world[vertex].subtract(camera.getLocation()).dot(camera.getDirection()) / 3;
            }
            if (!visible) continue;

            Vector3f normal = world[1].subtract(world[0]).cross(world[2].subtract(world[0]));
            if (normal.lengthSquared() < 1e-12f) continue;
            normal.normalizeLocal();
            // Back-face test: the normal follows the vertex order, and a face is dropped when the
            // camera is not on the side it points to.
            if (!twoSided && normal.dot(camera.getLocation().subtract(world[0])) <= 0) continue;

            int[] x = new int[3];
            int[] y = new int[3];
            for (int vertex = 0; vertex < 3; vertex++) {
                x[vertex] = Math.round(screen[vertex].x);
                y[vertex] = height - Math.round(screen[vertex].y);
            }
            // Shading is 0.55 ambient plus 0.45 times the Lambert term, so lit faces range from
            // 0.55 to 1; a face pointing straight at LIGHT gets full colour.
            float light = unshaded ? 1 : .55f + .45f * Math.max(0, normal.dot(LIGHT));
            Color color = new Color(channel(base.r * light), channel(base.g * light),
                    channel(base.b * light), Math.round(FastMath.clamp(base.a, 0, 1) * 255));
            float[] fx = new float[3];
            float[] fy = new float[3];
            float[] inverseDepth = new float[3];
            for (int vertex = 0; vertex < 3; vertex++) {
                fx[vertex] = screen[vertex].x;
                fy[vertex] = height - screen[vertex].y;
                inverseDepth[vertex] = 1 / world[vertex].subtract(camera.getLocation()).dot(camera.getDirection());
            }
            AffineTransform mapping = null;
            if (logoTexture != null && coordinates != null) {
                double[] u = new double[3];
                double[] v = new double[3];
                for (int vertex = 0; vertex < 3; vertex++) {
                    // UVs are scaled to texture pixels; v is flipped because image rows run
                    // top-down.
                    u[vertex] = coordinates.get(indices[vertex] * 2) * logoTexture.getWidth();
                    v[vertex] = (1 - coordinates.get(indices[vertex] * 2 + 1)) * logoTexture.getHeight();
                }
                // source maps the triangle's edge basis to texture space and mapping maps it to
                // screen space; composing mapping with the inverse of source gives
                // texture-to-screen. A degenerate UV triangle is skipped entirely.
                AffineTransform source = new AffineTransform(u[1] - u[0], v[1] - v[0],
                        u[2] - u[0], v[2] - v[0], u[0], v[0]);
                mapping = new AffineTransform(fx[1] - fx[0], fy[1] - fy[0],
                        fx[2] - fx[0], fy[2] - fy[0], fx[0], fy[0]);
                try { mapping.concatenate(source.createInverse()); }
                catch (NoninvertibleTransformException skip) { continue; }
            }
            faces.add(new Face(depth, new Polygon(x, y, 3), color, logoTexture, mapping, fx, fy, inverseDepth));
        }
    }

    /**
     * Clamps to [0, 1], applies gamma 1/2.2 and scales to 0-255: 0.5 becomes 0.7297 * 255, which
     * rounds to 186.
     */
    private static int channel(float linear) {
        return Math.round((float) Math.pow(FastMath.clamp(linear, 0, 1), 1 / 2.2f) * 255);
    }
}

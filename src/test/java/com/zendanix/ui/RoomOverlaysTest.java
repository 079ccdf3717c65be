/*
 * Tests two overlays that build their nodes under a shared gui node: SpeechBubbles, which shows
 * chat text over the speaker's avatar, and PlayerLeaderboard, which lists players. The camera sits
 * at z 20 and height 3, looking toward the origin on an 800x600 screen. An avatar at x -5
 * therefore projects left of the centre column 400, and one at x 5 projects right of it. The
 * helpers find bubbles and rows by their text, and the tests then check placement, hiding, removal
 * and colour.
 */
package com.zendanix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.zendanix.network.Protocol;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RoomOverlaysTest {
    private final DesktopAssetManager assets = new DesktopAssetManager(true);
    private final Node gui = new Node("Gui");

    /**
     * The admin flag is what the leaderboard test uses to tell coloured rows from plain ones.
     */
    private static Protocol.Player player(int id, String name, float x, boolean admin) {
        return new Protocol.Player(id, name, new Vector3f(x, 0, 0), 0f, com.zendanix.player.AvatarStyle.DEFAULT, admin);
    }

    private static Node avatar(float x) {
        Node node = new Node("Jugador");
        node.setLocalTranslation(x, 0, 0);
        return node;
    }

    private static Camera camera() {
        Camera camera = new Camera(800, 600);
        camera.setFrustumPerspective(45, 800 / 600f, 1, 1000);
        camera.setLocation(new Vector3f(0, 3, 20));
        camera.lookAt(new Vector3f(0, 3, 0), Vector3f.UNIT_Y);
        return camera;
    }

    @Test
    void bubblesFollowTheirSpeakerByNameAndLeaveWithThemOrInTime() {
        SpeechBubbles speech = new SpeechBubbles(assets, gui);
        Node layer = (Node) gui.getChild("BurbujasChat");
        Map<Integer, Node> avatars = Map.of(1, avatar(-5), 2, avatar(5));
        List<Protocol.Player> both = List.of(player(1, "Guest_1", -5, false), player(2, "Ana_2", 5, false));
        Camera camera = camera();
        // Ids and names cross on purpose: chat 1 is signed "Ana_2", the player with id 2 at x 5.
        // So "hola" landing right of 400 shows bubbles are matched by the name.
        speech.accept(List.of(new Protocol.Chat(1, "Ana_2", "hola"), new Protocol.Chat(2, "Guest_1", "buenas")));
        speech.update(.1f, both, avatars, camera, false);
        assertEquals(2, layer.getQuantity());
        float ana = bubbleOf(layer, "hola").getLocalTranslation().x, guest = bubbleOf(layer, "buenas").getLocalTranslation().x;
        assertTrue(ana > 400 && guest < 400, "each bubble stands over its own speaker: " + ana + " " + guest);

        // Passing true for the last argument hides the whole layer with CullHint.Always.
        speech.update(.1f, both, avatars, camera, true);
        assertEquals(Spatial.CullHint.Always, layer.getCullHint());
        // Dropping Ana_2 from the player list must also remove her bubble.
        speech.update(.1f, List.of(both.get(0)), avatars, camera, false);
        assertEquals(1, layer.getQuantity(), "the speaker who left takes the bubble along");

        // Facing +z puts the avatars behind the camera, so the bubble that remains is culled on
        // its own node.
        camera.lookAt(new Vector3f(0, 3, 40), Vector3f.UNIT_Y);
        speech.update(.1f, both, avatars, camera, false);
        assertEquals(Spatial.CullHint.Always, bubbleOf(layer, "buenas").getCullHint(), "behind the camera");
        // The count stays at 1 because Guest_1's newer chat takes the place of the old bubble.
        speech.accept(List.of(new Protocol.Chat(3, "Guest_1", "otra vez")));
        assertEquals(1, layer.getQuantity(), "a new message replaces the speaker's last one");
        // A single ten second step is enough for the last bubble to expire.
        speech.update(10f, both, avatars, camera, false);
        assertEquals(0, layer.getQuantity(), "expired");
    }

    /**
     * Returns the first bubble node with a BitmapText child whose text is exactly the given
     * string, and throws if there is none.
     */
    private static Node bubbleOf(Node layer, String text) {
        return (Node) layer.getChildren().stream().filter(b -> ((Node) b).getChildren().stream()
                .anyMatch(c -> c instanceof BitmapText t && t.getText().equals(text))).findFirst().orElseThrow();
    }

    @Test
    void leaderboardMarksTheLocalPlayerColoursAdminsAndHidesUnderTheMenu() {
        PlayerLeaderboard board = new PlayerLeaderboard(assets, gui);
        Node list = (Node) gui.getChild("ListaJugadores");
        List<Protocol.Player> players = List.of(player(1, "Guest_1", 0, false), player(2, "Tumbriki", 0, true));
        // The second argument 1 marks player 1 as the local one, whose row starts with ">". The
        // rows are then looked up as ending in "Guest 1", so the board shows the underscore in
        // "Guest_1" as a space.
        board.update(players, 1, .5f, 1280, 720, false);
        BitmapText local = row(list, "Guest 1"), admin = row(list, "Tumbriki");
        assertTrue(local.getText().startsWith(">"));
        assertTrue(!admin.getText().startsWith(">"));
        ColorRGBA before = admin.getColor().clone();
        // Only the third argument changes between the two calls (.5 then 1), yet the admin colour
        // must change.
        board.update(players, 1, 1f, 1280, 720, false);
        assertNotEquals(before, admin.getColor(), "admin colours keep moving");
        assertNotEquals(ColorRGBA.White, admin.getColor());
        // On a 1280 wide screen the rows sit past x 1000.
        assertTrue(local.getLocalTranslation().x > 1000, "kept in the right-hand corner");
        // After a resize to 640x480 the same row must move to between 380 and 640.
        board.update(players, 1, .1f, 640, 480, false);
        assertTrue(local.getLocalTranslation().x > 380 && local.getLocalTranslation().x < 640, "follows a resize");
        board.update(players, 1, .1f, 640, 480, true);
        assertEquals(Spatial.CullHint.Always, list.getCullHint());
        // With Tumbriki gone and no menu open, the list shows again and loses that row.
        board.update(players.subList(0, 1), 1, .1f, 640, 480, false);
        assertNotEquals(Spatial.CullHint.Always, list.getCullHint());
        assertTrue(list.getChildren().stream().noneMatch(c -> c instanceof BitmapText t && t.getText().contains("Tumbriki")));
        // After cleanup the list node is no longer found under the gui node.
        board.cleanup();
        assertEquals(null, gui.getChild("ListaJugadores"));
    }

    /**
     * Picks the first BitmapText whose text ends with the name, so any prefix such as ">" is
     * ignored; throws if no row matches.
     */
    private static BitmapText row(Node list, String name) {
        return (BitmapText) list.getChildren().stream()
                .filter(c -> c instanceof BitmapText t && t.getText().endsWith(name)).findFirst().orElseThrow();
    }
}

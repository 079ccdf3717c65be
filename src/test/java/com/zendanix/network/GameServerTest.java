/*
 * Runs a real GameServer on a loopback port and talks to it through GameClient, PortalClient and
 * raw sockets that speak Protocol frames. The tests cover room code and capacity checks, tick rate
 * and movement, chat filtering, dropping a connection that sends a forbidden frame, member games
 * in the catalog, and the public listener. Each test calls start, which stores the server for the
 * @AfterEach close. await polls for asynchronous state instead of relying on fixed waits.
 */
package com.zendanix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.zendanix.building.BlockData;
import com.zendanix.platform.PortalClient;
import com.zendanix.platform.PortalProtocol;
import com.zendanix.world.StarterWorld;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameServerTest {
    static final String CODE = "room-code-for-tests";
    @TempDir Path folder;
    GameServer server;

    GameServer start(int maxPlayers) throws IOException {
        // Port 0 lets the OS pick, and tests read it back through server.port(); each test gets
        // its own platform folder under the temp dir.
        server = new GameServer(InetAddress.getLoopbackAddress(), 0, CODE, maxPlayers, StarterWorld.blocks(), folder.resolve("platform"));
        return server;
    }

    @AfterEach
    void stop() { if (server != null) server.close(); }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 20 ms and fails after 10 seconds (10_000_000_000 ns).
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out: " + what);
        }
    }

    static Protocol.Player self(GameClient client) {
        // Finds this client's player in the latest snapshot by its welcome id, and throws when it
        // is absent.
        return client.latest().players().stream().filter(p -> p.id() == client.welcome().id()).findFirst().orElseThrow();
    }

    @Test
    void guestGetsThePlazaAndMovesWhileAWrongCodeIsRefused() throws Exception {
        start(8);
        IOException refused = assertThrows(IOException.class, () -> new GameClient("127.0.0.1", server.port(), "Guest", "not-the-code"));
        assertEquals("Codigo de sala incorrecto", refused.getMessage());
        try (GameClient guest = new GameClient("127.0.0.1", server.port(), "Guest", CODE)) {
            assertEquals(StarterWorld.blocks().size(), guest.welcome().blocks().size());
            await(() -> guest.latest() != null, "first snapshot");
            // Guest names get a numeric suffix starting at 1 with no leading zero.
            assertTrue(self(guest).name().matches("Guest_[1-9][0-9]*"));
            long firstTick = guest.latest().tick();
            Vector3f start = self(guest).position();
            Thread.sleep(1000);
            // Requiring at least 40 ticks in a second leaves slack below the nominal 60.
            assertTrue(guest.latest().tick() - firstTick >= 40, "about 60 ticks a second");
            // Pushes along +x; the wait below expects more than 3 units of travel.
            guest.input(1, 0, false);
            await(() -> self(guest).position().x > start.x + 3, "moved along +x");
        }
        try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
            DataOutputStream out = new DataOutputStream(raw.getOutputStream());
            // The first frame on this fresh socket is an input rather than HELLO or AUTH, so the
            // reply must be an ERROR frame.
            Protocol.send(out, Protocol.input(new Protocol.Input(0, 0, 0, false)));
            Protocol.Frame reply = Protocol.read(new DataInputStream(new BufferedInputStream(raw.getInputStream())));
            assertEquals(Protocol.ERROR, reply.type(), "a first frame that is neither HELLO nor AUTH");
        }
    }

    @Test
    void chatReachesTheRoomAndAFilteredMessageOnlyWarnsItsSender() throws Exception {
        // Capacity is 2, so the third connection below is refused.
        start(2);
        try (GameClient first = new GameClient("127.0.0.1", server.port(), "Guest", CODE);
             GameClient second = new GameClient("127.0.0.1", server.port(), "Guest", CODE)) {
            IOException full = assertThrows(IOException.class, () -> new GameClient("127.0.0.1", server.port(), "Guest", CODE));
            assertEquals("La sala esta llena", full.getMessage());
            String firstName = self(awaitState(first)).name();
            assertTrue(first.sendChat("hola a todos"));
            await(() -> second.drainSpeech().stream().anyMatch(c -> c.name().equals(firstName) && c.text().equals("hola a todos")),
                    "speech on the second client");
            Thread.sleep(1100);
            assertTrue(first.sendChat("eres un idiota"));
            await(() -> first.takeNotice().equals("CHAT_FILTERED"), "filter notice");
            // Gives a wrongly relayed message time to arrive before checking that the second
            // client still holds one message and got no notice.
            Thread.sleep(300);
            assertEquals(1, second.messages().size());
            assertEquals("", second.takeNotice());
        }
    }

    static GameClient awaitState(GameClient client) throws InterruptedException {
        // Waits until the snapshot contains this client's own player, which self needs.
        await(() -> client.latest() != null && client.latest().players().stream().anyMatch(p -> p.id() == client.welcome().id()), "own snapshot");
        return client;
    }

    @Test
    void aForbiddenMessageEndsOnlyThatConnection() throws Exception {
        start(8);
        try (GameClient watcher = new GameClient("127.0.0.1", server.port(), "Guest", CODE);
             Socket raw = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
            DataOutputStream out = new DataOutputStream(raw.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(raw.getInputStream()));
            // A normal HELLO on a raw socket joins the room as a second player.
            Protocol.send(out, Protocol.hello("Guest", CODE));
            assertEquals(Protocol.WELCOME, Protocol.read(in).type());
            await(() -> watcher.latest() != null && watcher.latest().players().size() == 2, "two players");
            // Sends WELCOME, a type the server itself sends, from the client side.
            Protocol.send(out, Protocol.packet(Protocol.WELCOME, data -> data.writeInt(1)));
            await(() -> watcher.latest().players().size() == 1, "the intruder left the room");
            // Reading until the stream fails shows the server closed only this socket, while the
            // watcher stays connected.
            assertThrows(IOException.class, () -> { while (true) Protocol.read(in); });
            assertTrue(watcher.connected());
        }
    }

    @Test
    void memberCreatesPublishesAndJoinsOwnGameCountedInTheCatalog() throws Exception {
        start(8);
        // A one-piece world; the join below must deliver exactly this list.
        List<BlockData> world = List.of(new BlockData(1, new Vector3f(0, .5f, -6), new Vector3f(2, 1, 2), new Quaternion(), 2, true));
        try (PortalClient member = new PortalClient("127.0.0.1", server.port(), CODE, "REGISTER", "Builder", "long enough password")) {
            assertEquals("MEMBER", member.initialProfile().role());
            // create returns the new game's id, which is then used to publish it, join it and find
            // its catalog card.
            String id = member.create("Mi torre", "Una sola pieza", world);
            member.publish(id, true);
            try (GameClient player = member.join(id)) {
                assertEquals(world, player.welcome().blocks());
                // Joining through the portal uses the account name instead of a Guest_N name.
                assertEquals("Builder", self(awaitState(player)).name());
                PortalProtocol.GameCard card = member.catalog(false, 0).games().stream()
                        .filter(g -> g.id().equals(id)).findFirst().orElseThrow();
                assertEquals(1, card.players());
                assertTrue(card.published());
            }
            // A ticket the server never issued is refused.
            assertThrows(IOException.class, () -> new GameClient("127.0.0.1", server.port(), "Guest", CODE, "made-up-ticket"));
            IOException guest = assertThrows(IOException.class, () -> {
                try (PortalClient visitor = new PortalClient("127.0.0.1", server.port(), CODE, "GUEST", "", "")) {
                    visitor.create("Otro juego", "", world);
                }
            });
            // A guest portal session cannot create games, and the error names the Guest role.
            assertTrue(guest.getMessage().contains("Guest"));
        }
        // A wrong room code fails the portal login as well.
        assertThrows(IOException.class, () -> new PortalClient("127.0.0.1", server.port(), "wrong", "LOGIN", "Builder", "long enough password"));
    }

    @Test
    void publicListenerTakesOnlyThePublicCode() throws Exception {
        start(8);
        // Port 0 again; the returned port belongs to the public listener.
        int publicPort = server.enablePublicProxy(0);
        try (GameClient guest = new GameClient("127.0.0.1", publicPort, "Guest", Connections.PUBLIC_CODE);
             PortalClient portal = new PortalClient("127.0.0.1", publicPort, Connections.PUBLIC_CODE, "GUEST", "", "")) {
            assertFalse(guest.welcome().blocks().isEmpty());
            assertEquals("GUEST", portal.initialProfile().role());
        }
        // Each listener accepts only its own code: the room code fails on the public port, and the
        // public code fails on the main port.
        assertThrows(IOException.class, () -> new GameClient("127.0.0.1", publicPort, "Guest", CODE));
        assertThrows(IOException.class, () -> new GameClient("127.0.0.1", server.port(), "Guest", Connections.PUBLIC_CODE));
    }
}

/*
 * Runs portal jobs against a server whose platform folder already holds the owner account. The
 * tests cover remembered sessions, buying and wearing accessories, selling uploaded clothing, a
 * sign-in that times out against a silent peer, password changes, user search and owner tools.
 * Brick balances are traced from the 50 that a new account holds, as the owner lookup shows.
 */
package com.zendanix.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendanix.clothing.ClothingKind;
import com.zendanix.network.GameServer;
import com.zendanix.network.Protocol;
import com.zendanix.player.AccessorySlot;
import com.zendanix.player.AvatarStyle;
import com.zendanix.player.BodyPart;
import com.zendanix.world.StarterWorld;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The portal's jobs through PortalClient against a GameServer on loopback, as PortalMain uses them. */
class PortalJobsTest {
    static final String CODE = "portal-test-code";
    static final String OWNER_PASSWORD = "owner password 123";
    @TempDir Path folder;
    GameServer server;

    @BeforeEach
    void start() throws Exception {
        Path credentials = folder.resolve("owner.properties");
        Files.writeString(credentials, "username=Tumbriki\npassword=" + OWNER_PASSWORD + "\n");
        // The owner must exist in the platform folder before the server opens it, so bootstrap
        // runs first.
        BootstrapAdmin.main(new String[] {folder.resolve("platform").toString(), credentials.toString()});
        server = new GameServer(InetAddress.getLoopbackAddress(), 0, CODE, 8, StarterWorld.blocks(), folder.resolve("platform"));
    }

    @AfterEach
    void stop() { server.close(); }

    PortalClient connect(String mode, String name, String password) throws IOException {
        return new PortalClient("127.0.0.1", server.port(), CODE, mode, name, password);
    }

    @Test
    void rememberedSessionResumesOnlyForTheSameServer() throws Exception {
        RememberedLogin saved = new RememberedLogin(folder.resolve(".tools/remembered-session.dat"));
        try (PortalClient first = connect("REGISTER", "Rememberer", "long enough password")) {
            // The token from remember() is stored together with the host, port and code it belongs
            // to.
            saved.save("127.0.0.1", server.port(), CODE, first.initialProfile().name(), first.remember());
        }
        assertTrue(saved.exists());
        // Owner read and write only; this check needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.resolve(".tools/remembered-session.dat"))));
        assertTrue(saved.load("127.0.0.1", server.port() + 1, CODE).isEmpty());
        assertTrue(saved.load("localhost", server.port(), CODE).isEmpty());
        assertTrue(saved.load("127.0.0.1", server.port(), "another code").isEmpty());
        String token = saved.load("127.0.0.1", server.port(), CODE).orElseThrow().token();
        // RESUME carries the token in the password argument, with an empty name.
        try (PortalClient resumed = connect("RESUME", "", token)) {
            assertEquals("Rememberer", resumed.initialProfile().name());
            // Logging out revokes the token, so the next resume fails.
            resumed.logout();
        }
        IOException revoked = assertThrows(IOException.class, () -> connect("RESUME", "", token));
        assertTrue(revoked.getMessage().contains("Sesion guardada"), revoked.getMessage());
        saved.clear();
        assertFalse(saved.exists());
        Files.writeString(folder.resolve(".tools/remembered-session.dat"), "host=127.0.0.1\nport=1\n");
        // A file missing its other fields makes load throw rather than return empty.
        assertThrows(IOException.class, () -> saved.load("127.0.0.1", 1, CODE));
    }

    @Test
    void appearanceTakesABoughtAccessoryAndRefusesAnUnownedOne() throws Exception {
        try (PortalClient member = connect("REGISTER", "Dresser", "long enough password")) {
            // Face accessory 1 is not owned yet.
            IOException unowned = assertThrows(IOException.class, () -> member.appearance(AvatarStyle.DEFAULT.withFace(1)));
            assertEquals("Primero compra ese articulo en Marketplace.", unowned.getMessage());
            PortalProtocol.Profile bought = member.buy("gafas");
            // 50 minus the price leaves 15, so this item costs 35.
            assertEquals(15, bought.bricks());
            assertEquals(1, AccessorySlot.FACE.value(bought.style()), "a purchase is worn at once");
            // Painting the head with colour 3 sets skin to 3.
            assertEquals(3, member.appearance(BodyPart.HEAD.paint(bought.style(), 3)).style().skin());
            assertThrows(IOException.class, () -> member.buy("halo"), "not enough Bricks");
        }
    }

    @Test
    void uploadedClothingIsSoldToASecondAccountAtTheListedPrice() throws Exception {
        String id;
        try (PortalClient creator = connect("REGISTER", "Tailor", "long enough password")) {
            // The upload returns a profile already wearing the new shirt, and the shirt's id is
            // taken from that style.
            id = creator.uploadShirt("Camiseta roja", print(), AvatarStyle.DEFAULT, ClothingKind.PRINT).style().shirt();
            assertTrue(creator.initialProfile().shirts().stream().anyMatch(s -> s.id().equals(id)));
            // Listed at a price of 10.
            creator.publishClothing(id, 10, true);
        }
        try (PortalClient buyer = connect("REGISTER", "Shopper", "long enough password")) {
            // The lower-case creator name finds the listing.
            PortalProtocol.ShirtInfo listed = buyer.clothingCatalog("tailor", "ALL", 0).items().get(0);
            assertEquals(id, listed.id());
            // The buyer states the price it expects; 5 differs from the listed 10, so the purchase
            // is refused.
            IOException stale = assertThrows(IOException.class, () -> buyer.buyClothing(id, 5));
            assertTrue(stale.getMessage().startsWith("El precio cambio"));
            PortalProtocol.Profile bought = buyer.buyClothing(id, listed.price());
            // The buyer has 50 − 10 = 40, and below the creator has 50 + 10 = 60.
            assertEquals(40, bought.bricks());
            assertEquals(id, bought.style().shirt());
            assertTrue(buyer.clothingBytes(id).length > 0);
        }
        try (PortalClient creator = connect("LOGIN", "Tailor", "long enough password")) {
            assertEquals(60, creator.initialProfile().bricks());
        }
    }

    @Test
    void aClothingReplyLaterThanTheReadTimeoutFailsTheSignIn() throws Exception {
        String worn = UUID.randomUUID().toString();
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A fake server answers the sign-in with a profile wearing a shirt, then reads the
            // next request, the clothing download, and never replies to it.
            Thread peer = new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    Protocol.read(in);
                    Protocol.send(out, Protocol.packet(PortalProtocol.REPLY, data -> {
                        data.writeBoolean(true);
                        PortalProtocol.profile(data, new PortalProtocol.Profile("Waiter", "MEMBER", 50,
                                ClothingKind.PRINT.equip(AvatarStyle.DEFAULT, worn), Set.of(), List.of(new PortalProtocol.ShirtInfo(worn, "Roja"))));
                    }));
                    Protocol.read(in);
                    // Blocks here so the socket stays open but silent.
                    in.read();
                } catch (IOException ignored) {
                }
            });
            // The thread is a daemon so that, while blocked, it cannot keep the JVM alive.
            peer.setDaemon(true);
            peer.start();
            // The constructor itself fails because sign-in fetches the worn shirt and that read
            // times out.
            assertThrows(SocketTimeoutException.class, () -> new PortalClient("127.0.0.1", slow.getLocalPort(), CODE, "LOGIN", "Waiter", "long enough password"),
                    "the clothing download never answered, so its late reply cannot be read as the next request's");
        }
    }

    private static byte[] print() throws IOException {
        // A 256×256 image with a red 160-pixel square from (40, 40), encoded as PNG for the
        // upload.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(40, 40, 160, 160);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    void changingThePasswordEndsTheOtherSession() throws Exception {
        try (PortalClient here = connect("REGISTER", "Changer", "first long password");
             PortalClient there = connect("LOGIN", "Changer", "first long password")) {
            // Changing the password closes the other session but keeps this one.
            here.password("first long password", "second long password");
            IOException closed = assertThrows(IOException.class, there::profile);
            assertEquals("Sesion cerrada. Vuelve a entrar.", closed.getMessage());
            assertEquals("Changer", here.profile().name());
        }
        // The old password no longer logs in, and the new one does.
        assertThrows(IOException.class, () -> connect("LOGIN", "Changer", "first long password"));
        connect("LOGIN", "Changer", "second long password").close();
    }

    @Test
    void usersAreFoundByNameWithTheirPublicProfile() throws Exception {
        try (PortalClient author = connect("REGISTER", "Searchable", "long enough password")) {
            author.publish(author.create("Torre alta", "", StarterWorld.blocks()), true);
        }
        try (PortalClient visitor = connect("GUEST", "", "")) {
            // A lower-case part of the name finds the one matching user; the owner account does
            // not match.
            PortalProtocol.Users found = visitor.searchUsers("search", 0);
            assertEquals(1, found.total());
            assertEquals("Searchable", found.users().get(0).name());
            PortalProtocol.UserProfile profile = visitor.publicProfile("Searchable", 0);
            // The public profile lists the game published above.
            assertEquals("Torre alta", profile.games().games().get(0).title());
            assertThrows(IOException.class, () -> visitor.publicProfile("Nobody", 0));
        }
    }

    @Test
    void ownerManagesUsersAndAGiftTokenAppliesOnce() throws Exception {
        try (PortalClient member = connect("REGISTER", "Gifted", "long enough password")) {
            IOException notOwner = assertThrows(IOException.class, () -> member.ownerAction("LOOKUP", "Gifted", "", ""));
            // A member is refused, and the message names the owner.
            assertTrue(notOwner.getMessage().contains("Tumbriki"));
        }
        try (PortalClient owner = connect("LOGIN", "Tumbriki", OWNER_PASSWORD)) {
            assertEquals("ADMIN", owner.initialProfile().role());
            // Lookup ignores case, and a new account holds 50.
            assertEquals(50, owner.ownerAction("LOOKUP", "gifted", "", "").bricks());
            assertTrue(owner.ownerAction("ADMIN", "Gifted", "true", "").admin());
            String token = UUID.randomUUID().toString();
            // The first grant with a token adds 100; repeating it with the same token and amount
            // leaves the balance at 150.
            assertEquals(150, owner.ownerAction("BRICKS", "Gifted", "100", token).bricks());
            assertEquals(150, owner.ownerAction("BRICKS", "Gifted", "100", token).bricks(), "a reused token is not applied again");
            // The same token with a different amount is refused.
            assertThrows(IOException.class, () -> owner.ownerAction("BRICKS", "Gifted", "200", token));
            // balance sets the caller's own balance to the given value.
            assertEquals(777, owner.balance(777).bricks());
        }
        try (PortalClient gifted = connect("LOGIN", "Gifted", "long enough password")) {
            // The admin flag granted above shows as the ADMIN role at the next login.
            assertEquals("ADMIN", gifted.initialProfile().role());
            assertEquals(150, gifted.initialProfile().bricks());
            // Even as an admin, this account cannot set its balance to a million.
            assertThrows(IOException.class, () -> gifted.balance(1_000_000));
        }
    }
}

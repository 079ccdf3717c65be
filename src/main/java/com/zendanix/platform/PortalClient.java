/*
 * Keeps one authenticated connection to the platform service and turns each account action into a
 * request and reply over it. The constructor opens the socket, sends the AUTH frame and decodes
 * the first profile. After that, every request goes through request, which writes a REQUEST frame
 * holding an operation byte and then reads exactly one REPLY frame through response. Each public
 * method that talks to the service is synchronized, or calls one that is, so one exchange finishes
 * on the shared streams before the next starts. Several calls also replace the cached profile and
 * fetch missing clothing textures through loadShirt.
 */
package com.zendanix.platform;

import com.zendanix.building.BlockData;
import com.zendanix.clothing.ClothingKind;
import com.zendanix.clothing.ClothingTextures;
import com.zendanix.network.Connections;
import com.zendanix.network.GameClient;
import com.zendanix.network.Protocol;
import com.zendanix.player.AvatarStyle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.net.ssl.SSLSocket;

/** Platform service client using Java DataStreams over one framed TCP connection. */
public final class PortalClient implements AutoCloseable {
    /**
     * Stays null if Connections.open fails inside the constructor, which close() checks for.
     */
    private Socket socket;
    private final String host;
    private final String code;
    /**
     * host, port, code and tls are kept so join can open the game connection to the same address
     * with the same settings.
     */
    private final int port;
    private final boolean tls;
    /**
     * Both streams are shared by every request, so only one exchange at a time may use them.
     */
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Last profile decoded from the service, starting with the one from AUTH and replaced by each
     * later call that gets a profile back.
     */
    private PortalProtocol.Profile profile;

    public PortalClient(String host, int port, String code, String mode, String name, String password) throws IOException {
        // TLS is used unless Connections.local reports the host as local.
        this(host, port, code, mode, name, password, !Connections.local(host));
    }

    public PortalClient(String host, int port, String code, String mode, String name, String password, boolean tls) throws IOException {
        this.host = host;
        this.port = port;
        this.code = code;
        this.tls = tls;
        try {
            // Arguments are checked before any connection is made: a blank host, a port outside 1
            // to 65535, or a null code or one over 128 chars fails with IOException and no socket
            // is opened.
            if (host == null || host.isBlank() || port < 1 || port > 65535 || code == null || code.length() > 128) {
                throw new IOException("Conexion no valida");
            }
            socket = Connections.open(host, port, tls);
            socket.setTcpNoDelay(true);
            // Every later read waits at most 15 seconds, and a slower reply surfaces as
            // SocketTimeoutException.
            socket.setSoTimeout(15_000);
            // Any mode other than GUEST needs either a loopback peer or an SSLSocket, so account
            // credentials never go unencrypted to a remote host. A null mode throws
            // NullPointerException here, and the catch below then closes the socket and rethrows.
            if (!mode.equals("GUEST") && !socket.getInetAddress().isLoopbackAddress() && !(socket instanceof SSLSocket)) {
                throw new IOException("Las cuentas requieren una conexion cifrada");
            }
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The AUTH body is the int 13 followed by code, mode, name and password as UTF
            // strings. The reply is decoded by the same profile reader used for later requests.
            Protocol.send(out, Protocol.packet(PortalProtocol.AUTH, data -> {
                data.writeInt(13);
                data.writeUTF(code);
                data.writeUTF(mode);
                data.writeUTF(name);
                data.writeUTF(password);
            }));
            DataInputStream response = response();
            profile = PortalProtocol.profile(response);
            Protocol.end(response);
            // Textures for worn clothing are fetched now. A failed download is skipped inside
            // loadShirt, but a timeout or a runtime exception still aborts construction.
            loadShirt(profile.style());
        } catch (IOException | RuntimeException e) {
            // Any failure, runtime ones included, closes the socket before rethrowing, so a
            // half-built client leaves no open connection behind.
            close();
            throw e;
        }
    }

    /** Returns a response stream after one outcome byte has already been read. */
    private DataInputStream response() throws IOException {
        Protocol.Frame frame = Protocol.read(in);
        // Only REPLY frames are accepted here, and any other frame type ends the call with
        // IOException.
        if (frame.type() != PortalProtocol.REPLY) {
            throw new IOException("Version de plataforma incompatible");
        }
        // The first body byte is the outcome. False means the rest of the frame is one UTF error
        // message, which becomes the IOException text after the frame is ended. True leaves the
        // stream at the reply fields for the caller to decode and end.
        if (!frame.data().readBoolean()) {
            String error = frame.data().readUTF();
            Protocol.end(frame.data());
            throw new IOException(error);
        }
        return frame.data();
    }

    /**
     * Sends one REQUEST frame whose body is the operation byte followed by whatever the writer
     * adds, then returns the successful reply body. writeByte keeps only the low 8 bits, so
     * operation ids must stay within 0 to 255 to arrive as sent.
     */
    private DataInputStream request(int operation, Protocol.Writer writer) throws IOException {
        Protocol.send(out, Protocol.packet(PortalProtocol.REQUEST, data -> {
            data.writeByte(operation);
            writer.write(data);
        }));
        // The reply is read on the same stream. Callers hold the lock, so replies cannot be
        // crossed. A reply that came after the read timeout would be read as the next request's
        // answer, so the connection is closed instead.
        try {
            return response();
        } catch (SocketTimeoutException late) {
            close();
            throw late;
        }
    }

    /** @return the signed-in account profile */
    public synchronized PortalProtocol.Profile profile() throws IOException {
        // Sends PROFILE with an empty body and replaces the cached profile with the answer.
        DataInputStream response = request(PortalProtocol.PROFILE, data -> {
        });
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        // Textures are fetched only after the reply is fully read, because loadShirt issues
        // further requests on the same stream.
        loadShirt(profile.style());
        return profile;
    }

    /**
     * Returns the cached profile without a request. It holds the AUTH profile until a later call
     * such as appearance, buy or balance replaces it.
     */
    public PortalProtocol.Profile initialProfile() {
        return profile;
    }

    /** @return public games, or the signed-in owner's games */
    public synchronized PortalProtocol.Catalog catalog(boolean own, int page) throws IOException {
        // The body is the own flag and the page number, and PortalProtocol.catalog rejects any
        // reply page above 100.
        DataInputStream response = request(PortalProtocol.LIST, data -> {
            data.writeBoolean(own);
            data.writeInt(page);
        });
        PortalProtocol.Catalog list = PortalProtocol.catalog(response);
        Protocol.end(response);
        return list;
    }

    public synchronized PortalProtocol.Profile appearance(AvatarStyle style) throws IOException {
        // Sends the whole style and caches the returned profile. Unlike profile(), this call does
        // not fetch clothing textures.
        DataInputStream response = request(PortalProtocol.STYLE, data -> PortalProtocol.style(data, style));
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        return profile;
    }

    /** Changes a game like. */
    public synchronized void like(String id, boolean liked) throws IOException {
        // like and publish each send an id and a flag and expect a reply with no fields. A refused
        // change comes back as IOException carrying the service's message.
        DataInputStream response = request(PortalProtocol.LIKE, data -> {
            data.writeUTF(id);
            data.writeBoolean(liked);
        });
        Protocol.end(response);
    }

    /** Changes whether an owned game is published. */
    public synchronized void publish(String id, boolean published) throws IOException {
        DataInputStream response = request(PortalProtocol.PUBLISH, data -> {
            data.writeUTF(id);
            data.writeBoolean(published);
        });
        Protocol.end(response);
    }

    public synchronized String create(String title, String description, List<BlockData> blocks) throws IOException {
        // The blocks are serialized by Protocol.writeWorld after the title and description, and
        // the reply is the id string the service assigns.
        DataInputStream response = request(PortalProtocol.CREATE, data -> {
            data.writeUTF(title);
            data.writeUTF(description);
            Protocol.writeWorld(data, blocks);
        });
        String id = response.readUTF();
        Protocol.end(response);
        return id;
    }

    /** Requests a platform-issued server entry ticket for a game. */
    public synchronized String ticket(String id) throws IOException {
        // The reply carries the ticket as a single UTF string.
        DataInputStream response = request(PortalProtocol.JOIN, data -> data.writeUTF(id));
        String token = response.readUTF();
        Protocol.end(response);
        return token;
    }

    /** Opens the multiplayer connection that consumes this platform ticket. */
    public GameClient join(String id) throws IOException {
        // The ticket is obtained first, under this client's lock. The game connection then gets
        // the same host, port, code and tls setting with the fixed name Guest, plus
        // this::clothingBytes, which downloads over this portal connection whenever it is called.
        return new GameClient(host, port, "Guest", code, ticket(id), this::clothingBytes, tls);
    }

    /**
     * Downloads each clothing id of the style whose texture is not yet registered.
     * SocketTimeoutException is rethrown because request has already closed the connection. Its
     * catch must come before the IOException one because it is a subclass. Other IOExceptions,
     * such as an error reply or an invalid PNG, are ignored so the remaining items still load.
     */
    private void loadShirt(AvatarStyle style) throws IOException {
        for (String id : style.clothes()) {
            if (!ClothingTextures.loaded(id)) {
                try {
                    clothingBytes(id);
                } catch (SocketTimeoutException late) {
                    throw late;
                } catch (IOException ignored) {
                    // A missing shirt should not prevent loading the profile.
                }
            }
        }
    }

    /** Downloads a clothing image by id and registers its texture. */
    public synchronized byte[] clothingBytes(String id) throws IOException {
        // Also runs from loadShirt inside other synchronized methods. The lock is reentrant, so
        // the nested request proceeds on the same thread.
        DataInputStream response = request(PortalProtocol.GET_SHIRT, data -> data.writeUTF(id));
        byte[] png = PortalProtocol.png(response);
        Protocol.end(response);
        // The texture is registered only after PortalProtocol.png has accepted 24 to
        // ClothingImage.MAX_BYTES bytes and the reply has been ended.
        ClothingTextures.register(id, png);
        return png;
    }

    public synchronized PortalProtocol.Profile uploadShirt(String name, byte[] png, AvatarStyle base) throws IOException {
        // Shorthand that uploads the image as a PRINT.
        return uploadShirt(name, png, base, ClothingKind.PRINT);
    }

    public synchronized PortalProtocol.Profile uploadShirt(String name, byte[] png, AvatarStyle base, ClothingKind kind) throws IOException {
        // The body order is name, kind name, base style, then the PNG. PortalProtocol.png refuses
        // an image over ClothingImage.MAX_BYTES.
        DataInputStream response = request(PortalProtocol.UPLOAD_SHIRT, data -> {
            data.writeUTF(name);
            data.writeUTF(kind.name());
            PortalProtocol.style(data, base);
            PortalProtocol.png(data, png);
        });
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        // Picks the style slot that now holds the uploaded item: PRINT maps to shirt, SHIRT to top
        // and PANTS to pants. The uploaded bytes are registered under that id, so no download is
        // needed. As a switch expression without a default, it must name every ClothingKind
        // constant, so adding a constant forces a new case here.
        String id = switch (kind) {
            case PRINT -> profile.style().shirt();
            case SHIRT -> profile.style().top();
            case PANTS -> profile.style().pants();
        };
        ClothingTextures.register(id, png);
        return profile;
    }

    public synchronized PortalProtocol.ClothesPage clothingCatalog(String query, String kind, int page) throws IOException {
        // kind is sent as a plain string, not a ClothingKind. The reply page is checked by
        // PortalProtocol.clothesPage.
        DataInputStream response = request(PortalProtocol.LIST_CLOTHES, data -> {
            data.writeUTF(query);
            data.writeUTF(kind);
            data.writeInt(page);
        });
        PortalProtocol.ClothesPage result = PortalProtocol.clothesPage(response);
        Protocol.end(response);
        return result;
    }

    public synchronized PortalProtocol.Profile publishClothing(String id, long price, boolean listed) throws IOException {
        // price goes out as a long, and the updated profile returned by the service replaces the
        // cached one.
        DataInputStream response = request(PortalProtocol.PUBLISH_CLOTHES, data -> {
            data.writeUTF(id);
            data.writeLong(price);
            data.writeBoolean(listed);
        });
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        return profile;
    }

    public synchronized PortalProtocol.Profile buyClothing(String id, long expectedPrice) throws IOException {
        DataInputStream response = request(PortalProtocol.BUY_CLOTHES, data -> {
            data.writeUTF(id);
            data.writeLong(expectedPrice);
        });
        // After buying, textures for the returned style are fetched, as in profile().
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        loadShirt(profile.style());
        return profile;
    }

    public synchronized PortalProtocol.Profile buy(String id) throws IOException {
        // Caches the returned profile and fetches no textures.
        DataInputStream response = request(PortalProtocol.BUY, data -> data.writeUTF(id));
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        return profile;
    }

    public synchronized PortalProtocol.Profile balance(long amount) throws IOException {
        // amount is sent as a long, and the profile the service returns is cached.
        DataInputStream response = request(PortalProtocol.BALANCE, data -> data.writeLong(amount));
        profile = PortalProtocol.profile(response);
        Protocol.end(response);
        return profile;
    }

    /** Sends an owner management action for an account. */
    public synchronized PortalProtocol.ManagedUser ownerAction(String action, String name, String value, String token)
            throws IOException {
        // Four UTF strings in the order action, name, value, token. None of them may be null,
        // because writeUTF cannot write null.
        DataInputStream response = request(PortalProtocol.OWNER_ACTION, data -> {
            data.writeUTF(action);
            data.writeUTF(name);
            data.writeUTF(value);
            data.writeUTF(token);
        });
        PortalProtocol.ManagedUser result = PortalProtocol.managedUser(response);
        Protocol.end(response);
        return result;
    }

    /** Changes a registered account password through the platform service. */
    public synchronized void password(String old, String next) throws IOException {
        DataInputStream response = request(PortalProtocol.PASSWORD, data -> {
            data.writeUTF(old);
            data.writeUTF(next);
        });
        Protocol.end(response);
    }

    /** Searches public and personal games on the platform. */
    public synchronized PortalProtocol.Catalog searchGames(String query, boolean own, int page) throws IOException {
        // Uses the same catalog reply format as catalog(), with the query sent before the own flag
        // and page.
        DataInputStream response = request(PortalProtocol.SEARCH_GAMES, data -> {
            data.writeUTF(query);
            data.writeBoolean(own);
            data.writeInt(page);
        });
        PortalProtocol.Catalog result = PortalProtocol.catalog(response);
        Protocol.end(response);
        return result;
    }

    public synchronized PortalProtocol.Users searchUsers(String query, int page) throws IOException {
        // The reply is checked by PortalProtocol.users, which allows at most 20 users per page and
        // no repeated name regardless of case.
        DataInputStream response = request(PortalProtocol.SEARCH_USERS, data -> {
            data.writeUTF(query);
            data.writeInt(page);
        });
        PortalProtocol.Users result = PortalProtocol.users(response);
        Protocol.end(response);
        return result;
    }

    public synchronized PortalProtocol.UserProfile publicProfile(String name, int page) throws IOException {
        // The user and their games arrive in one reply, and the user's clothing textures are
        // fetched after it has been fully read.
        DataInputStream response = request(PortalProtocol.PUBLIC_USER, data -> {
            data.writeUTF(name);
            data.writeInt(page);
        });
        PortalProtocol.UserProfile result = PortalProtocol.userProfile(response);
        Protocol.end(response);
        loadShirt(result.user().style());
        return result;
    }

    /** Asks the platform for a remember-me token for this session. */
    public synchronized String remember() throws IOException {
        // The request body is empty and the reply is one UTF token, which is passed to
        // PlatformStore.sessionDigest before it is returned.
        DataInputStream response = request(PortalProtocol.REMEMBER, data -> {
        });
        String token = response.readUTF();
        Protocol.end(response);
        PlatformStore.sessionDigest(token);
        return token;
    }

    /** Asks the platform to forget remembered sessions. */
    public synchronized void forget() throws IOException {
        DataInputStream response = request(PortalProtocol.FORGET, data -> {
        });
        Protocol.end(response);
    }

    public synchronized void logout() throws IOException {
        DataInputStream response = request(PortalProtocol.LOGOUT, data -> {
        });
        Protocol.end(response);
    }

    /**
     * Closing the socket ends both streams, so any later request fails with an I/O error. Errors
     * while closing are ignored so that failure paths can call close without losing their own
     * exception.
     */
    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}

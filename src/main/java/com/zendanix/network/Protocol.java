/*
 * Defines the wire format shared by client and server. packet builds each message as a type byte
 * plus a payload written with DataOutputStream, and send puts a four-byte length prefix in front
 * of it. read splits a frame back into a Frame, whose type decides which readX method parses the
 * rest. Each writer has a matching reader that must consume fields in exactly the same order. The
 * readers bound every count, check ranges through the record constructors, turn
 * IllegalArgumentException into IOException and call end so trailing bytes are refused, while
 * HELLO carries MAGIC and VERSION so mismatched peers fail at the first message.
 */
package com.zendanix.network;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.zendanix.building.BlockData;
import com.zendanix.building.BlockWorld;
import com.zendanix.platform.PortalProtocol;
import com.zendanix.player.AvatarStyle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Protocolo propio versionado con DataInput/DataOutputStream.
 */
public final class Protocol {
    /**
     * readHello compares this against the value the peer sends, and any difference ends the
     * handshake with an incompatibility error.
     */
    public static final int VERSION = 13;
    public static final int PORT = 28740;
    public static final int MAX_PLAYERS = 16;
    /**
     * Upper bound in bytes on a frame body, counting its type byte. packet refuses to build
     * anything larger, and read refuses to allocate a buffer for a larger length prefix.
     */
    public static final int MAX_FRAME = 1_250_000;

    /**
     * Type codes written as the first byte of every packet; read returns them as an unsigned value
     * in Frame.type.
     */
    public static final int HELLO = 1;
    public static final int WELCOME = 2;
    public static final int INPUT = 3;
    public static final int STATE = 4;
    public static final int ERROR = 5;
    public static final int CHAT_SEND = 6;
    public static final int CHAT_LOG = 7;
    public static final int CHAT_NOTICE = 8;

    /**
     * Written before VERSION in every HELLO so readHello can tell a stream of this protocol from
     * unrelated data.
     */
    private static final int MAGIC = 0x544D4252;
    private Protocol() {}

    public record Hello(String name, String code, String ticket) {}

    /** Convierte un nombre de invitado Guest_N en el texto visible "Guest N". */
    public static String displayName(String name) {
        // The pattern needs a nonzero first digit, so "Guest_12" becomes "Guest 12" while
        // "Guest_0" or "Guest_007" is returned unchanged; substring(6) drops the six characters of
        // "Guest_".
        return name != null && name.matches("Guest_[1-9][0-9]{0,9}")
                ? "Guest " + name.substring(6) : name;
    }

    public static boolean validName(String value) {
        // Allows 3 to 16 ASCII letters, digits or underscores, which also covers the Guest_N form.
        return value != null && value.matches("[A-Za-z0-9_]{3,16}");
    }
    /** Un mensaje de chat ya decodificado, ordenado por identificador global. */
    public record Chat(long id, String name, String text) {
        /**
         * Checking here lets readChatLog catch one IllegalArgumentException per message instead of
         * testing each field itself.
         */
        public Chat {if (id < 1 || !validName(name) || !validChat(text)) throw new IllegalArgumentException("Mensaje no valido");}
    }

    /** Solo se acepta texto visible de hasta 160 caracteres, sin caracteres de control ni de formato. */
    public static boolean validChat(String text) {
        // Length counts UTF-16 units, so a character outside the Basic Multilingual Plane uses two
        // of the 160. Format characters such as zero-width joiners are refused along with control
        // characters.
        return text != null && !text.isBlank() && text.length() <= 160
                && text.codePoints().noneMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT);
    }

    /** Aviso neutral de mensaje filtrado. */
    public static byte[] chatNotice() throws IOException {
        return packet(CHAT_NOTICE, out -> out.writeUTF("CHAT_FILTERED"));
    }

    public static String readNotice(DataInputStream in) throws IOException {
        String notice = in.readUTF();
        end(in);
        // Only this exact notice string is accepted, and it is read after end has confirmed the
        // payload holds nothing else.
        if (!notice.equals("CHAT_FILTERED")) throw new IOException("Aviso no valido");
        return notice;
    }

    public static byte[] chatSend(String text) throws IOException {
        if (!validChat(text)) throw new IOException("Mensaje no valido");
        return packet(CHAT_SEND, out -> out.writeUTF(text));
    }

    public static String readChatSend(DataInputStream in) throws IOException {
        String text = in.readUTF();
        end(in);
        if (!validChat(text)) throw new IOException("Mensaje no valido");
        // Validation runs on the untrimmed text, so surrounding spaces count toward the 160 limit,
        // and only the trimmed form reaches the caller.
        return text.trim();
    }

    public static byte[] chatLog(List<Chat> messages) throws IOException {
        return packet(CHAT_LOG, out -> {
            out.writeInt(messages.size());
            // Each entry is a long id, then name, then text, the order readChatLog reads them in.
            for (Chat message : messages) {out.writeLong(message.id); out.writeUTF(message.name); out.writeUTF(message.text);}
        });
    }

    public static List<Chat> readChatLog(DataInputStream in) throws IOException {
        // At most 20 entries are accepted; a larger count fails before any message is read.
        int count = count(in, 20);
        List<Chat> messages = new ArrayList<>(); long last = 0;
        for (int i = 0; i < count; i++) {
            Chat message;
            try {message = new Chat(in.readLong(), in.readUTF(), in.readUTF());}
            catch (IllegalArgumentException exception) {throw new IOException("Chat no valido");}
            // Ids must rise strictly: 3, 5, 9 passes, while 3, 3 or 5, 4 fails. last starts at 0,
            // which any valid id of at least 1 exceeds.
            if (message.id <= last) throw new IOException("Chat fuera de orden");
            last = message.id; messages.add(message);
        }
        end(in);
        return List.copyOf(messages);
    }
    public record Input(long sequence, float x, float z, boolean jump) {
        public Input {
            // The 1.001 bound lets values meant to be at most 1 pass despite float rounding, while
            // anything clearly larger is refused.
            if (sequence < 0 || !Float.isFinite(x) || !Float.isFinite(z)
                    || Math.abs(x) > 1.001f || Math.abs(z) > 1.001f)
                throw new IllegalArgumentException("Entrada no valida");
        }
    }
    public record Player(int id, String name, Vector3f position, float yaw,
                         AvatarStyle style, boolean admin) {
        public Player(int id, String name, Vector3f position, float yaw, AvatarStyle style) {
            this(id, name, position, yaw, style, false);
        }
        public Player(int id, String name, Vector3f position, float yaw) {
            this(id, name, position, yaw, AvatarStyle.DEFAULT);
        }
        public Player {
            // Position must lie within -100 to 100 on every axis and yaw must be finite; for
            // example y = 100.5 is refused.
            if (id < 1 || style == null || !validName(name) || !finite(position)
                    || !Float.isFinite(yaw) || Math.abs(position.x) > 100 || Math.abs(position.z) > 100
                    || position.y < -100 || position.y > 100)
                throw new IllegalArgumentException("Jugador no valido");
            // Copying on entry and in the accessor keeps the record's vector from being changed
            // through a reference a caller still holds.
            position = position.clone();
        }
        @Override public Vector3f position() {return position.clone();}
    }
    public record Pose(long id, Vector3f position, Quaternion rotation) {
        public Pose {
            // Ids run from 1 to 1,000,000. The rotation must already have a norm between 0.9 and
            // 1.1 before it is normalized below, so a zero or badly scaled quaternion is refused
            // rather than rescaled.
            if (id < 1 || id > 1_000_000 || !finite(position) || rotation == null
                    || !Float.isFinite(rotation.norm()) || rotation.norm() < 0.9f || rotation.norm() > 1.1f
                    || Math.abs(position.x) > 100 || Math.abs(position.z) > 100
                    || position.y < -100 || position.y > 100)
                throw new IllegalArgumentException("Pose no valida");
            position = position.clone();
            // normalizeLocal works on the clone, leaving the caller's quaternion untouched.
            rotation = rotation.clone().normalizeLocal();
        }
        @Override public Vector3f position() {return position.clone();}
        @Override public Quaternion rotation() {return rotation.clone();}
    }
    public record Welcome(int id, List<BlockData> blocks) {
        public Welcome {
            if (id < 1) throw new IllegalArgumentException();
            // List.copyOf returns an unmodifiable list and also rejects null elements.
            blocks = List.copyOf(blocks);
        }
    }
    public record State(long tick, List<Player> players, List<Pose> blocks) {
        public State {
            players = List.copyOf(players); blocks = List.copyOf(blocks);
        }
    }
    /**
     * data is positioned just after the type byte, so the matching readX method starts at the
     * payload.
     */
    public record Frame(int type, DataInputStream data) {}
    /**
     * Lets packet take the payload as a lambda that writes after the type byte.
     */
    @FunctionalInterface public interface Writer {void write(DataOutputStream out) throws IOException;}

    private static boolean finite(Vector3f v) {
        return v != null && Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    public static byte[] packet(int type, Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before measuring flushes everything into bytes; writeByte keeps only
        // the low eight bits of type.
        try (DataOutputStream out = new DataOutputStream(bytes)) {out.writeByte(type); writer.write(out);}
        if (bytes.size() > MAX_FRAME) throw new IOException("Mensaje demasiado grande");
        return bytes.toByteArray();
    }

    public static void send(DataOutputStream out, byte[] packet) throws IOException {
        // The four-byte length counts the type byte plus payload, which is exactly what read
        // expects.
        out.writeInt(packet.length); out.write(packet); out.flush();
    }

    public static Frame read(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A length of at least 1 guarantees a type byte. Checking the bound before allocation
        // keeps a corrupt prefix from forcing a huge buffer.
        if (length < 1 || length > MAX_FRAME) throw new IOException("Longitud de mensaje no valida");
        // readFully blocks until the whole body arrives and throws EOFException if the stream ends
        // first.
        byte[] bytes = new byte[length]; in.readFully(bytes);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        return new Frame(data.readUnsignedByte(), data);
    }

    public static void end(DataInputStream in) throws IOException {
        // Relies on the in-memory buffer that read creates, where available reports the exact
        // number of unread bytes.
        if (in.available() != 0) throw new IOException("Datos inesperados");
    }

    public static byte[] hello(String name, String code) throws IOException {
        // An empty ticket is sent when none is given.
        return hello(name, code, "");
    }
    public static byte[] hello(String name, String code, String ticket) throws IOException {
        // readHello limits code and ticket to 128 characters each; here only the name and the code
        // are checked before sending.
        if (!validName(name) || code == null || code.length() > 128)
            throw new IOException("Nombre o codigo no valido");
        return packet(HELLO, out -> {
            out.writeInt(MAGIC); out.writeInt(VERSION); out.writeUTF(name); out.writeUTF(code);
            out.writeUTF(ticket);
        });
    }
    public static Hello readHello(DataInputStream in) throws IOException {
        // Because of short-circuit evaluation, VERSION is read only when MAGIC matches; both
        // failures give the same message.
        if (in.readInt() != MAGIC || in.readInt() != VERSION)
            throw new IOException("Version de Tumbriki incompatible");
        // Order must match hello: name, code and ticket, with nothing after them.
        String name = in.readUTF(); String code = in.readUTF(); String ticket = in.readUTF(); end(in);
        if (!validName(name) || code.length() > 128 || ticket.length() > 128)
            throw new IOException("Nombre o codigo no valido");
        return new Hello(name, code, ticket);
    }

    public static byte[] input(Input input) throws IOException {
        return packet(INPUT, out -> {
            out.writeLong(input.sequence); out.writeFloat(input.x); out.writeFloat(input.z);
            out.writeBoolean(input.jump);
        });
    }

    public static Input readInput(DataInputStream in) throws IOException {
        // end runs only after construction succeeds, so out-of-range values are reported as
        // invalid input even when trailing bytes also exist.
        try {Input result = new Input(in.readLong(), in.readFloat(), in.readFloat(), in.readBoolean()); end(in); return result;}
        catch (IllegalArgumentException exception) {throw new IOException("Entrada no valida");}
    }

    public static void writeWorld(DataOutputStream out, List<BlockData> blocks) throws IOException {
        // This limit matches the count limit in readWorld.
        if (blocks.size() > BlockWorld.MAX_BLOCKS) throw new IOException("Demasiadas piezas");
        out.writeInt(blocks.size());
        for (BlockData b : blocks) {
            // Each block takes 50 bytes: a long id, position and size as three floats each,
            // rotation as four floats, one color byte and one anchored flag.
            out.writeLong(b.id()); vector(out, b.position()); vector(out, b.size());
            rotation(out, b.rotation()); out.writeByte(b.color()); out.writeBoolean(b.anchored());
        }
    }

    public static List<BlockData> readWorld(DataInputStream in) throws IOException {
        try {
            // Does not call end, because readWelcome reads the world as part of a larger payload
            // and checks the end itself.
            int count = count(in, BlockWorld.MAX_BLOCKS); List<BlockData> result = new ArrayList<>();
            HashSet<Long> ids = new HashSet<>();
            for (int i = 0; i < count; i++) {
                // Java evaluates constructor arguments left to right, which keeps the reads in
                // writeWorld's order; color comes back as 0 to 255.
                BlockData block = new BlockData(in.readLong(), vector(in), vector(in),
                        rotation(in), in.readUnsignedByte(), in.readBoolean());
                // Duplicate ids fail with their own message, since this IOException passes through
                // the IllegalArgumentException catch untouched.
                if (!ids.add(block.id())) throw new IOException("Piezas duplicadas");
                result.add(block);
            }
            return List.copyOf(result);
        } catch (IllegalArgumentException exception) {throw new IOException("Mundo no valido");}
    }

    public static byte[] welcome(int id, List<BlockData> blocks) throws IOException {
        return packet(WELCOME, out -> {out.writeInt(id); writeWorld(out, blocks);});
    }

    public static Welcome readWelcome(DataInputStream in) throws IOException {
        // The id is checked only by the Welcome constructor, after the whole world and the end
        // check have been read.
        int id = in.readInt(); List<BlockData> blocks = readWorld(in); end(in);
        try {return new Welcome(id, blocks);}
        catch (IllegalArgumentException exception) {throw new IOException("Bienvenida no valida");}
    }

    public static byte[] state(State state) throws IOException {
        return packet(STATE, out -> {
            out.writeLong(state.tick); out.writeInt(state.players.size());
            for (Player p : state.players) {
                // Per player: int id, name, position, yaw, the style written by PortalProtocol and
                // the admin flag, the order readState reads them in.
                out.writeInt(p.id); out.writeUTF(p.name); vector(out, p.position); out.writeFloat(p.yaw);
                PortalProtocol.style(out, p.style); out.writeBoolean(p.admin);
            }
            out.writeInt(state.blocks.size());
            // Poses carry only id, position and rotation, 36 bytes each; size, color and anchoring
            // travel only in WELCOME's full block list.
            for (Pose b : state.blocks) {out.writeLong(b.id); vector(out, b.position); rotation(out, b.rotation);}
        });
    }

    public static State readState(DataInputStream in) throws IOException {
        try {
            // A negative tick is refused; nothing here compares it with earlier states.
            long tick = in.readLong(); if (tick < 0) throw new IOException("Tick no valido");
            List<Player> players = new ArrayList<>(); HashSet<Integer> playerIds = new HashSet<>();

            // Up to MAX_PLAYERS players are accepted, each with a unique id, followed by up to
            // MAX_BLOCKS poses, each also unique.
            int count = count(in, MAX_PLAYERS);
            for (int i = 0; i < count; i++) {
                Player player = new Player(in.readInt(), in.readUTF(), vector(in), in.readFloat(),
                        PortalProtocol.style(in), in.readBoolean());
                if (!playerIds.add(player.id)) throw new IOException("Jugador duplicado");
                players.add(player);
            }

            List<Pose> blocks = new ArrayList<>(); HashSet<Long> ids = new HashSet<>();
            count = count(in, BlockWorld.MAX_BLOCKS);
            for (int i = 0; i < count; i++) {
                Pose pose = new Pose(in.readLong(), vector(in), rotation(in));
                if (!ids.add(pose.id)) throw new IOException("Pieza duplicada");
                blocks.add(pose);
            }

            end(in);
            return new State(tick, players, blocks);
        } catch (IllegalArgumentException exception) {throw new IOException("Estado no valido");}
    }

    public static byte[] error(String message) throws IOException {
        // Keeps the first 160 UTF-16 units, the same bound readError enforces, so a long message
        // is cut rather than refused: a 200-character text arrives as its first 160.
        return packet(ERROR, out -> out.writeUTF(message.substring(0, Math.min(160, message.length()))));
    }

    public static String readError(DataInputStream in) throws IOException {
        String result = in.readUTF(); end(in);
        if (result.length() > 160) throw new IOException("Error no valido");
        return result;
    }

    private static int count(DataInputStream in, int max) throws IOException {
        int value = in.readInt();
        // Bounding the count before any loop keeps a corrupt value from driving an unbounded read;
        // -1 and max + 1 both fail.
        if (value < 0 || value > max) throw new IOException("Cantidad no valida");
        return value;
    }

    private static void vector(DataOutputStream out, Vector3f v) throws IOException {
        out.writeFloat(v.x); out.writeFloat(v.y); out.writeFloat(v.z);
    }

    private static Vector3f vector(DataInputStream in) throws IOException {
        // Arguments are evaluated left to right, so the floats are read as x, y, z.
        return new Vector3f(in.readFloat(), in.readFloat(), in.readFloat());
    }

    private static void rotation(DataOutputStream out, Quaternion q) throws IOException {
        // Order is x, y, z, w, matching the Quaternion constructor that the reader uses.
        out.writeFloat(q.getX()); out.writeFloat(q.getY()); out.writeFloat(q.getZ()); out.writeFloat(q.getW());
    }

    private static Quaternion rotation(DataInputStream in) throws IOException {
        return new Quaternion(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }
}

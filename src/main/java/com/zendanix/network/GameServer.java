/*
 * Accepts TCP connections on one or more listeners, each with its own access code, and gives every
 * socket a thread that reads the first frame and runs either a game session or a portal session
 * for it. Game sessions join a Room keyed by game name; the first entry creates it with a
 * simulation built from the backend's saved world. One scheduled loop thread steps every room at
 * 60 Hz and broadcasts state on every second tick. The rooms map is guarded by the server's
 * monitor and each room by its own, always taken in the order server then room. stop records a
 * failure and runs close on a separate thread; close acts only once and releases awaitStop at its
 * end.
 */
package com.zendanix.network;

import com.zendanix.building.BlockData;
import com.zendanix.platform.PlatformStore;
import com.zendanix.platform.PortalBackend;
import com.zendanix.platform.PortalProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Servidor dedicado: salas de juego autoritativas y plataforma sobre un mismo puerto TCP. El
 * primer mensaje de cada conexion decide si es de juego (HELLO) o de plataforma (AUTH).
 */
public final class GameServer implements AutoCloseable {
    /** Rooms step at 60 Hz and send their state on every second step, 30 times a second. */
    private static final int STATE_EVERY = 2;

    private final InetAddress bind;
    private final int capacity;
    private final PortalBackend backend;
    /**
     * A copy-on-write list, because enablePublicProxy may add a listener while close iterates over
     * them.
     */
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds every accepted socket until its serve thread ends, so close can shut them all and end
     * their blocked reads.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /** Guarded by this; a room exists while it has players. */
    private final Map<String, Room> rooms = new HashMap<>();
    /**
     * One thread, so ticks never overlap and the ticks counter needs no lock.
     */
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(
            runnable -> daemon(runnable, "Tumbriki-server-loop"));
    /**
     * The first id handed out is 1; every game connection takes one, refused ones included.
     */
    private final AtomicInteger playerIds = new AtomicInteger();
    private final AtomicLong chatIds = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final int port;
    /** Touched by the loop thread alone. */
    private long ticks;
    /**
     * Volatile because the accept, loop and stop threads write it while failure() reads it.
     */
    private volatile String failure;

    /** One running game: its simulation, the connected players and the last 20 chat messages. */
    private static final class Room {
        /**
         * Also the key in rooms; leave removes by game and room together, so a newer room under
         * the same name stays.
         */
        final String game;
        final ServerSimulation simulation;
        /**
         * Insertion order, so broadcast reaches players in the order they joined.
         */
        final Map<Integer, Peer> players = new LinkedHashMap<>();
        final ArrayDeque<Protocol.Chat> chat = new ArrayDeque<>();
        /**
         * Set under the room's lock; once true, tick skips the room and leave returns at once.
         */
        boolean closed;

        Room(String game, List<BlockData> world) { this.game = game; simulation = new ServerSimulation(world); }

        /**
         * Runs with the room's lock held; send only queues, so a slow reader never holds up the
         * lock.
         */
        void broadcast(byte[] packet) { for (Peer peer : players.values()) peer.send(packet); }
    }

    /**
     * The game side of a connection. Frames wait in a bounded queue for their own writer thread,
     * so a client that stops reading is dropped instead of stalling its room.
     */
    private static final class Peer {
        final Socket socket;
        final DataOutputStream out;
        /**
         * 256 frames is about 8.5 seconds of snapshots at 30 a second before the peer is dropped.
         */
        final ArrayBlockingQueue<byte[]> outbox = new ArrayBlockingQueue<>(256);

        Peer(Socket socket, DataOutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        /**
         * Started only after enter has queued WELCOME and the chat backlog.
         */
        void start() { daemon(this::write, "Tumbriki-server-send").start(); }

        /**
         * offer never blocks; closing the socket makes the reader's next read fail, and game's
         * finally then removes the player.
         */
        void send(byte[] packet) { if (!outbox.offer(packet)) close(); }

        private void write() {
            try {
                while (!socket.isClosed()) {
                    // The one-second wait lets the loop notice a closed socket even when nothing
                    // is queued.
                    byte[] packet = outbox.poll(1, TimeUnit.SECONDS);
                    if (packet != null) Protocol.send(out, packet);
                }
            } catch (IOException | InterruptedException ignored) {
            } finally { close(); }
        }

        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    public GameServer(InetAddress bind, int port, String accessCode, int maxPlayers, List<BlockData> world,
                      Path platformFolder) throws IOException {
        this.bind = bind;
        // Clamped: -5 becomes 0, refusing every player, and anything above Protocol.MAX_PLAYERS
        // becomes that maximum.
        capacity = Math.max(0, Math.min(maxPlayers, Protocol.MAX_PLAYERS));
        backend = new PortalBackend(new PlatformStore(platformFolder, world));
        // If binding fails, the backend opened just above is closed before the error goes out.
        try {
            this.port = listen(port, accessCode);
        } catch (IOException | RuntimeException error) {
            backend.close();
            throw error;
        }
        // 1,000,000,000 / 60 gives 16,666,666 ns between steps; the loop starts only once the
        // first listener is open.
        loop.scheduleAtFixedRate(this::tick, 0, 1_000_000_000L / 60, TimeUnit.NANOSECONDS);
    }

    /** Also serves public clients on this port, whose code is Connections.PUBLIC_CODE. */
    public int enablePublicProxy(int port) throws IOException { return listen(port, Connections.PUBLIC_CODE); }

    /**
     * The bound port, which differs from the requested one when 0 asked for any free port.
     */
    public int port() { return port; }

    public void awaitStop() throws InterruptedException { stopped.await(); }

    public String failure() { return failure; }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Port 0 binds any free port; the returned local port tells which.
     */
    private int listen(int port, String code) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, bind);
        listeners.add(listener);
        daemon(() -> accept(listener, code), "Tumbriki-server-accept").start();
        return listener.getLocalPort();
    }

    private void accept(ServerSocket listener, String code) {
        try {
            while (!closed.get()) {
                Socket socket = listener.accept();
                sockets.add(socket);
                // close may have iterated sockets before this one was added; closed is set before
                // that iteration, so this check closes a socket it missed.
                if (closed.get()) socket.close();
                else daemon(() -> serve(socket, code), "Tumbriki-server-connection").start();
            }
        } catch (IOException error) {
            // Closing a listener makes accept throw, so a failure only stops the server when close
            // has not begun.
            if (!closed.get()) stop("No se pudo aceptar conexiones: " + error.getMessage());
        }
    }

    private void serve(Socket socket, String code) {
        // The socket is closed on every path out of this method.
        try (socket) {
            socket.setTcpNoDelay(true);
            // A client has 15 seconds to send its first frame.
            socket.setSoTimeout(15_000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Protocol.Frame first = Protocol.read(in);
            if (first.type() == Protocol.HELLO) game(socket, in, out, first, code);
            else if (first.type() == PortalProtocol.AUTH) platform(socket, in, out, first, code);
            else Protocol.send(out, Protocol.error("Conexion no valida"));
        } catch (IOException | RuntimeException ignored) {
            // A broken or malformed connection ends here; its player has already left the room.
        } finally {
            sockets.remove(socket);
        }
    }

    private static boolean sameCode(String given, String code) {
        // Compares UTF-8 bytes with MessageDigest.isEqual; a null code refuses every client.
        return code != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), code.getBytes(StandardCharsets.UTF_8));
    }

    private void platform(Socket socket, DataInputStream in, DataOutputStream out, Protocol.Frame auth, String code)
            throws IOException {
        PortalBackend.Session session;
        try {
            DataInputStream data = auth.data();
            // The AUTH frame carries the protocol version, then code, mode, name and password as
            // UTF strings.
            if (data.readInt() != Protocol.VERSION) throw new IOException("Version de Tumbriki incompatible");
            String given = data.readUTF(), mode = data.readUTF(), name = data.readUTF(), password = data.readUTF();
            Protocol.end(data);
            // The code is checked before authenticate, so a wrong code never reaches the backend.
            if (!sameCode(given, code)) throw new IOException("Codigo de sala incorrecto");
            session = backend.authenticate(mode, name, password);
        } catch (IOException | RuntimeException refused) {
            Protocol.send(out, PortalBackend.failure(refused.getMessage() == null ? "Acceso no valido" : refused.getMessage()));
            return;
        }
        try {
            Protocol.send(out, PortalBackend.ok(data -> PortalProtocol.profile(data, backend.profile(session))));
            // The portal keeps this connection open between requests, however long it stays idle.
            socket.setSoTimeout(0);
            while (!closed.get()) Protocol.send(out, backend.request(session, Protocol.read(in), onlineCounts(), capacity));
        } finally {
            session.close();
        }
    }

    /**
     * enter and leave change players while holding this lock too, so these counts are consistent
     * with each other.
     */
    private synchronized Map<String, Integer> onlineCounts() {
        Map<String, Integer> counts = new HashMap<>();
        rooms.forEach((game, room) -> counts.put(game, room.players.size()));
        return counts;
    }

    private void game(Socket socket, DataInputStream in, DataOutputStream out, Protocol.Frame hello, String code)
            throws IOException {
        Room room;
        // Taken before any check, so refused connections also use up ids.
        int id = playerIds.incrementAndGet();
        String name;
        Peer peer = new Peer(socket, out);
        try {
            Protocol.Hello request = Protocol.readHello(hello.data());
            if (!sameCode(request.code(), code)) throw new IOException("Codigo de sala incorrecto");
            PortalProtocol.Profile profile;
            String game;
            // An empty ticket enters as a guest into the "plaza" room; otherwise the ticket
            // decides session and game.
            if (request.ticket().isEmpty()) {
                profile = backend.profile(backend.guest());
                game = "plaza";
            } else {
                PortalBackend.Ticket ticket = backend.consume(request.ticket());
                profile = backend.profile(ticket.session());
                game = ticket.game();
            }
            name = profile.name();
            room = enter(game, id, profile, peer);
        } catch (IOException | RuntimeException refused) {
            // Nothing was queued for a refused player, so the reason goes out directly.
            Protocol.send(out, Protocol.error(refused.getMessage() == null ? "Entrada no valida" : refused.getMessage()));
            return;
        }
        // The writer starts only now, so WELCOME and the backlog are the first frames the client
        // gets.
        peer.start();
        try {
            // During play, 10 seconds without a frame ends the connection through a read timeout.
            socket.setSoTimeout(10_000);
            while (!closed.get()) {
                Protocol.Frame frame = Protocol.read(in);
                // Any allowed frame that is not INPUT is read as a chat message.
                if (!SessionAccess.GUEST.allows(frame.type())) throw new IOException("Mensaje no permitido");
                if (frame.type() == Protocol.INPUT) {
                    Protocol.Input input = Protocol.readInput(frame.data());
                    // Under the room's lock because tick steps the same simulation under it.
                    synchronized (room) { room.simulation.input(id, input); }
                } else {
                    String text = Protocol.readChatSend(frame.data());
                    if (ChatFilter.allowed(text)) chat(room, name, text);
                    else peer.send(Protocol.chatNotice());
                }
            }
        } finally {
            // Leaving first removes the peer from broadcasts; closing then ends its writer thread.
            leave(room, id);
            peer.close();
        }
    }

    /**
     * Makes the game's room from its saved world for the first player; a room that refuses its
     * first player is dropped. WELCOME and the chat backlog are queued under the room's lock, so
     * no snapshot can reach the player before them.
     */
    private synchronized Room enter(String game, int id, PortalProtocol.Profile profile, Peer peer) throws IOException {
        // Checked under the server lock, which close holds while clearing rooms, so no room
        // appears after close.
        if (closed.get()) throw new IOException("Servidor detenido");
        Room room = rooms.get(game);
        boolean created = room == null;
        // A new room is not in the map yet, so tick cannot step it before it holds a player.
        if (created) room = new Room(game, backend.world(game));
        try {
            synchronized (room) {
                // With capacity 0 every entry is refused here.
                if (room.players.size() >= capacity) throw new IOException("La sala esta llena");
                if (room.simulation.nameInUse(profile.name())) throw new IOException("Ese nombre ya esta en la sala");
                byte[] welcome = Protocol.welcome(id, room.simulation.world());
                byte[] backlog = Protocol.chatLog(List.copyOf(room.chat));
                room.simulation.add(id, profile.name());
                room.simulation.appearance(id, profile.style());
                room.simulation.administrator(id, profile.role().equals("ADMIN"));
                room.players.put(id, peer);
                peer.send(welcome);
                peer.send(backlog);
            }
        } catch (IOException | RuntimeException refused) {
            // A new room that refused its first player has its simulation closed and is never put
            // in the map.
            if (created) room.simulation.close();
            throw refused;
        }
        if (created) rooms.put(game, room);
        return room;
    }

    private synchronized void leave(Room room, int id) {
        synchronized (room) {
            // A room already closed by close or by its last player leaving is left alone.
            if (room.closed) return;
            room.players.remove(id);
            room.simulation.remove(id);
            if (room.players.isEmpty()) {
                room.closed = true;
                room.simulation.close();
                rooms.remove(room.game, room);
            }
        }
    }

    private void chat(Room room, String name, String text) throws IOException {
        synchronized (room) {
            room.chat.addLast(new Protocol.Chat(chatIds.incrementAndGet(), name, text));
            while (room.chat.size() > 20) room.chat.removeFirst();
            // Every message resends the whole log to all players in the room.
            room.broadcast(Protocol.chatLog(List.copyOf(room.chat)));
        }
    }

    private void tick() {
        // The first tick is 1, so state goes out on ticks 2, 4, 6 and so on.
        ticks++;
        try {
            List<Room> active;
            // Copied under the server lock so rooms are stepped without holding that lock for the
            // whole pass.
            synchronized (this) { active = List.copyOf(rooms.values()); }
            for (Room room : active) {
                synchronized (room) {
                    // The room may have closed since the copy was taken.
                    if (room.closed) continue;
                    room.simulation.step();
                    if (ticks % STATE_EVERY == 0) room.broadcast(Protocol.state(room.simulation.state()));
                }
            }
        } catch (IOException | RuntimeException error) {
            // A failure in any room stops the whole server.
            stop("La simulacion se detuvo: " + error);
        }
    }

    /** Records why the server stopped on its own; closing runs apart from the failing thread. */
    private void stop(String reason) {
        if (failure == null) failure = reason;
        // close shuts the loop down and may be reached from the loop itself, so it runs on a
        // thread of its own.
        daemon(this::close, "Tumbriki-server-stop").start();
    }

    @Override
    public void close() {
        // Later calls return at once, without waiting for the first one to finish.
        if (!closed.compareAndSet(false, true)) return;
        for (ServerSocket listener : listeners) { try { listener.close(); } catch (IOException ignored) { } }
        // Closing sockets makes blocked reads throw, so serve threads end and leave finds their
        // rooms already closed.
        for (Socket socket : sockets) { try { socket.close(); } catch (IOException ignored) { } }
        loop.shutdownNow();
        synchronized (this) {
            for (Room room : rooms.values()) {
                synchronized (room) { room.closed = true; room.simulation.close(); }
            }
            rooms.clear();
        }
        // An error from the backend is kept only when no earlier failure was recorded.
        try { backend.close(); } catch (IOException error) { if (failure == null) failure = error.getMessage(); }
        // Counted down last, so awaitStop returns only after every step above.
        stopped.countDown();
    }
}

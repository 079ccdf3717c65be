/*
 * Runs one game session over a socket. The constructor sends a hello and requires a welcome reply.
 * It then starts a daemon reader thread that applies server frames, and a scheduled sender that
 * every 50 ms pushes the newest movement input and at most one queued chat line. Callers write
 * input and chat through atomic fields and bounded queues, and read back the latest state, chat
 * log, speech and notices without blocking. Clothing ids named in state frames are fetched on a
 * single worker thread. The closed flag guarantees that teardown runs once, whether it comes from
 * close or from an I/O failure.
 */
package com.zendanix.network;

import com.zendanix.clothing.ClothingTextures;
import com.zendanix.platform.PortalClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class GameClient implements AutoCloseable {
    @FunctionalInterface
    public interface ClothingSource { byte[] get(String id) throws IOException; }
    private ClothingSource clothingSource;
    private volatile PortalClient assetClient;
    /**
     * Maps each clothing id to the nanoTime of its last request, so repeated mentions across state
     * frames are throttled.
     */
    private final ConcurrentHashMap<String, Long> clothingRequests = new ConcurrentHashMap<>();
    /**
     * One thread with room for 32 queued tasks; when the queue is full, execute throws and
     * fetchClothing forgets the request so a later frame can retry it.
     */
    private final ThreadPoolExecutor clothingWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(32), r -> { Thread t = new Thread(r, "Tumbriki-clothing"); t.setDaemon(true); return t; });
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private final Protocol.Welcome welcome;
    private final AtomicReference<Protocol.State> latest = new AtomicReference<>();
    /**
     * Starts as zero input so the sender has something to send before the first call to input.
     */
    private final AtomicReference<Protocol.Input> desired = new AtomicReference<>(new Protocol.Input(0, 0, 0, false));
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Tumbriki-client-send"); t.setDaemon(true); return t;
    });
    /**
     * Latches a jump press so that a tap shorter than the 50 ms send interval is still sent once;
     * jumpHeld records the previous press state for edge detection.
     */
    private final AtomicBoolean pendingJump = new AtomicBoolean();
    private boolean jumpHeld;
    private final ArrayBlockingQueue<String> pendingChat = new ArrayBlockingQueue<>(4);
    private final AtomicReference<List<Protocol.Chat>> chat = new AtomicReference<>(List.of());
    /**
     * Holds at most 32 entries; the reader drops the oldest to make room for a new one.
     */
    private final ArrayBlockingQueue<Protocol.Chat> speech = new ArrayBlockingQueue<>(32);
    /**
     * Draining empties the queue, so each speech entry is returned by only one call.
     */
    public List<Protocol.Chat> drainSpeech() {
        ArrayList<Protocol.Chat> result = new ArrayList<>(); speech.drainTo(result); return List.copyOf(result);
    }
    // Far in the past so the first chat is never throttled, without overflowing the subtraction
    private long lastChatAt = -4611686018427387904L;
    private final AtomicReference<String> notice = new AtomicReference<>("");
    public String takeNotice() { return notice.getAndSet(""); }
    private volatile String status = "Conectado";
    /**
     * Incremented only on the sender thread, giving each input frame its own number.
     */
    private long sequence;

    public GameClient(String host, int port, String name, String code) throws IOException { this(host, port, name, code, ""); }
    public GameClient(String host, int port, String name, String code, String ticket) throws IOException { this(host, port, name, code, ticket, null); }
    public GameClient(String host, int port, String name, String code, String ticket, ClothingSource clothingSource) throws IOException {
        // TLS is used unless Connections.local reports the host as local.
        this(host, port, name, code, ticket, clothingSource, !Connections.local(host)); }
    public GameClient(String host, int port, String name, String code, String ticket, ClothingSource clothingSource, boolean tls) throws IOException {
        // The default source creates a PortalClient on the first fetch, reuses it afterwards, and
        // refuses to fetch once the client is closed.
        this.clothingSource = clothingSource != null ? clothingSource : id -> {
            if (closed.get()) throw new IOException("Conexion cerrada");
            if (assetClient == null) assetClient = new PortalClient(host, port, code, "GUEST", "", "", tls);
            return assetClient.clothingBytes(id);
        };
        if (host == null || host.isBlank() || port < 1 || port > 65535) throw new IOException("Direccion o puerto no valido");
        // Any failure during the handshake calls close before rethrowing, which shuts down the
        // sender executor and closes the socket.
        try {
            // The 10 s read timeout covers both the handshake and the reader loop, so a silent
            // server ends the session with a SocketTimeoutException.
            socket = Connections.open(host, port, tls); socket.setTcpNoDelay(true); socket.setSoTimeout(10000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Protocol.send(out, Protocol.hello(name, code, ticket));
            Protocol.Frame frame = Protocol.read(in);
            if (frame.type() == Protocol.ERROR) throw new IOException(Protocol.readError(frame.data()));
            if (frame.type() != Protocol.WELCOME) throw new IOException("Respuesta de servidor incompatible");
            welcome = Protocol.readWelcome(frame.data());
        } catch (IOException | RuntimeException e) { close(); throw e; }
        // Threads start only after a valid welcome, so readLoop and sendInput never see a
        // half-built connection.
        Thread reader = new Thread(this::readLoop, "Tumbriki-client-read"); reader.setDaemon(true); reader.start();
        sender.scheduleAtFixedRate(this::sendInput, 0, 50, TimeUnit.MILLISECONDS);
    }

    public Protocol.Welcome welcome() { return welcome; }
    public Protocol.State latest() { return latest.get(); }
    public boolean connected() { return !closed.get(); }
    public String status() { return status; }
    /**
     * Example: input(true) twice sets the latch only on the first call; input(false) followed by
     * input(true) sets it again.
     */
    public void input(float x, float z, boolean jump) { desired.set(new Protocol.Input(0, x, z, jump)); if (jump && !jumpHeld) pendingJump.set(true); jumpHeld = jump; }
    public List<Protocol.Chat> messages() { return chat.get(); }
    public synchronized boolean sendChat(String text) {
        long now = System.nanoTime();
        if (!connected() || !Protocol.validChat(text) || now - lastChatAt < 1_000_000_000L) return false;
        // The cooldown starts only when the message is queued, so text rejected by a full queue
        // does not block the next attempt.
        if (!pendingChat.offer(text.trim())) return false;
        lastChatAt = now; return true;
    }

    private void sendInput() {
        if (closed.get()) return;
        try { String message = pendingChat.poll();
            if (message != null) Protocol.send(out, Protocol.chatSend(message));
            Protocol.Input wanted = desired.get();
            // Sends jump if a press was latched since the last tick or is still held; getAndSet
            // clears the latch for the next tick.
            Protocol.send(out, Protocol.input(new Protocol.Input(sequence++, wanted.x(), wanted.z(), pendingJump.getAndSet(false) || wanted.jump())));
        } catch (IOException e) { status = "Conexion perdida. Esc abre el menu."; close(); }
    }

    private void readLoop() {
        // last = -1 means the first state only needs a tick of 0 or more; lastMessage is the id of
        // the newest chat already seen.
        try { long last = -1; long lastMessage = 0; boolean firstChat = true;
            while (!closed.get()) { Protocol.Frame frame = Protocol.read(in);
                if (frame.type() == Protocol.ERROR) throw new IOException(Protocol.readError(frame.data()));
                if (frame.type() == Protocol.CHAT_NOTICE) { notice.set(Protocol.readNotice(frame.data())); continue; }
                if (frame.type() == Protocol.CHAT_LOG) {
                    List<Protocol.Chat> messages = Protocol.readChatLog(frame.data());
                    // The first log is history and becomes no speech. Later logs add only ids
                    // above lastMessage: with lastMessage 7 and ids 5 to 9, only 8 and 9 are
                    // added.
                    if (!firstChat) for (Protocol.Chat message : messages) if (message.id() > lastMessage && !speech.offer(message)) { speech.poll(); speech.offer(message); }
                    firstChat = false; if (!messages.isEmpty()) lastMessage = messages.get(messages.size() - 1).id(); chat.set(messages); continue; }
                if (frame.type() != Protocol.STATE) throw new IOException("Mensaje de servidor incompatible");
                // Ticks must strictly increase; a repeated or older tick ends the session.
                Protocol.State state = Protocol.readState(frame.data()); if (state.tick() <= last) throw new IOException("Estado fuera de orden");
                last = state.tick(); latest.set(state);
                // Every player's clothes are checked on every state, so fetchClothing does the
                // throttling.
                for (Protocol.Player player : state.players()) for (String id : player.style().clothes()) fetchClothing(id);
            }
        } catch (IOException | RuntimeException e) { if (!closed.get()) status = "Conexion perdida. Esc abre el menu."; } finally { close(); }
    }

    private void fetchClothing(String id) {
        if (id.isEmpty() || ClothingTextures.loaded(id) || closed.get()) return;
        long now = System.nanoTime();
        Long previous = clothingRequests.get(id);
        // A given id is requested again only after 10 s have passed.
        if (previous != null && now - previous < 10_000_000_000L) return;
        // Entries older than 60 s are pruned whenever a new request is recorded, which keeps the
        // map small.
        clothingRequests.entrySet().removeIf(e -> now - e.getValue() > 60_000_000_000L);
        clothingRequests.put(id, now);
        try { clothingWorker.execute(() -> {
                // A failed fetch is ignored and its timestamp stays in the map, so it is retried
                // after 10 s. The finally closes an asset client that may have been created while
                // close was running.
                try { if (!closed.get() && !ClothingTextures.loaded(id)) ClothingTextures.register(id, clothingSource.get(id));
                    // The 150 ms pause spaces out requests made by the single worker.
                    Thread.sleep(150L); }
                catch (IOException ignored) { } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                finally { if (closed.get() && assetClient != null) assetClient.close(); } });
        } catch (RejectedExecutionException e) { clothingRequests.remove(id); }
    }

    @Override public void close() {
        // compareAndSet lets the reader, the sender and callers all call close while the teardown
        // runs only once.
        if (!closed.compareAndSet(false, true)) return;
        sender.shutdownNow(); clothingWorker.shutdownNow(); if (assetClient != null) assetClient.close();
        // Closing the socket unblocks the reader's pending read, so its thread exits.
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }
}

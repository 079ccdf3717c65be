/*
 * Plays short movement sounds by mixing 16-bit mono PCM clips on a daemon thread that writes to
 * one output line. The game thread calls emit, which maps a motion event and surface to a clip and
 * queues it with a gain and a slightly varied pitch. The worker loads every clip, opens the
 * device, and then loops: it moves queued events into voices, mixes 512 frames and writes them.
 * Volume and mute are static and shared by all instances, while pause applies to one instance.
 * close stops the worker, and a failed load or device open sets failed instead of stopping the
 * game.
 */
package com.zendanix.audio;

import com.zendanix.player.AvatarMotion;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Sonidos de movimiento PCM mezclados en un hilo propio sobre una sola línea de salida.
 */
public final class MovementAudio implements AutoCloseable {
    /**
     * load builds each constant's resource path from its lowercased name, and mix loads all of
     * them before opening the device.
     */
    public enum Sound { GRASS, BLOCK, JUMP, LAND, CLOTH, STOP }

    /**
     * The package-private constructor takes a DeviceFactory, so an Output other than the Java
     * Sound line can be passed in.
     */
    interface Output extends AutoCloseable {
        void write(byte[] audio);
        default void flush() {}
        @Override void close();
    }

    interface DeviceFactory { Output open() throws Exception; }

    /**
     * gain scales the clip's samples; pitch is how far the read cursor moves per output frame, so
     * 1 plays at the recorded speed and .97 plays slightly slower and lower.
     */
    private record Event(Sound sound, float gain, float pitch) {}

    private static final int RATE = 44_100;
    private static final int FRAMES = 512;
    /**
     * These are static and volatile, so the mixer thread sees changes made by any caller without
     * locking.
     */
    private static volatile float volume = 0.65f;
    private static volatile boolean muted;
    /**
     * offer drops events once 24 are waiting, so the game thread never blocks on audio.
     */
    private final ArrayBlockingQueue<Event> pending = new ArrayBlockingQueue<>(24);
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * This lets both close() and the worker's finally block call releaseOutput while the line is
     * closed only once.
     */
    private final AtomicBoolean released = new AtomicBoolean();
    private final Thread worker;
    private volatile Output output;
    /**
     * ready becomes true only after all clips are loaded and the device is open; until then emit
     * drops events.
     */
    private volatile boolean ready;
    private volatile boolean failed;
    private volatile boolean paused;
    private final Map<Sound, float[]> samples = new EnumMap<>(Sound.class);

    private static final class Voice {
        final Event event;
        final float[] sample;
        /**
         * Fractional read position in sample; it advances by the event's pitch and is truncated to
         * an index.
         */
        float cursor;

        Voice(Event event, float[] sample) {
            this.event = event;
            this.sample = sample;
        }
    }

    public MovementAudio() {
        this(defaultFactory());
    }

    MovementAudio(DeviceFactory factory) {
        // The worker starts as soon as the object is built, and as a daemon it does not keep the
        // JVM alive.
        worker = new Thread(() -> mix(factory), "Tumbriki-movement-audio");
        worker.setDaemon(true);
        worker.start();
    }

    public static float volume() { return volume; }
    public static boolean muted() { return muted; }

    public static void setVolume(float value) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Volumen no valido");
        // Out-of-range values are clamped, so 1.4 becomes 1 and -0.2 becomes 0; NaN is rejected
        // because Math.max and Math.min would pass it through.
        volume = Math.max(0f, Math.min(1f, value));
    }

    public static void setMuted(boolean value) { muted = value; }
    public boolean available() { return ready && !closed.get(); }
    public boolean failed() { return failed; }

    public void pause(boolean value) {
        paused = value;
        // Dropping queued events means a pause never replays old steps; the mixer also clears its
        // active voices while paused.
        if (value) pending.clear();
    }

    public void emit(AvatarMotion.Event event, float strength, SurfaceProbe.Surface surface) {
        Sound sound = switch (event) {
            case STEP -> surface == SurfaceProbe.Surface.GRASS ? Sound.GRASS : Sound.BLOCK;
            case JUMP -> Sound.JUMP;
            case LAND -> Sound.LAND;
            case STOP -> Sound.STOP;
        };
        // Events are dropped here, on the caller's side, while silent, so the queue does not fill
        // with sounds that would play late.
        if (!ready || closed.get() || paused || muted || volume == 0f) return;
        // La ropa completa el salto sin duplicar el canal principal.
        if (event == AvatarMotion.Event.JUMP) pending.offer(new Event(Sound.CLOTH, .22f, 1f));
        float gain = Math.max(0f, Math.min(1f, strength));
        // variation cycles 0 to 4, giving pitches .97, .985, 1.0, 1.015 and 1.03, so repeated
        // steps sound a little different; strength is clamped, so 1.3 plays at gain 1.
        pending.offer(new Event(sound, gain, .97f + (variation++ % 5) * .015f));
    }

    /**
     * Plain counter that only emit changes.
     */
    private int variation;

    private static DeviceFactory defaultFactory() {
        return () -> {
            // When this system property is set, opening fails on purpose, and mix then marks audio
            // as failed.
            if (Boolean.getBoolean("tumbriki.audio.disabled")) {
                throw new LineUnavailableException("Audio omitido en comprobaciones");
            }
            // The line uses 44.1 kHz, 16-bit, mono, signed little-endian audio, the format load
            // requires, so clips need no conversion.
            AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(
                    new DataLine.Info(SourceDataLine.class, format));
            try {
                // A 4096-byte buffer holds 2048 frames, about 46 ms at 44.1 kHz.
                line.open(format, 4096);
                line.start();
            } catch (Exception e) {
                // If the line cannot be opened or started, it is closed before the error is
                // rethrown.
                line.close();
                throw e;
            }
            return new Output() {
                @Override public void write(byte[] bytes) { line.write(bytes, 0, bytes.length); }
                @Override public void flush() { line.flush(); }
                @Override public void close() { line.stop(); line.flush(); line.close(); }
            };
        };
    }

    private void mix(DeviceFactory factory) {
        try {
            for (Sound sound : Sound.values()) samples.put(sound, load(sound));
            output = factory.open();
            // If close() ran while the device was opening, the thread stops here, and the finally
            // block closes the line just obtained.
            if (closed.get()) return;
            ready = true;
            List<Voice> voices = new ArrayList<>();
            // 512 frames of 2 bytes each make a 1024-byte block, about 11.6 ms of sound.
            byte[] bytes = new byte[FRAMES * 2];
            // This tracks whether the current silent stretch has already flushed the line, so
            // flush runs once when silence begins.
            boolean silenced = false;
            while (!closed.get()) {
                boolean silent = paused || muted || volume == 0f;
                if (silent) {
                    // Vacía todo estado pendiente para no reproducir sonidos atrasados al recuperar el sonido.
                    voices.clear();
                    pending.clear();
                    if (!silenced) output.flush();
                    silenced = true;
                    Thread.sleep(20);
                    continue;
                }
                silenced = false;
                // With nothing playing, the worker waits up to 100 ms for an event, so it neither
                // spins nor misses a close or silence change. While voices play it takes events
                // without waiting, so the audio stays continuous.
                Event first = voices.isEmpty()
                        ? pending.poll(100, TimeUnit.MILLISECONDS)
                        : pending.poll();
                if (first != null) voices.add(new Voice(first, samples.get(first.sound())));
                // Further queued events are added while fewer than eight voices play; the rest
                // stay queued for later blocks.
                while (voices.size() < 8) {
                    Event next = pending.poll();
                    if (next == null) break;
                    voices.add(new Voice(next, samples.get(next.sound())));
                }
                // Nothing to mix, so the loop returns to check closed and silence again.
                if (voices.isEmpty()) continue;
                for (int i = 0; i < FRAMES; i++) {
                    float mixed = 0f;
                    for (Voice voice : voices) {
                        // A voice past the end of its clip adds silence for the rest of the block.
                        int index = (int) voice.cursor;
                        if (index < voice.sample.length) mixed += voice.sample[index] * voice.event.gain();
                        voice.cursor += voice.event.pitch();
                    }
                    // Recorta la mezcla para no desbordar aunque varios pasos se superpongan.
                    int value = (int) (Math.max(-.95f, Math.min(.95f, mixed * volume)) * 32767f);
                    // The low byte is written first, to match the little-endian line format.
                    bytes[i * 2] = (byte) value;
                    bytes[i * 2 + 1] = (byte) (value >>> 8);
                }
                // Finished voices are removed only after the whole block is mixed.
                voices.removeIf(voice -> voice.cursor >= voice.sample.length);
                // Writing blocks until the line has room, which paces the loop to playback speed.
                output.write(bytes);
            }
        } catch (InterruptedException ignored) {
            // close() interrupts the worker to end it; the interrupt flag is set again here.
            Thread.currentThread().interrupt();
        } catch (Exception | LinkageError unavailable) {
            // Si no hay recurso o la plataforma no ofrece salida PCM, el audio queda desactivado
            // pero el juego sigue ejecutándose.
            if (!closed.get()) {
                failed = true;
                System.err.println("Tumbriki: sonidos no disponibles; puedes seguir jugando.");
            }
        } finally {
            ready = false;
            releaseOutput();
        }
    }

    private static float[] load(Sound sound) throws Exception {
        // For example, Sound.GRASS loads "/Audio/grass.wav".
        String name = "/Audio/" + sound.name().toLowerCase(Locale.ROOT) + ".wav";
        try (InputStream resource = MovementAudio.class.getResourceAsStream(name)) {
            if (resource == null) throw new IOException("Falta sonido de movimiento");
            try (AudioInputStream stream = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(resource))) {
                AudioFormat format = stream.getFormat();
                // A clip in any other format is rejected, and since mix loads all clips first, one
                // bad file turns off all movement sound.
                if (format.getSampleRate() != RATE || format.getSampleSizeInBits() != 16
                        || format.getChannels() != 1 || format.isBigEndian()
                        || !format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
                    throw new IOException("Formato PCM no valido");
                }
                // Lee como máximo un segundo de audio.
                byte[] bytes = stream.readNBytes(RATE * 2);
                float[] values = new float[bytes.length / 2];
                for (int i = 0; i < values.length; i++) {
                    // The low byte is masked so it does not sign-extend; dividing by 32768 maps
                    // the sample into [-1, 1), so -32768 becomes -1.0.
                    short value = (short) ((bytes[i * 2] & 255) | (bytes[i * 2 + 1] << 8));
                    values[i] = value / 32768f;
                }
                return values;
            }
        }
    }

    private void releaseOutput() {
        // output is read once into a local, because it is volatile and may still be null if the
        // device never opened.
        Output current = output;
        if (current != null && released.compareAndSet(false, true)) {
            try { current.close(); } catch (RuntimeException ignored) {}
        }
    }

    @Override
    public void close() {
        // Only the first call does anything; the interrupt wakes the worker from its poll or
        // sleep, and whichever of this call and the worker's finally block comes first closes the
        // line.
        if (!closed.compareAndSet(false, true)) return;
        pending.clear();
        worker.interrupt();
        releaseOutput();
    }
}

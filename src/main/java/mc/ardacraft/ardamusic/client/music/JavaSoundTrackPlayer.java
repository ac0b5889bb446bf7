package mc.ardacraft.ardamusic.client.music;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays one OGG Vorbis track at a time through Java Sound: the track is decoded to 16-bit PCM and
 * written to a line of the default mixer by a daemon thread, scaled by the volume as it is written.
 */
public final class JavaSoundTrackPlayer {
    /** While ducked, the output is this fraction of the set volume. */
    private static final float DUCK_FACTOR = 0.3F;
    /** Each write holds one tick of audio and the line buffers two, so a volume change is heard within a tick or two. */
    private static final float CHUNK_SECONDS = 0.05F;

    private volatile float volume = 1.0F;
    private volatile boolean ducked;
    private String currentTrackId;
    private String lastError;
    private Playback playback;
    private boolean activePlayback;
    private boolean streamFinished;

    public boolean play(String trackId, Path path, float volume) {
        stop();
        this.volume = volume;
        if (path == null) {
            lastError = "Track file not found: " + trackId;
            return false;
        }
        AudioInputStream encoded = null;
        AudioInputStream decoded = null;
        try {
            encoded = AudioSystem.getAudioInputStream(path.toFile());
            AudioFormat source = encoded.getFormat();
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            decoded = AudioSystem.getAudioInputStream(pcm, encoded);
            playback = new Playback(decoded);
        } catch (IOException | UnsupportedAudioFileException | LineUnavailableException | IllegalArgumentException e) {
            closeQuietly(decoded);
            closeQuietly(encoded);
            lastError = "Cannot play " + trackId + ": " + e.getMessage();
            return false;
        }
        currentTrackId = trackId;
        activePlayback = true;
        lastError = null;
        return true;
    }

    public void stop() {
        if (playback != null) {
            playback.halt();
            closeQuietly(playback.stream);
            playback = null;
        }
        currentTrackId = null;
        activePlayback = false;
        streamFinished = false;
    }

    /** Takes over, once a tick, what the playback thread has seen since the last tick. */
    public void tickPlaybackState() {
        if (playback != null && playback.ended) {
            activePlayback = false;
            streamFinished = true;
        }
    }

    public boolean hasActivePlayback() {
        return activePlayback;
    }

    /** True when the track played to its end by itself; its id stays set until the next play or stop. */
    public boolean isStreamFinished() {
        return streamFinished;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void duck() {
        ducked = true;
    }

    public void unduck() {
        ducked = false;
    }

    public String getCurrentTrackId() {
        return currentTrackId;
    }

    public String getLastError() {
        return lastError;
    }

    /** Reopens the line on the current default mixer and goes on with the same track from where it was. */
    public void onResourceReload() {
        if (playback == null || playback.ended) {
            return;
        }
        AudioInputStream stream = playback.stream;
        playback.halt();
        try {
            playback = new Playback(stream);
        } catch (LineUnavailableException | IllegalArgumentException e) {
            stop();
            lastError = "Cannot reopen audio output: " + e.getMessage();
        }
    }

    private static void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
            // Nothing more to release.
        }
    }

    private static void applyGain(byte[] buffer, int length, float gain) {
        float clamped = Math.max(0.0F, Math.min(1.0F, gain));
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = Math.round((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)) * clamped);
            buffer[i] = (byte) sample;
            buffer[i + 1] = (byte) (sample >> 8);
        }
    }

    private final class Playback implements Runnable {
        private final AudioInputStream stream;
        private final SourceDataLine line;
        private final byte[] chunk;
        private final Thread thread;
        private volatile boolean halted;
        private volatile boolean ended;

        private Playback(AudioInputStream stream) throws LineUnavailableException {
            AudioFormat format = stream.getFormat();
            this.stream = stream;
            this.chunk = new byte[Math.round(format.getFrameRate() * CHUNK_SECONDS) * format.getFrameSize()];
            this.line = AudioSystem.getSourceDataLine(format);
            line.open(format, chunk.length * 2);
            line.start();
            this.thread = new Thread(this, "ArdaMusic playback");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            int frameSize = stream.getFormat().getFrameSize();
            try {
                int read;
                // readNBytes reads on past the decoder's zero-length reads; only the stream's end stops it.
                while (!halted && (read = stream.readNBytes(chunk, 0, chunk.length)) > 0) {
                    read -= read % frameSize;
                    applyGain(chunk, read, ducked ? volume * DUCK_FACTOR : volume);
                    line.write(chunk, 0, read);
                }
                if (!halted) {
                    line.drain();
                }
            } catch (IOException e) {
                // A stream that fails part-way ends like one that played out.
            }
            if (!halted) {
                line.close();
                ended = true;
            }
        }

        private void halt() {
            halted = true;
            line.stop();
            line.flush();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            line.close();
        }
    }
}

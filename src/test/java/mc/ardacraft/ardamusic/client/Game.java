/*
 * Test harness that runs the real client. reset starts the game only once per JVM, copying the
 * launcher's ardamusic folder into the working directory and replaying the "region" lines of
 * play.txt. On every call, reset then restores the launcher's config, turns vanilla music back on,
 * clears the log and leaves any world, so each test starts outside a world. Tests then drive the
 * client with run commands and config rewrites, poll with tickUntil, and check sent packets and
 * measured loudness.
 */
package mc.ardacraft.ardamusic.client;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** Plays the game through the launcher stand-in in target/game, with the launcher's config, tracks and regions. */
final class Game {
    static final Path LAUNCHER_DIR = Path.of("../../stubs/run");
    static final Path MOD_DIR = Path.of("ardamusic");
    static final class_310 CLIENT = class_310.method_1551();
    private static boolean started;

    private Game() {
    }

    static RegionMusicRuntime runtime() {
        return ArdaMusicClient.getRegionMusicRuntime();
    }

    /** Starts the game once; then leaves the world and restores the launcher's config. */
    static void reset() throws Exception {
        Path source = LAUNCHER_DIR.resolve("ardamusic");
        if (!started) {
            started = true;
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk lists each directory before its contents, so createDirectories runs
                // before any file is copied into it.
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = MOD_DIR.resolve(source.relativize(from).toString());
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(from, to, REPLACE_EXISTING);
                    }
                }
            }
            Main.start();
            // Only the region definitions are replayed, and only on the first start, because the
            // regions persist across tests.
            for (String line : Files.readAllLines(LAUNCHER_DIR.resolve("play.txt"))) {
                if (line.startsWith("region ")) {
                    Main.command(line);
                }
            }
        }
        // Tests rewrite config.json, so the launcher's copy is restored and reloaded on every
        // reset.
        config(Files.readString(source.resolve("config.json")));
        // Vanilla music is set playing again so startStopsVanillaMusic can see the mod turn it
        // off.
        CLIENT.method_1538().playing = true;
        Main.LOG.clear();
        run("preview off", "world none", "tick 1");
    }

    static void run(String... commands) throws InterruptedException {
        for (String command : commands) {
            Main.command(command);
        }
    }

    /** Writes ardamusic/config.json and reloads, as F3+T does. */
    static void config(String json) throws Exception {
        Files.writeString(MOD_DIR.resolve("config.json"), json);
        run("reload");
    }

    static void tickUntil(BooleanSupplier condition, int maxTicks) throws InterruptedException {
        // The condition is checked before each tick, so one that already holds costs no tick;
        // after maxTicks the assertion fails and reports the runtime's status.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            run("tick 1");
        }
        assertTrue(condition.getAsBoolean(), "status after " + maxTicks + " ticks: " + runtime().getStatus());
    }

    static boolean sent(String trackId) {
        // The match includes the space before the id and the trailing "true" (an in-game track),
        // so a different id that merely ends the same way does not count.
        return Main.LOG.stream().anyMatch(line -> line.endsWith("packet ardamusic:report_track_started " + trackId + " true"));
    }

    /** RMS of what the null sink plays, read from its monitor (the default source): 300 ms after 300 ms of latency. */
    static double loudness() throws Exception {
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        // 22050 samples a second times 0.3 s times 2 bytes gives 13230 bytes. The first read
        // discards 300 ms of latency, and the second is the one measured.
        byte[] data = new byte[2 * 22050 * 3 / 10];
        try (TargetDataLine line = AudioSystem.getTargetDataLine(format)) {
            line.open(format);
            line.start();
            line.read(data, 0, data.length);
            line.read(data, 0, data.length);
        }
        double sum = 0;
        // Little-endian signed 16-bit samples; full scale is 32767, which is why tests treat above
        // 5000 as playing and below 100 as silence.
        for (int i = 0; i < data.length; i += 2) {
            double sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            sum += sample * sample;
        }
        return Math.sqrt(sum / (data.length / 2.0));
    }
}

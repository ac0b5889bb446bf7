/*
 * Checks what the player makes heard on the sink as the runtime starts, fades, ducks, crossfades
 * and spaces its tracks. Each test begins from Game.reset, outside a world with the launcher
 * config. Loudness ratios are compared with tolerances because the RMS is measured over a live 300
 * ms window.
 */
package mc.ardacraft.ardamusic.client;

import static mc.ardacraft.ardamusic.client.Game.MOD_DIR;
import static mc.ardacraft.ardamusic.client.Game.config;
import static mc.ardacraft.ardamusic.client.Game.loudness;
import static mc.ardacraft.ardamusic.client.Game.run;
import static mc.ardacraft.ardamusic.client.Game.runtime;
import static mc.ardacraft.ardamusic.client.Game.sent;
import static mc.ardacraft.ardamusic.client.Game.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the player behind the runtime's slots makes heard on the null sink. */
class PlaybackTest {
    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void aTrackFadesInFromAThirdOfItsVolumeAndIsDuckedDuringAPreview() throws Exception {
        run("world minecraft:overworld", "move 120 120", "tick 1");
        double start = loudness();
        tickUntil(() -> "Continuing track: shire/theme.ogg".equals(runtime().getStatus()), 40);
        double full = loudness();
        assertTrue(full > 5000, "heard: " + full);
        // One tick after entering, the level is expected near 35 percent of full, within 0.1
        // either way.
        assertEquals(0.35, start / full, 0.1);
        run("preview on", "tick 1");
        // This matches DUCK_FACTOR of 0.3 in JavaSoundTrackPlayer; turning the preview off must
        // bring the level back to full.
        assertEquals(0.3, loudness() / full, 0.08);
        run("preview off", "tick 1");
        assertEquals(1.0, loudness() / full, 0.08);
    }

    @Test
    void aRegionChangeCrossfadesBothTracks() throws Exception {
        run("world minecraft:overworld", "move 120 120");
        tickUntil(() -> "Continuing track: shire/theme.ogg".equals(runtime().getStatus()), 40);
        run("move 200 200");
        // Within 4 ticks the current id already names the incoming track, while the status still
        // names the outgoing one.
        tickUntil(() -> "bag-end/hearth.ogg".equals(runtime().getCurrentTrackId()), 4);
        // The outgoing track still plays: the status is its own until the crossfade completes.
        assertEquals("Continuing track: shire/theme.ogg", runtime().getStatus());
        // The start report for the incoming track is expected only later, within 15 more ticks,
        // not when it becomes current.
        assertFalse(sent("bag-end/hearth.ogg"));
        tickUntil(() -> sent("bag-end/hearth.ogg"), 15);
    }

    @Test
    void aTrackThatEndsIsFollowedByASilentGapThenTheNextPick() throws Exception {
        // A gap of 1 to 1 seconds fixes the pause at exactly 1 s, so the status text can be
        // matched exactly.
        config("{\"showTrackInfo\": false, \"regions\": {\"bree\": {\"tracks\": [\"bree/inn.ogg\"], \"gapMinSeconds\": 1, \"gapMaxSeconds\": 1}}}");
        run("world minecraft:overworld", "move 450 150");
        tickUntil(() -> "Gap before next track: 1.0s".equals(runtime().getStatus()), 80);
        assertTrue(loudness() < 100);
        tickUntil(() -> "Next shuffled track: bree/inn.ogg".equals(runtime().getStatus()), 25);
        // Exactly two packets are expected, one for each start of bree/inn.ogg, before and after
        // the gap.
        assertEquals(2, Main.LOG.stream().filter(line -> line.contains("packet")).count());
        assertFalse(Main.LOG.stream().anyMatch(line -> line.contains("overlay")), "showTrackInfo is off");
    }

    @Test
    void aFileThatIsNotOggShowsThePlayersError() throws Exception {
        // The file exists under the right name, so the library finds it, but decoding fails, and
        // the status carries the player's "Cannot play" message.
        Files.writeString(MOD_DIR.resolve("music/notes.ogg"), "not a track");
        config("{\"regions\": {\"shire\": {\"tracks\": [\"notes.ogg\"]}}}");
        run("world minecraft:overworld", "move 120 120", "tick 1");
        assertTrue(runtime().getStatus().startsWith("Cannot play notes.ogg"), runtime().getStatus());
        assertNull(runtime().getCurrentTrackId());
        assertFalse(sent("notes.ogg"));
    }
}

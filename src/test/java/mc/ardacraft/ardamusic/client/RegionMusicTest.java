/*
 * Checks how the runtime, as ArdaMusicClient joins it to the game, chooses and reports music from
 * the player's world and region. It covers vanilla music being stopped, per-world fallback, the
 * deepest region with music winning, priority tracks, skips limited by the cooldown, and config
 * reloads. It also checks leaving the world or quitting, and tracks, regions or a region manager
 * that give nothing to play. Assertions read the runtime's status strings and scope ids, the
 * logged start packets, the action-bar text and the sink's loudness.
 */
package mc.ardacraft.ardamusic.client;

import static mc.ardacraft.ardamusic.client.Game.CLIENT;
import static mc.ardacraft.ardamusic.client.Game.config;
import static mc.ardacraft.ardamusic.client.Game.loudness;
import static mc.ardacraft.ardamusic.client.Game.run;
import static mc.ardacraft.ardamusic.client.Game.runtime;
import static mc.ardacraft.ardamusic.client.Game.sent;
import static mc.ardacraft.ardamusic.client.Game.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the runtime as ArdaMusicClient joins it to the game (regions and worlds as in stubs/run/play.txt). */
class RegionMusicTest {
    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void startStopsVanillaMusicThenEachWorldPlaysItsFallback() throws Exception {
        run("world minecraft:overworld", "tick 1");
        assertFalse(CLIENT.method_1538().playing);
        // Vanilla music is already off after one tick, but no fallback track has started yet.
        assertNull(runtime().getCurrentTrackId(), "fallback waits for two region-less polls");
        tickUntil(() -> "fallback/wind.ogg".equals(runtime().getCurrentTrackId()), 6);
        // While fallback music plays, the scope id is "fallback", not a region id.
        assertEquals("fallback", runtime().getPlaybackScopeId());
        // Leaving and entering the nether should switch to the nether's own fallback list.
        run("world none", "tick 1", "world minecraft:the_nether");
        tickUntil(() -> "nether/fire.ogg".equals(runtime().getCurrentTrackId()), 6);
    }

    @Test
    void deepestRegionWithMusicWinsAndAParentLeadsWithItsPriorityTrack() throws Exception {
        run("world minecraft:overworld", "move 200 200", "tick 1");
        // At 200,200 the deepest region is Bag End, which has music, so its scope and track apply.
        assertEquals("region:bag-end", runtime().getPlaybackScopeId());
        assertEquals("bag-end/hearth.ogg", runtime().getCurrentTrackId());
        // Hobbiton has no music and falls through to the Shire.
        run("move 160 160");
        tickUntil(() -> "Priority track: shire/theme.ogg".equals(runtime().getStatus()), 40);
        assertEquals("shire", runtime().getEffectiveRegionId());
        // After moving from Bag End into Hobbiton, both tracks must be reported and the overlay
        // must name the Shire's track.
        assertTrue(runtime().ownsPlayback(CLIENT));
        assertTrue(sent("bag-end/hearth.ogg") && sent("shire/theme.ogg"));
        assertEquals("Now playing: theme", CLIENT.field_1705.overlayMessage.getString());
    }

    @Test
    void skipMovesToTracksThatAreNotInCooldown() throws Exception {
        run("world minecraft:overworld", "move 120 120");
        tickUntil(() -> "Continuing track: shire/theme.ogg".equals(runtime().getStatus()), 40);
        // Shire theme has just started, so the two skips are expected to land on hills and brook,
        // one each, and not on theme again.
        run("skip");
        tickUntil(() -> runtime().getStatus().startsWith("Skipped track: "), 40);
        String first = runtime().getCurrentTrackId();
        run("skip");
        tickUntil(() -> runtime().getStatus().startsWith("Skipped track: ") && !first.equals(runtime().getCurrentTrackId()), 40);
        assertEquals(Set.of("shire/hills.ogg", "shire/brook.ogg"), Set.of(first, runtime().getCurrentTrackId()));
    }

    @Test
    void reloadChangesVolumesAndTracksAtOnce() throws Exception {
        run("world minecraft:overworld", "move 160 160");
        tickUntil(() -> "Continuing track: shire/theme.ogg".equals(runtime().getStatus()), 40);
        double full = loudness();
        String shire = "\"shire\": {\"priorityTrack\": \"shire/theme.ogg\"}";
        // Shire keeps only its priority track, and theme's volume drops to 0.25, which must be
        // heard without a tick.
        config("{\"regions\": {" + shire + "}, \"volumes\": {\"shire/theme.ogg\": 0.25}}");
        assertEquals(0.25, loudness() / full, 0.08);
        // Hobbiton, where the player stands, now has music of its own.
        config("{\"regions\": {" + shire + ", \"hobbiton\": {\"tracks\": [\"bree/inn.ogg\"]}}}");
        // Two ticks after the reload, Hobbiton's own track must be playing.
        run("tick 2");
        assertEquals("bree/inn.ogg", runtime().getCurrentTrackId());
    }

    @Test
    void aTrackThatAReloadRemovesIsNotPlayedFromTheShuffle() throws Exception {
        config("{\"regions\": {\"shire\": {\"tracks\": [\"shire/hills.ogg\", \"shire/brook.ogg\"]}}}");
        run("world minecraft:overworld", "move 120 120", "tick 2");
        String kept = runtime().getCurrentTrackId();
        // The config now keeps only the playing track, and the log is cleared so only later starts
        // count.
        config("{\"regions\": {\"shire\": {\"tracks\": [\"" + kept + "\"]}}}");
        Main.LOG.clear();
        tickUntil(() -> sent("shire/hills.ogg") || sent("shire/brook.ogg"), 100);
        // The first start reported after the reload must be the kept track, never the removed one.
        assertTrue(sent(kept));
    }

    @Test
    void leavingTheWorldOrClosingTheGameStopsTheMusic() throws Exception {
        run("world minecraft:overworld", "move 120 120", "tick 2");
        assertTrue(runtime().isActivelyPlaying());
        // After quit, nothing is current and the sink is silent.
        run("quit");
        assertNull(runtime().getCurrentTrackId());
        assertTrue(loudness() < 100);
        run("world none", "tick 1");
        assertEquals("No world", runtime().getStatus());
        assertFalse(runtime().ownsPlayback(CLIENT));
    }

    @Test
    void unplayableTracksUnconfiguredRegionsAndNoRegionManagerPlayNothing() throws Exception {
        // A blank priority track, an empty id, a path out of the music folder and a missing file
        // are all expected to yield nothing playable. Shire stays the effective region but reports
        // that it has no music.
        config("{\"regions\": {\"shire\": {\"priorityTrack\": \" \", \"tracks\": [\"\", \"../config.json\", \"missing.ogg\"]}}}");
        run("world minecraft:overworld", "move 120 120", "tick 3");
        assertEquals("shire", runtime().getEffectiveRegionId());
        assertEquals("No configured region music", runtime().getStatus());
        // Bree has no settings in this config, so standing there gives no effective region and no
        // track.
        run("move 450 150", "tick 6");
        assertNull(runtime().getEffectiveRegionId());
        assertNull(runtime().getCurrentTrackId());
        ClientRegionManager manager = ArdaRegionsClient.getRegionManager();
        ArdaRegionsClient.setRegionManager(null);
        run("tick 2");
        // The manager is restored before the assertion, so later tests still find it even if this
        // check fails; no tick runs in between, so the status still reflects the two ticks without
        // it.
        ArdaRegionsClient.setRegionManager(manager);
        assertEquals("ArdaRegions client manager unavailable", runtime().getStatus());
    }
}

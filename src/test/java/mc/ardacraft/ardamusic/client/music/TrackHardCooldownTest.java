/*
 * Checks the ten-minute cooldown: a just-started track drops out while another is cool, comes back
 * when it is the only choice, and is cool again once ten minutes have passed.
 */
package mc.ardacraft.ardamusic.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TrackHardCooldownTest {
    @Test
    void startedTracksSitOutTenMinutesUnlessNoneIsCool() {
        TrackHardCooldown cooldown = new TrackHardCooldown();
        cooldown.recordStart("a.ogg");
        long now = System.currentTimeMillis();
        assertEquals(List.of("b.ogg"), cooldown.filterPlayable(List.of("a.ogg", "b.ogg"), now));
        assertEquals(List.of("a.ogg"), cooldown.filterPlayable(List.of("a.ogg"), now));
        // The start was recorded before now was read, so now plus ten minutes reaches at least
        // COOLDOWN_MILLIS, and the >= test counts the track as cool.
        assertEquals(List.of("a.ogg", "b.ogg"), cooldown.filterPlayable(List.of("a.ogg", "b.ogg"), now + 10 * 60 * 1000L));
    }
}

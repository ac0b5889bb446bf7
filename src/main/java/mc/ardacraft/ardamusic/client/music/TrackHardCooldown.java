package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps a track that started recently out of the shuffle while other tracks are cool. */
final class TrackHardCooldown {
    private static final long COOLDOWN_MILLIS = 10 * 60 * 1000L;

    private final Map<String, Long> startedAt = new HashMap<>();

    void recordStart(String trackId) {
        startedAt.put(trackId, System.currentTimeMillis());
    }

    /** The playable tracks less those in cooldown, in order; all of them when none is cool. */
    List<String> filterPlayable(List<String> playable, long nowMillis) {
        List<String> cool = new ArrayList<>();
        for (String track : playable) {
            Long started = startedAt.get(track);
            if (started == null || nowMillis - started >= COOLDOWN_MILLIS) {
                cool.add(track);
            }
        }
        return cool.isEmpty() ? playable : cool;
    }

    void clear() {
        startedAt.clear();
    }
}

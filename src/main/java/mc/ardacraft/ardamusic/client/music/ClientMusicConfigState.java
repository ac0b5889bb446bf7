/*
 * Holds the parsed region and fallback settings. load lets Gson map the whole JSON object onto a
 * fresh instance, then copies its three fields across and swaps a null fallback or region map for
 * an empty one. Later lookups therefore never meet a null container. getRegion gives one region's
 * settings by id. The fallback getters give a world's own track list, or the shared list, together
 * with the shared fade and gap timings.
 */
package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** The parsed ardamusic/config.json; values the file leaves out are zero or empty. */
public final class ClientMusicConfigState {
    private static final Gson GSON = new Gson();

    /**
     * Gson builds the object through the no-argument constructor, so a file without
     * "showTrackInfo" keeps this true, unlike the zero defaults elsewhere.
     */
    public boolean showTrackInfo = true;
    private Fallback fallback = new Fallback();
    private Map<String, RegionMusicView> regions = Map.of();

    /**
     * The settings for one region id. priorityTrack is null when it is absent; fades and overlap
     * are in seconds, and the gaps are whole seconds.
     */
    public static final class RegionMusicView {
        public String priorityTrack;
        public List<String> tracks = List.of();
        public double fadeInSeconds;
        public double fadeOutSeconds;
        public double crossfadeOverlapSeconds;
        public int gapMinSeconds;
        public int gapMaxSeconds;
    }

    private static final class Fallback {
        private List<String> tracks = List.of();
        /** World id, such as minecraft:the_nether, to that world's own fallback list. */
        private Map<String, List<String>> worlds = Map.of();
        private double fadeInSeconds;
        private double fadeOutSeconds;
        private double crossfadeOverlapSeconds;
        private int gapMinSeconds;
        private int gapMaxSeconds;
    }

    public void load(JsonObject json) {
        ClientMusicConfigState parsed = GSON.fromJson(json, ClientMusicConfigState.class);
        this.showTrackInfo = parsed.showTrackInfo;
        // An explicit "fallback": null in the file sets the field to null, so it is replaced here;
        // an absent key already keeps the constructor's empty value.
        this.fallback = parsed.fallback == null ? new Fallback() : parsed.fallback;
        this.regions = parsed.regions == null ? Map.of() : parsed.regions;
    }

    public RegionMusicView getRegion(String regionId) {
        return regions.get(regionId);
    }

    /**
     * The world's own list wins only when it is present and non-empty; otherwise the shared list
     * is used. Example: with worlds {"minecraft:the_nether": ["nether/fire.ogg"]} and tracks
     * ["fallback/wind.ogg"], the nether gets fire and the overworld gets wind.
     */
    public List<String> getEffectiveFallbackTracks(String worldId) {
        List<String> own = fallback.worlds == null ? null : fallback.worlds.get(worldId);
        if (own != null && !own.isEmpty()) {
            return own;
        }
        return fallback.tracks == null ? List.of() : fallback.tracks;
    }

    public double getFallbackFadeInSeconds() {
        return fallback.fadeInSeconds;
    }

    public double getFallbackFadeOutSeconds() {
        return fallback.fadeOutSeconds;
    }

    public double getFallbackCrossfadeOverlapSeconds() {
        return fallback.crossfadeOverlapSeconds;
    }

    public int getFallbackGapMinSeconds() {
        return fallback.gapMinSeconds;
    }

    public int getFallbackGapMaxSeconds() {
        return fallback.gapMaxSeconds;
    }
}

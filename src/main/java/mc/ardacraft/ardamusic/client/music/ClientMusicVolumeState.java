/*
 * Keeps per-track volumes. Each load clears the map and refills it from "volumes", so a track
 * dropped from the file returns to full volume. getVolume gives 1.0 for an unlisted track. Values
 * are stored as written.
 */
package mc.ardacraft.ardamusic.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** Per-track volumes from the config's "volumes": track id to a volume from 0 to 1. */
public final class ClientMusicVolumeState {
    private final Map<String, Float> volumes = new HashMap<>();

    public void load(JsonObject config) {
        volumes.clear();
        // This is null when the key is absent, and it throws if "volumes" is not an object.
        JsonObject section = config.getAsJsonObject("volumes");
        if (section != null) {
            for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
                volumes.put(entry.getKey(), entry.getValue().getAsFloat());
            }
        }
    }

    public float getVolume(String trackId) {
        return volumes.getOrDefault(trackId, 1.0F);
    }
}

/*
 * Joins the mod's client side to Fabric. One config state, one volume state, one library over
 * ardamusic/music and one region music runtime are created once and shared through the static
 * getters. Init registers an unbound skip key and an end-of-tick handler that hands every pending
 * skip to the runtime before ticking it. It also stops playback when the client stops and adds a
 * reload listener that rereads ardamusic/config.json. Each reload fills the config and volume
 * states from the same JSON object before the runtime is told of the change.
 */
package mc.ardacraft.ardamusic.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mc.ardacraft.ardamusic.client.music.ClientMusicConfigState;
import mc.ardacraft.ardamusic.client.music.ClientMusicLibrary;
import mc.ardacraft.ardamusic.client.music.ClientMusicVolumeState;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public final class ArdaMusicClient implements ClientModInitializer {
    /** Paths inside the game directory, which is the working directory. */
    private static final Path CONFIG_PATH = Path.of("ardamusic", "config.json");
    private static final Path MUSIC_DIR = Path.of("ardamusic", "music");
    /** GLFW's code for an unbound key. */
    private static final int UNBOUND_KEY = -1;

    /**
     * These single instances serve the whole client: TrackInfoOverlay and the tests reach them
     * only through the getters below, so replacing one would split that shared state.
     */
    private static final ClientMusicConfigState MUSIC_CONFIG_STATE = new ClientMusicConfigState();
    private static final ClientMusicVolumeState MUSIC_VOLUME_STATE = new ClientMusicVolumeState();
    private static final ClientMusicLibrary MUSIC_LIBRARY = new ClientMusicLibrary(MUSIC_DIR);
    private static final RegionMusicRuntime REGION_MUSIC_RUNTIME = new RegionMusicRuntime();

    public static ClientMusicConfigState getMusicConfigState() {
        return MUSIC_CONFIG_STATE;
    }

    public static ClientMusicVolumeState getMusicVolumeState() {
        return MUSIC_VOLUME_STATE;
    }

    public static ClientMusicLibrary getMusicLibrary() {
        return MUSIC_LIBRARY;
    }

    public static RegionMusicRuntime getRegionMusicRuntime() {
        return REGION_MUSIC_RUNTIME;
    }

    @Override
    public void onInitializeClient() {
        // The key starts unbound, so skipping does nothing until the player assigns a key in the
        // controls.
        class_304 skipKey = KeyBindingHelper.registerKeyBinding(
            new class_304("key.ardamusic.skip", UNBOUND_KEY, "category.ardamusic"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each true result skips once, so every press pending for the binding is handled
            // before the tick below.
            while (skipKey.method_1436()) {
                REGION_MUSIC_RUNTIME.skipCurrentTrack();
            }
            // The runtime ticks after the skips, so a skip takes effect in the same client tick.
            REGION_MUSIC_RUNTIME.tick(client);
        });
        // Closing the client stops the runtime's music rather than leaving it to run on during
        // shutdown.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> REGION_MUSIC_RUNTIME.stopPlayback());
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return new class_2960("ardamusic", "config");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // The resource manager is ignored, because the config comes from the file in the
                // game directory and not from resource packs.
                reloadConfig();
            }
        });
    }

    /**
     * A missing file gives an empty object, so every setting falls to its default and every track
     * plays at volume 1. A read error escapes as UncheckedIOException, and malformed JSON or a
     * top-level non-object throws from the parse. In all three cases the states below are left
     * unchanged, because they load only after parsing succeeds.
     */
    private static void reloadConfig() {
        JsonObject json = new JsonObject();
        try {
            if (Files.isRegularFile(CONFIG_PATH)) {
                json = JsonParser.parseString(Files.readString(CONFIG_PATH)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Both states load before the runtime is told, so its three callbacks see the new regions
        // and volumes together. The test reloadChangesVolumesAndTracksAtOnce hears a new volume
        // straight after the reload, with no tick in between.
        MUSIC_CONFIG_STATE.load(json);
        MUSIC_VOLUME_STATE.load(json);
        REGION_MUSIC_RUNTIME.onConfigUpdated();
        REGION_MUSIC_RUNTIME.onVolumesUpdated();
        REGION_MUSIC_RUNTIME.onResourceReload();
    }
}

// Stand-in for the game's launcher: the game's part and no more. Runs in the game directory, loads the
// mod through its client entrypoint, then reads commands (see README.md) from standard input.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicPreviewState;
import mc.ardacraft.ardamusic.client.music.RegionMusicRuntime;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Region;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class Main {
    /** Every line printed, for the tests to read. */
    public static final List<String> LOG = new ArrayList<>();
    private static final class_310 CLIENT = class_310.method_1551();
    private static int tickNumber;
    private static String lastStatus;
    private static class_2561 lastOverlay;

    private Main() {
    }

    /**
     * args is ignored here, whereas the game's Main parses its launch options from it.
     */
    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && command(line)) {
            // One command a line.
        }
        System.exit(0);
    }

    /** Loads the mod as the game does, then runs the reload listeners once, as at start-up. */
    public static void start() throws ReflectiveOperationException {
        ArdaRegionsClient.setRegionManager(new ClientRegionManager());
        ClientPlayNetworking.server = (channel, buf) ->
            print("packet " + channel + " " + buf.method_19772() + " " + buf.readBoolean());
        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
            Objects.requireNonNull(Main.class.getResourceAsStream("/fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the first client entrypoint runs, whereas Fabric Loader runs every one listed.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        ResourceManagerHelper.get(class_3264.field_14188).reload();
    }

    /** Runs one command; false for quit. */
    public static boolean command(String line) throws InterruptedException {
        String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
        RegionMusicRuntime runtime = ArdaMusicClient.getRegionMusicRuntime();
        switch (words[0]) {
            case "" -> {
            }
            case "world" -> {
                boolean none = words[1].equals("none");
                String[] id = words[1].split(":", 2);
                CLIENT.field_1687 = none ? null : new class_638(new class_2960(id[0], id[1]));
                CLIENT.field_1724 = none ? null : new class_746();
            }
            case "region" -> ArdaRegionsClient.getRegionManager().addRegion(new Region(words[1],
                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "move" -> CLIENT.field_1724.method_5814(Double.parseDouble(words[1]), 64, Double.parseDouble(words[2]));
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    tickNumber++;
                    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
                    printChanges(runtime);
                    Thread.sleep(50);
                }
            }
            case "skip" -> {
                for (class_304 key : KeyBindingHelper.KEYS) {
                    if (key.translationKey.equals("key.ardamusic.skip")) {
                        key.press();
                    }
                }
            }
            case "reload" -> ResourceManagerHelper.get(class_3264.field_14188).reload();
            case "preview" -> ClientMusicPreviewState.setActive(words[1].equals("on"));
            case "status" -> print("status=" + runtime.getStatus() + " | track=" + runtime.getCurrentTrackId()
                + " | region=" + runtime.getEffectiveRegionId() + " | scope=" + runtime.getPlaybackScopeId()
                + " | playing=" + runtime.isActivelyPlaying() + " | owns=" + runtime.ownsPlayback(CLIENT));
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(CLIENT);
                return false;
            }
            default -> print("unknown command: " + line);
        }
        return true;
    }

    private static void printChanges(RegionMusicRuntime runtime) {
        if (!Objects.equals(runtime.getStatus(), lastStatus)) {
            lastStatus = runtime.getStatus();
            print("status " + lastStatus);
        }
        if (CLIENT.field_1705.overlayMessage != lastOverlay) {
            lastOverlay = CLIENT.field_1705.overlayMessage;
            print("overlay " + (lastOverlay == null ? null : lastOverlay.getString()));
        }
    }

    private static void print(String message) {
        String line = "[tick " + tickNumber + "] " + message;
        LOG.add(line);
        System.out.println(line);
    }
}

// Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners that the game runs.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3264;
import net.minecraft.class_3300;

public final class ResourceManagerHelper {
    private static final ResourceManagerHelper CLIENT = new ResourceManagerHelper();
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    public static ResourceManagerHelper get(class_3264 type) {
        return CLIENT;
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** What the game does at start-up and on F3+T. */
    public void reload() {
        class_3300 manager = new class_3300() {
        };
        for (IdentifiableResourceReloadListener listener : listeners) {
            ((SimpleSynchronousResourceReloadListener) listener).method_14491(manager);
        }
    }
}

// Stand-in for Fabric API's client networking: each packet goes to the server that the launcher plays.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.function.BiConsumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class ClientPlayNetworking {
    public static BiConsumer<class_2960, class_2540> server = (channel, buf) -> {
    };

    private ClientPlayNetworking() {
    }

    public static void send(class_2960 channel, class_2540 buf) {
        server.accept(channel, buf);
    }
}

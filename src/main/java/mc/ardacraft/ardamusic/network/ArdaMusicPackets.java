package mc.ardacraft.ardamusic.network;

import net.minecraft.class_2960;

public final class ArdaMusicPackets {
    /** Client to server: the id of a track that started, then whether it is an in-game track. */
    public static final class_2960 REPORT_TRACK_STARTED = new class_2960("ardamusic", "report_track_started");

    private ArdaMusicPackets() {
    }
}

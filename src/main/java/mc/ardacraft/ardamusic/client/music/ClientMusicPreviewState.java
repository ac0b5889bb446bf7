package mc.ardacraft.ardamusic.client.music;

/** Whether a track preview is playing; region music is ducked while it is. */
public final class ClientMusicPreviewState {
    private static volatile boolean active;

    private ClientMusicPreviewState() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }
}

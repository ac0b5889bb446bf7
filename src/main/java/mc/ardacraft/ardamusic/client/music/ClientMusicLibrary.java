package mc.ardacraft.ardamusic.client.music;

import java.nio.file.Files;
import java.nio.file.Path;

/** The music folder: a track id is a path inside it, such as shire/theme.ogg. */
public final class ClientMusicLibrary {
    private final Path musicDir;

    public ClientMusicLibrary(Path musicDir) {
        this.musicDir = musicDir;
    }

    public Path resolveTrackPath(String trackId) {
        Path path = musicDir.resolve(trackId);
        return Files.isRegularFile(path) ? path : null;
    }

    public boolean hasTrack(String trackId) {
        return resolveTrackPath(trackId) != null;
    }
}

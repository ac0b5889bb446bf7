/*
 * Puts the runtime's current track on the action bar when showTrackInfo is on and a track is set.
 * The label is the id's last path segment with a trailing .ogg removed, matched
 * case-insensitively. For example, shire/theme.ogg becomes "Now playing: theme".
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.Locale;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** The "Now playing" line on the action bar. */
public final class TrackInfoOverlay {
    private TrackInfoOverlay() {
    }

    public static void showCurrentIfEnabled() {
        String trackId = ArdaMusicClient.getRegionMusicRuntime().getCurrentTrackId();
        if (!ArdaMusicClient.getMusicConfigState().showTrackInfo || trackId == null) {
            return;
        }
        // When the id has no slash, lastIndexOf gives -1, so the whole id is kept.
        String name = trackId.substring(trackId.lastIndexOf('/') + 1);
        if (name.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            name = name.substring(0, name.length() - ".ogg".length());
        }
        class_310.method_1551().field_1705.method_1758(class_2561.method_30163("Now playing: " + name), false);
    }
}

// Stand-in for Minecraft's MusicTracker: vanilla music plays until it is stopped.
package net.minecraft;

public class class_1142 {
    public boolean playing = true;

    public void method_4859() {
        playing = false;
    }
}

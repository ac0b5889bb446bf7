// Stand-in for Minecraft's MinecraftClient: the one client, its world, player, HUD and music tracker.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public class_638 field_1687;
    public class_746 field_1724;
    public final class_329 field_1705 = new class_329();
    private final class_1142 musicTracker = new class_1142();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }
}

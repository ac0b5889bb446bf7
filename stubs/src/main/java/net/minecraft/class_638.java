// Stand-in for Minecraft's ClientWorld: a world known by its registry key.
package net.minecraft;

public class class_638 {
    private final class_5321<class_638> registryKey;

    public class_638(class_2960 id) {
        this.registryKey = new class_5321<>(id);
    }

    public class_5321<class_638> method_27983() {
        return registryKey;
    }
}

// Stand-in for Minecraft's ResourceManager, which a reload listener receives.
package net.minecraft;

public interface class_3300 {
}

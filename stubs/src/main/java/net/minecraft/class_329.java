// Stand-in for Minecraft's InGameHud: keeps the last action-bar (overlay) message.
package net.minecraft;

public class class_329 {
    public class_2561 overlayMessage;

    public void method_1758(class_2561 message, boolean tinted) {
        overlayMessage = message;
    }
}

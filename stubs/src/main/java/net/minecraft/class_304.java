// Stand-in for Minecraft's KeyBinding: counts presses; wasPressed takes one at a time.
package net.minecraft;

public class class_304 {
    public final String translationKey;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
    }

    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}

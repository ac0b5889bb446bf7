// Stand-in for Minecraft's ClientPlayerEntity: only its position.
package net.minecraft;

public class class_746 {
    private double x;
    private double z;

    public double method_23317() {
        return x;
    }

    public double method_23321() {
        return z;
    }

    /**
     * The y argument is dropped, whereas Minecraft's entity stores it.
     */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.z = z;
    }
}

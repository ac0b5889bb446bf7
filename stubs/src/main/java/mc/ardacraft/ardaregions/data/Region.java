// Stand-in for ArdaRegions' Region: an id and a rectangle in x/z.
package mc.ardacraft.ardaregions.data;

public class Region {
    private final String id;
    private final double minX;
    private final double minZ;
    private final double maxX;
    private final double maxZ;

    public Region(String id, double minX, double minZ, double maxX, double maxZ) {
        this.id = id;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
    }

    public String getId() {
        return id;
    }

    public boolean contains(double x, double z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public double area() {
        return (maxX - minX) * (maxZ - minZ);
    }
}

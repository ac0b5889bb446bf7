// Stand-in for the ArdaRegions mod's client: its region manager, null until set up.
package mc.ardacraft.ardaregions.client;

public final class ArdaRegionsClient {
    private static ClientRegionManager regionManager;

    private ArdaRegionsClient() {
    }

    public static ClientRegionManager getRegionManager() {
        return regionManager;
    }

    public static void setRegionManager(ClientRegionManager manager) {
        regionManager = manager;
    }
}

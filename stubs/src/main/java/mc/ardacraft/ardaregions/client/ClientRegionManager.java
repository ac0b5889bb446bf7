// Stand-in for ArdaRegions' ClientRegionManager: the regions that hold the player, from its position.
package mc.ardacraft.ardaregions.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Region;
import net.minecraft.class_310;
import net.minecraft.class_746;

public class ClientRegionManager {
    private final Map<String, Region> regions = new LinkedHashMap<>();

    public void addRegion(Region region) {
        regions.put(region.getId(), region);
    }

    /** Outermost (largest) first, deepest last. */
    public List<Region> getCurrentRegionChain() {
        class_746 player = class_310.method_1551().field_1724;
        List<Region> chain = new ArrayList<>();
        if (player == null) {
            return chain;
        }
        for (Region region : regions.values()) {
            if (region.contains(player.method_23317(), player.method_23321())) {
                chain.add(region);
            }
        }
        chain.sort(Comparator.comparingDouble(Region::area).reversed());
        return chain;
    }

    public Region getCurrentDeepestRegion() {
        List<Region> chain = getCurrentRegionChain();
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }
}

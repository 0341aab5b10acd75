// Stand-in for JourneyMap's MapType: a kind of map (day) of a dimension.
package journeymap.client.model.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MapType(String name, ResourceKey<Level> dimension) {
    public static MapType day(ResourceKey<Level> dimension) {
        return new MapType("day", dimension);
    }
}

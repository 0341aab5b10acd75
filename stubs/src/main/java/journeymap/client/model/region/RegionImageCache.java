// Stand-in for JourneyMap's RegionImageCache: updating textures writes one blank PNG placeholder per dirty
// region into the JourneyMap world folder.
package journeymap.client.model.region;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class RegionImageCache {
    public static final RegionImageCache INSTANCE = new RegionImageCache();

    private final Set<RegionCoord> dirty = ConcurrentHashMap.newKeySet();

    public void markDirty(RegionCoord region) {
        dirty.add(region);
    }

    public void updateTextures(boolean forceFlush, boolean async) {
        for (RegionCoord region : List.copyOf(dirty)) {
            dirty.remove(region);
            Path png = region.worldDir().toPath()
                    .resolve(region.mapType().dimension().identifier().toString().replace(':', '~'))
                    .resolve(region.mapType().name())
                    .resolve(region.regionX() + "," + region.regionZ() + ".png");
            try {
                Files.createDirectories(png.getParent());
                // Writes a blank 32 by 32 image with nothing drawn into it, unlike JourneyMap,
                // which paints rendered chunks into its region images.
                ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

// Stand-in for JourneyMap's FileHandler: the world's JourneyMap folder under the game folder while in a
// world (mp/<server name> or sp/<world folder>), else null.
package journeymap.client.io;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;

public final class FileHandler {
    private FileHandler() {
    }

    public static File getJMWorldDir(Minecraft mc) {
        if (mc.level == null) {
            return null;
        }
        ServerData server = mc.getCurrentServer();
        String world;
        if (server != null) {
            world = "mp/" + server.name.replaceAll("[^A-Za-z0-9._-]", "_");
        } else if (mc.hasSingleplayerServer()) {
            world = "sp/" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).getFileName();
        } else {
            return null;
        }
        File dir = new File(mc.gameDirectory, "journeymap/data/" + world);
        dir.mkdirs();
        return dir;
    }
}

// Stand-in for Fabric Loader: the game and config folders, the environment and the installed mods, all
// set by the host before it calls the entrypoints.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
    private Path gameDir = Path.of(".");
    private EnvType environmentType = EnvType.CLIENT;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void setEnvironmentType(EnvType environmentType) {
        this.environmentType = environmentType;
    }

    /** Replaces the installed mods: id to version. */
    public void setMods(Map<String, String> versionsById) {
        mods.clear();
        versionsById.forEach((id, version) -> mods.put(id, new ModContainer(version)));
    }
}

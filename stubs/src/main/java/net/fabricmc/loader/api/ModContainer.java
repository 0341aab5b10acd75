// Stand-in for Fabric Loader's ModContainer: an installed mod and its version.
package net.fabricmc.loader.api;

public final class ModContainer {
    private final ModMetadata metadata;

    /**
     * Fabric Loader's ModContainer is an interface; this stub takes a version string.
     */
    public ModContainer(String version) {
        this.metadata = new ModMetadata(new Version(version));
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public record ModMetadata(Version version) {
        public Version getVersion() {
            return version;
        }
    }

    public record Version(String friendlyString) {
        public String getFriendlyString() {
            return friendlyString;
        }
    }
}

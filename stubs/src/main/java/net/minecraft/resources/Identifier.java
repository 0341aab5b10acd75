// Stand-in for Minecraft's Identifier: a namespaced id such as minecraft:overworld.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "overworld" gives minecraft:overworld. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        // A leading colon throws here, while Minecraft reads ":stone" as minecraft:stone.
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

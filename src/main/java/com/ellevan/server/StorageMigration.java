package com.ellevan.server;

import java.nio.file.Path;

/**
 * Command-line entry point that migrates the tile storage under the given folder.
 * Example: java -cp ... StorageMigration /path/to/server/ellevan
 */
public final class StorageMigration {
    private StorageMigration() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly one argument is required; anything else prints usage and exits with status 1.
        if (args.length != 1) {
            System.err.println("Usage: StorageMigration <path-to-ellevan-folder>");
            System.exit(1);
        }
        Path root = Path.of(args[0]);
        // Runs without a running server, using the shared cache instance against the given root.
        int migrated = ServerTileCache.get().migrateStorage(root);
        System.out.println("Migrated " + migrated + " tiles under " + root.toAbsolutePath());
    }
}

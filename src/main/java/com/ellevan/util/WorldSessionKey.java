/*
 * Builds string keys that identify a world's storage. A session tag joins the sanitized level name
 * and the unsigned seed, and is prefixed by a normalized remote host or by "integrated"; the
 * legacy forms omit the tag. normalizeHost lowercases the host, strips the scheme, brackets,
 * default port and zone id, and folds loopback forms into one value.
 */
package com.ellevan.util;

public final class WorldSessionKey {

    private WorldSessionKey() {}

    /**
     * The seed is printed unsigned, so -1 becomes 18446744073709551615 and the tag carries no
     * minus sign.
     */
    public static String sessionTag(String levelName, long seed) {
        return sanitize(levelName) + "@" + Long.toUnsignedString(seed);
    }

    public static String forRemote(String host, String sessionTag) {
        return "remote:" + normalizeHost(host) + ":" + sessionTag;
    }

    public static String forIntegrated(String sessionTag) {
        return "integrated:" + sessionTag;
    }

    public static String legacyRemote(String host) {
        return "remote:" + normalizeHost(host);
    }

    public static String legacyIntegrated() {
        return "integrated";
    }

    public static String normalizeHost(String host) {
        if (host == null || host.isEmpty()) {
            return "unknown";
        }
        String h = host.trim().toLowerCase();
        if (h.startsWith("minecraft://")) {
            h = h.substring("minecraft://".length());
        }
        // Bracketed IPv6 like "[::1]:25570" is unwrapped to "::1:25570"; a port is kept only when
        // it follows the bracket with a colon and is not the default 25565.
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            // Requires at least one character inside the brackets; "[]" is left unchanged.
            if (end > 1) {
                String inner = h.substring(1, end);
                String rest = h.substring(end + 1);
                // For "[::1]:25565", rest ":25565" loses its default port, leaving "::1", which
                // then becomes "localhost".
                h = stripZoneId(inner) + (rest.startsWith(":") ? stripDefaultPort(rest) : "");
            }
        }
        // "example.org:25565" becomes "example.org"; a bare IPv6 address has several colons and is
        // left alone.
        h = stripDefaultPort(h);
        h = stripZoneId(h);
        // All loopback forms collapse to one key, so the same local server maps to the same storage.
        if (isLoopback(h)) {
            return "localhost";
        }
        return h;
    }

    private static String stripZoneId(String host) {
        int pct = host.indexOf('%');
        return pct >= 0 ? host.substring(0, pct) : host;
    }

    private static String stripDefaultPort(String host) {
        // Exactly one colon is required, since in bare IPv6 the last group is not a port.
        long colons = host.chars().filter(c -> c == ':').count();
        if (colons != 1) {
            return host;
        }
        int idx = host.lastIndexOf(':');
        String port = host.substring(idx + 1);
        if (port.equals("25565")) {
            return host.substring(0, idx);
        }
        return host;
    }

    private static boolean isLoopback(String host) {
        return "localhost".equals(host)
            || "127.0.0.1".equals(host)
            || "0.0.0.0".equals(host)
            || "::1".equals(host)
            || "0:0:0:0:0:0:0:1".equals(host)
            || host.startsWith("127.");
    }

    private static String sanitize(String name) {
        // Missing names fall back to "world"; ':' is the key's own separator and is replaced, as
        // are '/' and '\'.
        if (name == null || name.isEmpty()) {
            return "world";
        }
        return name.replace(':', '_').replace('/', '_').replace('\\', '_');
    }
}

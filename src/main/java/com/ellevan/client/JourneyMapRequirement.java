/*
 * On the client only, reads the installed journeymap mod's version at pre-launch and throws unless
 * its major version is at least 6. Any other environment returns at once.
 */
package com.ellevan.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class JourneyMapRequirement implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
            return;
        }
        // A missing mod becomes the text "(not installed)", which has no leading digits, so the
        // check below fails and the message shows that text.
        String installed = FabricLoader.getInstance()
                .getModContainer("journeymap")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("(not installed)");
        if (isJourneyMap6OrNewer(installed)) {
            return;
        }
        throw new RuntimeException("JourneyMap 6.0 or newer is required (JourneyMap 6.0 以降が必要です). Installed: " + installed);
    }

    static boolean isJourneyMap6OrNewer(String version) {
        if (version == null || version.isBlank()) {
            return false;
        }
        // Example: "1.20.1-6.0.0+fabric" is cut at '+' to "1.20.1-6.0.0", the "1.20.1" head is
        // dropped to leave "6.0.0", and the leading digits "6" give true. "5.9.7" gives 5 and
        // false.
        String jm = version;
        int plus = jm.indexOf('+');
        if (plus >= 0) {
            jm = jm.substring(0, plus);
        }
        // Drop a leading Minecraft version prefix such as "1.20.1-" or "26.1-"
        int dash = jm.indexOf('-');
        // Heads not starting with "1." or "26.", as in "6.0-beta", are kept because they are the
        // version itself. A string starting with '-' is left whole.
        if (dash > 0) {
            String head = jm.substring(0, dash);
            if (head.startsWith("1.") || head.startsWith("26.")) {
                jm = jm.substring(dash + 1);
            }
        }

        int majorEnd = 0;
        while (majorEnd < jm.length() && Character.isDigit(jm.charAt(majorEnd))) {
            majorEnd++;
        }
        if (majorEnd == 0) {
            return false;
        }
        try {
            return Integer.parseInt(jm.substring(0, majorEnd)) >= 6;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

/*
 * Checks the version test that gates launch on JourneyMap 6 or newer. The major number is read
 * after an optional Minecraft version prefix and before any build metadata.
 */
package com.ellevan.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JourneyMapRequirementTest {
    @Test
    void readsTheMajorVersionBehindMinecraftPrefixesAndMetadata() {
        // "26.1-6.0.0" reads as major 6 after the prefix, and "12.1.0" with no prefix reads as 12.
        assertTrue(JourneyMapRequirement.isJourneyMap6OrNewer("26.1-6.0.0"));
        assertTrue(JourneyMapRequirement.isJourneyMap6OrNewer("1.20.1-6.0.0+fabric"));
        assertTrue(JourneyMapRequirement.isJourneyMap6OrNewer("12.1.0"));
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer("26.1-5.10.3+fabric"));
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer("5.9"));
    }

    @Test
    void refusesBlankMalformedAndOverlongVersions() {
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer(null));
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer("  "));
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer("-6.0"));
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer("beta-6"));
        assertFalse(JourneyMapRequirement.isJourneyMap6OrNewer("99999999999.0"));
    }
}

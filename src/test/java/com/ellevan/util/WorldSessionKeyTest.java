package com.ellevan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WorldSessionKeyTest {
    @Test
    void defaultPortsAreDroppedAndOthersKept() {
        // The host is trimmed and lowercased, and the default port 25565 is dropped.
        assertEquals("play.example.com", WorldSessionKey.normalizeHost(" Play.Example.com:25565 "));
        assertEquals("example.com:25566", WorldSessionKey.normalizeHost("minecraft://example.com:25566"));
        assertEquals("example.com:25570", WorldSessionKey.normalizeHost("example.com:25570"));
        // An empty host becomes "unknown".
        assertEquals("unknown", WorldSessionKey.normalizeHost(""));
    }

    @Test
    void bracketedIpv6IsUnwrappedAndLoopbackFormsCollapse() {
        assertEquals("2001:db8::1", WorldSessionKey.normalizeHost("[2001:db8::1]"));
        // The brackets go, so the port is joined to the address with only a colon.
        assertEquals("2001:db8::1:25570", WorldSessionKey.normalizeHost("[2001:db8::1]:25570"));
        assertEquals("localhost", WorldSessionKey.normalizeHost("[::1]"));
        assertEquals("localhost", WorldSessionKey.normalizeHost("127.0.1.1:25565"));
        // The zone id after % is dropped.
        assertEquals("fe80::1", WorldSessionKey.normalizeHost("[fe80::1%eth0]"));
        assertEquals("localhost", WorldSessionKey.normalizeHost("0:0:0:0:0:0:0:1"));
    }
}

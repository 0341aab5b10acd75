package com.ellevan.client.apply;

/**
 * Marks the calling thread while a received tile is written into JourneyMap, so the mixins can tell
 * that write from local mapping and do not upload it again.
 */
public final class RemoteApplyGate {
    /**
     * Kept per thread, so a write on another thread is never taken for a remote apply; every
     * thread starts unmarked.
     */
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);

    private RemoteApplyGate() {
    }

    /** Runs the action with the mark set; the previous state comes back even when it throws. */
    public static void runApplyingRemote(Runnable action) {
        // Restoring the saved value keeps an outer mark set when calls nest.
        boolean previous = APPLYING.get();
        APPLYING.set(true);
        try {
            action.run();
        } finally {
            APPLYING.set(previous);
        }
    }

    public static boolean isApplyingRemote() {
        return APPLYING.get();
    }
}

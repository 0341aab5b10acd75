// Stand-in for Minecraft's BlockableEventLoop: work handed to the client or the server runs at its next tick.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BlockableEventLoop {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) {
        // Always queues, where Minecraft may run the task at once when called on its own thread.
        tasks.add(task);
    }

    /** Runs the tasks queued before this call; those they queue wait for the next tick. */
    public void runAllTasks() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            tasks.remove().run();
        }
    }
}

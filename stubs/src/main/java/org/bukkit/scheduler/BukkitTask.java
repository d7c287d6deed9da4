// Stand-in for Paper's BukkitTask: a scheduled task, due again every period ticks until cancelled
// (a period of 0 runs once).
package org.bukkit.scheduler;

public final class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long firstTick, long period) {
        this.runnable = runnable;
        this.nextTick = firstTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void runIfDue(long tick) {
        if (cancelled || nextTick > tick) {
            return;
        }
        if (period <= 0) {
            cancelled = true;
        }
        nextTick = tick + period;
        runnable.run();
    }
}

// Stand-in for the server's scheduler: a main thread ticking 20 times a second plus a worker pool; also Paper's Folia-style schedulers over the same tasks.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

final class Scheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler, RegionScheduler {
    private final StandInServer server;
    /** Waiting tasks by due tick (then id); guarded by itself, as are currentTick and running. */
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workers = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + this.workers.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    final Thread mainThread = new Thread(this::loop, "Server thread");
    private boolean running = true;
    private long currentTick;

    Scheduler(StandInServer server) {
        this.server = server;
        this.mainThread.setDaemon(true);
    }

    /** One scheduled piece of work (a period of 0 or less runs once); also Paper's ScheduledTask. */
    final class Task implements BukkitTask, ScheduledTask {
        final int id = Scheduler.this.ids.incrementAndGet();
        final Plugin owner;
        final boolean sync;
        final long period;
        Runnable work;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable work, boolean sync, long delay, long period) {
            this.owner = owner;
            this.work = work;
            this.sync = sync;
            this.nextRun = Math.max(0, delay);
            this.period = period;
        }

        @Override
        public int getTaskId() { return this.id; }

        @Override
        public void cancel() {
            this.cancelled = true;
            synchronized (Scheduler.this.queue) {
                Scheduler.this.queue.remove(this);
            }
        }

        void execute() {
            try {
                this.work.run();
            } catch (Throwable t) {
                String owner = this.owner == null ? "the server" : this.owner.getDescription().getFullName();
                Scheduler.this.server.getLogger().log(Level.WARNING, "Task #" + this.id + " for " + owner + " generated an exception", t);
            }
        }
    }

    void start() { this.mainThread.start(); }

    long currentTick() {
        synchronized (this.queue) {
            return this.currentTick;
        }
    }

    /** Blocks until the given tick's tasks have all run. */
    void awaitTick(long tick) throws InterruptedException {
        synchronized (this.queue) {
            while (this.currentTick < tick && this.running) this.queue.wait();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (true) {
            List<Task> due = new ArrayList<>();
            long tick;
            synchronized (this.queue) {
                if (!this.running) return;
                tick = this.currentTick + 1;
                while (!this.queue.isEmpty() && this.queue.peek().nextRun <= tick) due.add(this.queue.poll());
            }
            for (Task task : due) {
                if (task.cancelled) continue;
                if (task.sync) task.execute();
                else this.pool.execute(task::execute);
                if (task.period <= 0 || task.cancelled) continue;
                synchronized (this.queue) {
                    task.nextRun = tick + task.period;
                    this.queue.add(task);
                }
            }
            synchronized (this.queue) {
                this.currentTick = tick;
                this.queue.notifyAll();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) LockSupport.parkNanos(sleep);
            else next = System.nanoTime();
        }
    }

    void shutdown() {
        synchronized (this.queue) {
            this.running = false;
            this.queue.clear();
            this.queue.notifyAll();
        }
        this.pool.shutdown();
        try {
            this.pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Queues work (from a disabled plug-in: refused, as Bukkit does); an async task due now starts at once. */
    Task schedule(Plugin plugin, Runnable work, boolean sync, long delay, long period) {
        if (work == null) throw new IllegalArgumentException("Task cannot be null");
        return this.enqueue(new Task(plugin, work, sync, delay, period));
    }

    /** For tasks that are handed themselves when they run. */
    private Task scheduleSelf(Plugin plugin, Consumer<ScheduledTask> work, boolean sync, long delay, long period) {
        Task task = new Task(plugin, null, sync, delay, period);
        task.work = () -> work.accept(task);
        return this.enqueue(task);
    }

    private Task enqueue(Task task) {
        if (task.owner != null && !task.owner.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        if (!task.sync && task.nextRun <= 0) {
            this.pool.execute(task::execute);
            if (task.period <= 0) return task;
            task.nextRun = task.period;
        }
        synchronized (this.queue) {
            task.nextRun += this.currentTick;
            this.queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return this.schedule(plugin, task, true, 0, 0); }
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return this.schedule(plugin, task, false, 0, 0); }
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return this.schedule(plugin, task, true, delay, 0); }
    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return this.schedule(plugin, task, false, delay, 0); }
    /**
     * A negative period repeats every tick here, since Math.max raises it to 1. Bukkit raises only
     * a period of 0 to 1 and runs a task with a negative period once. The asynchronous timer below
     * does the same as this one.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return this.schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return this.schedule(plugin, task, false, delay, Math.max(1, period)); }

    /** Cancels every task of the plug-in (its running ones finish); also the Folia-style schedulers' cancelTasks. */
    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (this.queue) {
            this.queue.removeIf(t -> {
                if (t.owner == plugin) t.cancelled = true;
                return t.cancelled;
            });
        }
    }

    // Paper's Folia-style schedulers: global and region work runs on the main thread, async work in the pool.
    @Override
    public void execute(Plugin plugin, Runnable run) { this.schedule(plugin, run, true, 0, 0); }
    /**
     * A delay of 0 or less is accepted here and runs on the next tick, while Paper's global region
     * scheduler throws IllegalArgumentException for it. The same holds for an initial delay or
     * period of 0 or less in runAtFixedRate, where this stub raises the period to 1.
     */
    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) { return this.scheduleSelf(plugin, task, true, delayTicks, 0); }
    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return this.scheduleSelf(plugin, task, true, initialDelayTicks, Math.max(1, periodTicks));
    }
    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return this.scheduleSelf(plugin, task, false, 0, 0); }
    /**
     * Paper times async delays in real time, but here they count main-thread ticks. A delay of 120
     * ms waits (120 + 49) / 50 = 3 ticks, and lasts longer if ticks run late.
     */
    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) { return this.scheduleSelf(plugin, task, false, ticks(delay, unit), 0); }
    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return this.scheduleSelf(plugin, task, false, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)));
    }
    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) { return this.scheduleSelf(plugin, task, true, 0, 0); }
    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        return this.runDelayed(plugin, task, delayTicks);
    }
    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return this.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    /** Real time rounded up to whole ticks of 50 ms. */
    private static long ticks(long time, TimeUnit unit) { return (unit.toMillis(time) + 49) / 50; }

    /** Tasks that follow an entity: once it is gone, retired runs instead (and a repeating task stops); null when already gone. */
    EntityScheduler forEntity(Entity entity) {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) { return this.runAtFixedRate(plugin, t -> run.run(), retired, delay, 0) != null; }
            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) { return this.runAtFixedRate(plugin, task, retired, delayTicks, 0); }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                if (!entity.isValid()) return null;
                return Scheduler.this.scheduleSelf(plugin, t -> {
                    if (entity.isValid()) {
                        task.accept(t);
                        return;
                    }
                    t.cancel();
                    if (retired != null) retired.run();
                }, true, initialDelayTicks, periodTicks);
            }
        };
    }
}

// Stand-in for the game server: worlds, players, plug-in loading, events, commands and a 20 Hz main thread.
package stubserver;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.text.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.*;
import java.util.jar.*;
import java.util.logging.*;
import java.util.zip.*;
import net.md_5.bungee.api.chat.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.*;

public final class StubServer implements Server, PluginManager, BukkitScheduler, Server.Spigot {
    static final String VERSION = "1.21.4-R0.1-SNAPSHOT";

    final Path root;
    final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    /** Every player seen, by lower-case name; online or not (read from any thread). */
    final Map<String, StubPlayer> players = new ConcurrentSkipListMap<>();
    final Map<Integer, StubMap> maps = new HashMap<>();
    final CommandSender console = new ConsoleSender();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final Console verbs = new Console(this);
    private final Logger log = logger(null);

    private record Loaded(JavaPlugin plugin, String name, String version) {}
    private record Cmd(Loaded owner, Command command) {}
    private record Handler(Plugin plugin, Listener listener, EventPriority priority, boolean ignoreCancelled,
                           EventExecutor executor) {}

    private final List<Loaded> plugins = new ArrayList<>();
    private final Map<String, Cmd> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final int id = taskIds.incrementAndGet();
        final long period;
        long due;
        volatile boolean cancelled;
        Future<?> future;

        Task(Plugin plugin, Runnable run, long due, long period) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }

        void runSafely() {
            try {
                if (!cancelled) run.run();
            } catch (Throwable e) {
                log.log(Level.WARNING, "Task #" + id + " for " + name(plugin) + " generated an exception", e);
            }
        }
    }

    private final AtomicInteger taskIds = new AtomicInteger();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>((a, b) -> a.due != b.due
            ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final ExecutorService async = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Server async pool");
        t.setDaemon(true);
        return t;
    });
    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final Thread main = new Thread(this::loop, "Server thread");
    private final long[] tickTimes = new long[100];
    private volatile long tick;
    private volatile boolean stopping, halt;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final List<Consumer<String>> outputListeners = new CopyOnWriteArrayList<>();
    private final Object execLock = new Object();
    private volatile List<String> capture;

    private StubServer(Path root) {
        this.root = root;
        for (World.Environment env : World.Environment.values()) {
            String name = env == World.Environment.NORMAL ? "world" : "world_" + env.name().toLowerCase(Locale.ROOT);
            worlds.put(name, new StubWorld(this, name, env));
        }
    }

    // ---- lifecycle ----

    /** Creates the worlds, starts the main thread, loads and enables the jars in root/plugins. */
    public static StubServer start(Path root) {
        StubServer s = new StubServer(root.toAbsolutePath());
        Bukkit.setServer(s);
        s.log.info("Starting the game server stand-in " + VERSION);
        s.main.start();
        s.onMain(s::loadJars);
        s.log.info("Done! Type \"help\" for the console verbs.");
        return s;
    }

    /** Loads and enables the plug-in whose plugin.yml this class loader holds; its jar is taken as plugins/name-version.jar. */
    public void loadFromClasspath(ClassLoader loader) {
        onMain(() -> {
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                if (in == null) throw new IllegalArgumentException("No plugin.yml on the class path");
                Map<?, ?> yml = new Yaml().load(in);
                File jar = root.resolve("plugins").resolve(yml.get("name") + "-" + yml.get("version") + ".jar").toFile();
                enable(load(yml, loader, jar, loader::getResourceAsStream));
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load the plug-in from the class path", e);
            }
        });
    }

    /** Runs one console line on the main thread and returns the output lines printed meanwhile. */
    public List<String> exec(String line) {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        synchronized (execLock) {
            capture = lines;
            try {
                onMain(() -> verbs.run(line));
            } catch (IllegalStateException stopped) {
                out("Error: the server is stopped");
            } finally {
                capture = null;
            }
        }
        return new ArrayList<>(lines);
    }

    public void addOutputListener(Consumer<String> listener) { outputListeners.add(listener); }

    /** Disables the plug-ins and ends the main thread and the task pool. */
    public void stop() {
        if (isPrimaryThread()) shutdown();
        else if (!isStopped()) {
            try {
                onMain(this::shutdown);
            } catch (RuntimeException alreadyStopping) {
                // the main thread is ending anyway
            }
            awaitStop(Duration.ofSeconds(30));
        }
    }

    public boolean isStopped() { return stopped.getCount() == 0; }

    public boolean awaitStop(Duration timeout) {
        try {
            return stopped.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void shutdown() {
        if (stopping) return;
        stopping = true;
        log.info("Stopping the server");
        List<Loaded> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (Loaded l : reversed) disablePlugin(l.plugin);
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow();
        } catch (InterruptedException e) {
            async.shutdownNow();
        }
        log.info("Server stopped");
        halt = true;
    }

    /** Runs the job on the main thread (directly when already there) and waits for it. */
    void onMain(Runnable job) {
        if (isPrimaryThread()) {
            job.run();
            return;
        }
        if (halt || isStopped()) throw new IllegalStateException("the server is stopped");
        FutureTask<Void> f = new FutureTask<>(job, null);
        inbox.add(f);
        try {
            f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    private void loop() {
        long next = System.nanoTime();
        try {
            while (!halt) {
                long now = System.nanoTime();
                if (now >= next) {
                    try {
                        tick();
                    } catch (Throwable e) {
                        log.log(Level.SEVERE, "Exception in tick " + tick, e);
                    }
                    next += 50_000_000L;
                    if (now - next > 2_000_000_000L) next = now;
                    continue;
                }
                Runnable job = inbox.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            }
        } catch (InterruptedException ignored) {
            // ends the loop
        } finally {
            halt = true;
            for (Runnable left; (left = inbox.poll()) != null; ) if (left instanceof Future<?> f) f.cancel(false);
            stopped.countDown();
        }
    }

    private void tick() {
        long t = ++tick;
        tickTimes[(int) (t % tickTimes.length)] = System.nanoTime();
        for (StubWorld w : worlds.values()) w.tick();
        for (StubPlayer p : players.values()) if (p.online) p.tick();
        while (!halt) {
            Task task;
            synchronized (tasks) {
                task = tasks.peek();
                if (task == null || task.due > t) break;
                tasks.poll();
            }
            task.runSafely();
            if (task.period > 0 && !task.cancelled) {
                task.due = t + task.period;
                synchronized (tasks) { tasks.add(task); }
            }
        }
    }

    // ---- output ----

    /** Prints a line to stdout and every listener, and into the running exec's answer. */
    void out(String text) {
        for (String line : text.split("\n", -1)) {
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
            List<String> c = capture;
            if (c != null) c.add(line);
            for (Consumer<String> l : outputListeners) l.accept(line);
        }
    }

    /** A logger printing [HH:mm:ss LEVEL] [prefix] message lines, with stack traces. */
    Logger logger(String prefix) {
        Logger l = new Logger(prefix == null ? "Server" : prefix, null) {
            @Override
            public void log(LogRecord r) {
                if (!isLoggable(r.getLevel())) return;
                String msg = r.getParameters() == null ? r.getMessage() : MessageFormat.format(r.getMessage(), r.getParameters());
                out(String.format("[%tT %s] %s%s", new Date(r.getMillis()), r.getLevel().getName(),
                        prefix == null ? "" : "[" + prefix + "] ", msg));
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    out(sw.toString().stripTrailing());
                }
            }
        };
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        return l;
    }

    static String strip(String legacy) { return legacy.replaceAll("\u00a7.", ""); }

    private final class ConsoleSender implements CommandSender {
        @Override public void sendMessage(String message) { out(strip(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public Spigot spigot() { return components -> out(BaseComponent.toPlainText(components)); }
    }

    // ---- plug-ins ----

    private void loadJars() {
        File dir = root.resolve("plugins").toFile();
        dir.mkdirs();
        File[] updates = new File(dir, "update").listFiles((d, n) -> n.endsWith(".jar"));
        for (File u : updates == null ? new File[0] : updates) {
            File target = new File(dir, u.getName());
            if (!target.isFile()) continue;
            try {
                Files.move(u.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                log.info("Updated " + target.getName() + " from the update folder");
            } catch (IOException e) {
                log.log(Level.SEVERE, "Could not move " + u + " over " + target, e);
            }
        }
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Jars load and enable in file-name order; the game orders them by the depend, softdepend
        // and loadbefore lists in plugin.yml, which are not read here.
        Arrays.sort(jars);
        List<Loaded> loaded = new ArrayList<>();
        for (File jar : jars) {
            try {
                Function<String, InputStream> resources = name -> readJarEntry(jar, name);
                InputStream yml = resources.apply("plugin.yml");
                if (yml == null) throw new IOException("Jar does not contain plugin.yml");
                URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                loaded.add(load(new Yaml().load(yml), cl, jar, resources));
            } catch (Exception | LinkageError e) {
                log.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + dir + "'", e);
            }
        }
        loaded.forEach(this::enable);
    }

    private static InputStream readJarEntry(File jar, String name) {
        try (JarFile jf = new JarFile(jar)) {
            ZipEntry e = jf.getEntry(name);
            return e == null ? null : new ByteArrayInputStream(jf.getInputStream(e).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    private Loaded load(Map<?, ?> yml, ClassLoader loader, File jar, Function<String, InputStream> resources)
            throws ReflectiveOperationException {
        String name = String.valueOf(yml.get("name")), version = String.valueOf(yml.get("version"));
        if (yml.get("name") == null || yml.get("main") == null) throw new IllegalArgumentException("plugin.yml lacks name or main");
        Class<?> mainClass = Class.forName(String.valueOf(yml.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        Loaded l = new Loaded(plugin, name, version);
        plugin.init(this, jar, root.resolve("plugins").resolve(name).toFile(), logger(name), resources);
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((cmd, spec) -> {
                Cmd c = new Cmd(l, new Command(String.valueOf(cmd)));
                // Only the bare name and the aliases are registered; the game also registers each
                // command under the plug-in's name followed by a colon.
                commands.put(String.valueOf(cmd).toLowerCase(Locale.ROOT), c);
                Object aliases = spec instanceof Map<?, ?> m ? m.get("aliases") : null;
                for (Object a : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                    commands.putIfAbsent(String.valueOf(a).toLowerCase(Locale.ROOT), c);
                }
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, spec) -> {
                Object def = spec instanceof Map<?, ?> m ? m.get("default") : null;
                if (def != null) permissionDefaults.put(String.valueOf(perm), String.valueOf(def).toLowerCase(Locale.ROOT));
            });
        }
        plugins.add(l);
        plugin.getLogger().info("Loading " + name + " v" + version);
        return l;
    }

    private void enable(Loaded l) {
        l.plugin.getLogger().info("Enabling " + l.name + " v" + l.version);
        try {
            l.plugin.setEnabled(true);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while enabling " + l.name + " v" + l.version, e);
            disablePlugin(l.plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        Loaded l = loaded(plugin);
        plugin.getLogger().info("Disabling " + l.name + " v" + l.version);
        try {
            l.plugin.setEnabled(false);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while disabling " + l.name + " v" + l.version, e);
        }
        synchronized (tasks) {
            tasks.removeIf(t -> {
                if (t.plugin == plugin) t.cancelled = true;
                return t.plugin == plugin;
            });
        }
        asyncTasks.removeIf(t -> {
            if (t.plugin == plugin) t.cancel();
            return t.plugin == plugin;
        });
        unregisterAll(plugin);
    }

    private Loaded loaded(Plugin plugin) {
        for (Loaded l : plugins) if (l.plugin == plugin) return l;
        throw new IllegalArgumentException("Not a plug-in of this server: " + plugin);
    }

    private String name(Plugin plugin) {
        Loaded l = loaded(plugin);
        return l.name + " v" + l.version;
    }

    // ---- commands and permissions ----

    /** Runs a plug-in command line (a leading "/" is allowed); false when no plug-in has that command. */
    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        Cmd c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (c == null) return false;
        if (!c.owner.plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin " + c.owner.name + " - plugin is disabled.");
            return true;
        }
        try {
            // The boolean from onCommand is ignored and the command's permission is not checked
            // first; the game checks that permission and, on false, sends the usage text from
            // plugin.yml.
            c.owner.plugin.onCommand(sender, c.command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + line.trim() + "' in plugin "
                    + c.owner.name + " v" + c.owner.version, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Tab completions of a command line; a trailing space means an empty last argument. */
    List<String> complete(CommandSender sender, String line) {
        String text = line.replaceFirst("^ */", "").stripLeading();
        int space = text.indexOf(' ');
        List<String> out = new ArrayList<>();
        if (space < 0) {
            for (String label : commands.keySet()) if (label.startsWith(text.toLowerCase(Locale.ROOT))) out.add(label);
            Collections.sort(out);
            return out;
        }
        String label = text.substring(0, space);
        String[] args = text.substring(space + 1).split(" ", -1);
        Cmd c = commands.get(label.toLowerCase(Locale.ROOT));
        if (c == null || !c.owner.plugin.isEnabled()) return out;
        List<String> answer = c.owner.plugin.onTabComplete(sender, c.command, label, args);
        // A null answer gives no completions here, while the game then offers the names of online
        // players.
        return answer != null ? answer : out;
    }

    /** Granted or denied explicitly, else the plugin.yml default (op when none is declared). */
    boolean permits(StubPlayer p, String permission) {
        Boolean granted = p.grants.get(permission);
        if (granted != null) return granted;
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling "not op" is read as non-op; the game also takes forms such as
            // "!op" and "notop", which this switch treats as op.
            case "not op" -> !p.op;
            default -> p.op;
        };
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; the game also registers annotated handlers
        // declared private or protected in the listener's own class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, eh.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (ReflectiveOperationException ex) {
                    throw new HandlerFailure(ex instanceof InvocationTargetException ? ex.getCause() : ex);
                }
            }, plugin, eh.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        List<Handler> list = handlers.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>());
        list.add(new Handler(plugin, listener, priority, ignoreCancelled, executor));
        list.sort((a, b) -> a.priority.compareTo(b.priority));
    }

    /** Used by HandlerList.unregisterAll. */
    public void unregisterAll(Plugin plugin) {
        for (List<Handler> list : handlers.values()) list.removeIf(h -> h.plugin == plugin);
    }

    private static final class HandlerFailure extends RuntimeException {
        HandlerFailure(Throwable cause) { super(cause); }
    }

    /** Hands the event to the handlers of its exact class, LOWEST first. */
    <T extends Event> T fire(T event) {
        // Handlers run on whatever thread fires; the game throws when a synchronous event is fired
        // off the main thread.
        for (Handler h : handlers.getOrDefault(event.getClass(), List.of())) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor.execute(h.listener, event);
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + name(h.plugin),
                        e instanceof HandlerFailure ? e.getCause() : e);
            }
        }
        return event;
    }

    // ---- scheduler ----

    private Task schedule(Plugin plugin, Runnable run, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, run, tick + Math.max(1, delay), period);
        synchronized (tasks) { tasks.add(t); }
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, r, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable run) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, run, 0, 0);
        asyncTasks.add(t);
        // At most four async tasks run at once here and further ones wait in a queue, whereas the
        // game's scheduler starts more threads.
        t.future = async.submit(() -> {
            try {
                t.runSafely();
            } finally {
                asyncTasks.remove(t);
            }
        });
        return t;
    }

    // ---- Server ----

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public File getUpdateFolderFile() { return root.resolve("plugins").resolve("update").toFile(); }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public Spigot spigot() { return this; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    /**
     * Fixed in this stub; the game reads the limit from its server settings.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public String getBukkitVersion() { return VERSION; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main; }
    @Override public StubMap getMap(int id) { return maps.get(id); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StubPlayer p : players.values()) if (p.online) online.add(p);
        return online;
    }

    /** From the start times of the last 100 ticks, at most 20. */
    @Override
    public double[] getTPS() {
        long t = tick;
        int n = (int) Math.min(t, tickTimes.length);
        double tps = 20;
        if (n > 1) {
            long span = tickTimes[(int) (t % tickTimes.length)] - tickTimes[(int) ((t - n + 1) % tickTimes.length)];
            tps = Math.min(20, (n - 1) * 1e9 / Math.max(1, span));
        }
        return new double[] {tps, tps, tps};
    }

    @Override
    public void restart() {
        log.info("No restart script is configured; stopping the server instead.");
        stop();
    }

    // ---- lookups for the console ----

    int nextEntityId() { return entityIds.incrementAndGet(); }

    StubWorld world(String name) {
        StubWorld w = worlds.get(name);
        if (w == null) throw new IllegalArgumentException("no world " + name + " (worlds: " + worlds.keySet() + ")");
        return w;
    }

    /** The player record for a name, made on first use. */
    StubPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StubPlayer(this, name));
    }

    StubPlayer online(String name) {
        StubPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** An entity by id, or an online player by id or name. */
    StubEntity entity(String idOrName) {
        if (!idOrName.matches("-?\\d+")) return online(idOrName);
        int id = Integer.parseInt(idOrName);
        for (StubWorld w : worlds.values()) if (w.entities.containsKey(id)) return w.entities.get(id);
        for (StubPlayer p : players.values()) if (p.online && p.id == id) return p;
        throw new IllegalArgumentException("no entity " + id);
    }

    StubMap map(int id) { return maps.computeIfAbsent(id, k -> new StubMap()); }
}

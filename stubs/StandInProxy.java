/*
 * Stand-in for the BungeeCord proxy, written from what the plug-in and the API's PluginManager call;
 * the members nothing calls throw UnsupportedOperationException. It loads the jars in
 * <run folder>/plugins through the API's own PluginManager, runs scheduled tasks after their real
 * delays, and plays the players and the console from lines read on standard input:
 *   join NAME SERVER [PERMISSION...]   a player on SERVER holding those permissions logs in
 *   chat NAME TEXT...                  a chat line from that player; "/..." is a command
 *   leave NAME                         that player disconnects
 *   console COMMAND...                 a command from the console
 *   stop                               disables the plug-ins and ends (so does the end of input)
 * It prints "[NAME] text" for what a player receives, "[console] text" and "[public SERVER] NAME: text".
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    /**
     * Holds only the servers named in join lines, each added on first use, whereas BungeeCord
     * fills getServers from its config.yml.
     */
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    // One thread runs the input lines and the scheduled tasks in turn, as they come due.
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Here schedule yields null, while BungeeCord returns a ScheduledTask. Every other method,
     * runAsync and cancel among them, throws. Tasks run on the single executor instead of
     * BungeeCord's per-plugin thread pool.
     */
    private final TaskScheduler scheduler = fake(TaskScheduler.class, (method, args) -> switch (method) {
        case "schedule" -> {
            Runnable task = logged((Runnable) args[1]);
            if (args.length == 4) {
                executor.schedule(task, (long) args[2], (TimeUnit) args[3]);
            } else {
                executor.scheduleAtFixedRate(task, (long) args[2], (long) args[3], (TimeUnit) args[4]);
            }
            yield null;
        }
        default -> throw new UnsupportedOperationException(method);
    });

    private final CommandSender console = fake(CommandSender.class, (method, args) -> switch (method) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> print("console", args[args.length - 1]);
        default -> throw new UnsupportedOperationException(method);
    });

    /**
     * Both flags are fixed at false, whereas BungeeCord reads log_commands and online_mode from
     * its config.yml.
     */
    private final ProxyConfig config = fake(ProxyConfig.class, (method, args) -> switch (method) {
        case "isLogCommands", "isOnlineMode" -> false;
        default -> throw new UnsupportedOperationException(method);
    });

    StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "run", "plugins"));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.executor.submit(proxy.pluginManager::enablePlugins).get();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ");
            try {
                proxy.executor.submit(() -> proxy.play(words)).get();
            } catch (ExecutionException e) {
                proxy.logger.log(Level.WARNING, "Could not play: " + line, e.getCause());
            }
        }
        proxy.executor.submit(() -> proxy.stop()).get();
        System.exit(0);
    }

    private void play(String[] words) {
        switch (words[0]) {
            case "join" -> {
                ProxiedPlayer player = player(words[1], servers.computeIfAbsent(words[2], StandInProxy::serverInfo),
                        Arrays.asList(words).subList(3, words.length));
                players.put(words[1].toLowerCase(Locale.ROOT), player);
                // The player already has a server at this point, unlike in BungeeCord, where
                // getServer() is still null during PostLoginEvent.
                pluginManager.callEvent(new PostLoginEvent(player, player.getServer().getInfo(), (result, error) -> { }));
            }
            case "chat" -> {
                ProxiedPlayer player = getPlayer(words[1]);
                String text = rest(words, 2);
                ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
                // A line that is no proxy command passes on to the player's server.
                if (!event.isCancelled() && !(event.isCommand() && pluginManager.dispatchCommand(player, text.substring(1)))) {
                    System.out.println("[public " + player.getServer().getInfo().getName() + "] " + player.getName() + ": " + text);
                }
            }
            case "leave" -> {
                pluginManager.callEvent(new PlayerDisconnectEvent(getPlayer(words[1])));
                players.remove(words[1].toLowerCase(Locale.ROOT));
            }
            case "console" -> {
                if (!pluginManager.dispatchCommand(console, rest(words, 1))) {
                    print("console", "Command not found");
                }
            }
            default -> System.out.println("Unknown line: use join, chat, leave, console or stop");
        }
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Error in scheduled task", e);
            }
        };
    }

    private static Object print(String who, Object message) {
        String text = message instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts)
                : message instanceof BaseComponent part ? part.toPlainText() : String.valueOf(message);
        for (String line : ChatColor.stripColor(text).split("\n")) {
            System.out.println("[" + who + "] " + line);
        }
        return null;
    }

    private static ServerInfo serverInfo(String name) {
        return fake(ServerInfo.class, (method, args) -> switch (method) {
            case "getName" -> name;
            default -> throw new UnsupportedOperationException(method);
        });
    }

    private static ProxiedPlayer player(String name, ServerInfo info, List<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Server server = fake(Server.class, (method, args) -> switch (method) {
            case "getInfo" -> info;
            default -> throw new UnsupportedOperationException(method);
        });
        return fake(ProxiedPlayer.class, (method, args) -> switch (method) {
            case "getName", "getDisplayName" -> name;
            case "getUniqueId" -> uuid;
            case "getServer" -> server;
            // Only the permissions named on the join line count, while BungeeCord also grants
            // those of the player's groups in its config.yml.
            case "hasPermission" -> permissions.contains(args[0]);
            // Only the last argument is printed, so a ChatMessageType or sender UUID in front is
            // dropped and action-bar text prints like chat, unlike in BungeeCord.
            case "sendMessage" -> print(name, args[args.length - 1]);
            default -> throw new UnsupportedOperationException(method);
        });
    }

    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * An object of the API's interface TYPE whose methods answer through ANSWER.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> type.getSimpleName();
            default -> answer.answer(method.getName(), args == null ? new Object[0] : args);
        });
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(new ArrayList<>(players.values()));
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // This is always empty, whereas BungeeCord returns the disabled_cmds list from its
        // config.yml.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    /**
     * This only calls onDisable on each plug-in and ends the task thread, whereas BungeeCord also
     * disconnects the players and closes its listeners.
     */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        executor.shutdownNow();
    }

    /**
     * The reason is ignored here, while BungeeCord uses it as the kick message for connected
     * players.
     */
    @Override
    public void stop(String reason) {
        stop();
    }

    // Nothing that the plug-in or the PluginManager calls.

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}

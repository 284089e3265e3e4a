/*
 * Runs a staff chat plugin on a BungeeCord proxy. onEnable loads config.yml, copying the bundled
 * default first if it is absent, then registers the commands and listeners, schedules console
 * banners and version checks, and opens the database connection when mysql-enabled is set.
 * Commands and listeners reach this object through the static instance, read settings through
 * getConfig, and share the toggled, muted and AFK UUID lists. SendToAllStaffOnline and the join
 * and leave broadcasters fill placeholders in configured layouts and send the result to permitted
 * online players, the console and DiscordManagement. reloadConfig rereads the file and reconnects
 * the database if needed.
 */
package dev.bratavik.ultrastaffchat;

import dev.bratavik.ultrastaffchat.commands.BungeeStaffChat;
import dev.bratavik.ultrastaffchat.commands.StaffChat;
import dev.bratavik.ultrastaffchat.commands.StaffChatAFK;
import dev.bratavik.ultrastaffchat.commands.StaffChatMute;
import dev.bratavik.ultrastaffchat.commands.StaffChatToggle;
import dev.bratavik.ultrastaffchat.events.ChatEvent;
import dev.bratavik.ultrastaffchat.events.JoinEvent;
import dev.bratavik.ultrastaffchat.events.LeaveEvent;
import dev.bratavik.ultrastaffchat.utils.DatabaseManager;
import dev.bratavik.ultrastaffchat.utils.DiscordManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.bstats.bungeecord.Metrics;
import org.yaml.snakeyaml.error.YAMLException;

public final class Main extends Plugin {

    //Plugin Instance
    public static Main instance;


    //Version Info + Update Checker
    public Boolean updateNeeded = false;
    /**
     * Holds the first line read by checkUpdate, and stays empty until a read succeeds.
     */
    public String newversion = "";
    /**
     * Together with updatenotificationtimeunit this sets the repeat period of the update task: 1
     * HOURS gives toSeconds = 3600, so the task first runs at 10 seconds and then every 3600
     * seconds. Both values are read only when sendNotifications schedules the task, so changing
     * them later does not alter a running task.
     */
    public Integer updatenotificationtime = 1;
    public TimeUnit updatenotificationtimeunit = TimeUnit.HOURS;
    /**
     * Limits the up-to-date banner to at most one printing for the life of this object.
     */
    public Boolean updatetodatenotificationsent = false;


    //Config
    public Configuration config = null;
    /**
     * Returns null until onEnable has loaded the configuration.
     */
    public Configuration getConfig() {
        return config;
    }

    //AFK/Toggled/Muted Player Lists

    public List<UUID> toggleduuids = new ArrayList<>();
    /**
     * Players in this list are skipped by SendToAllStaffOnline, unless they sent the message
     * themselves.
     */
    public List<UUID> muteduuids = new ArrayList<>();
    public List<UUID> afkuuids = new ArrayList<>();


    /**
     * The config-version key in config.yml must equal this value, or the outdated-config banner
     * prints ten seconds after enable or reload.
     */
    private Integer currentConfigVersion = 31;






    @Override
    public void onEnable() {

        //Setup Instance
        instance = this;


        //Plugin Starting
        getLogger().info("Plugin Starting...");



        //Config Code Below
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        // The default is copied from the jar only when the file is absent, so an existing file is
        // not overwritten here.
        File file = new File(getDataFolder(), "config.yml");

        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Parse errors arrive as the unchecked YAMLException, so it is caught together with
        // IOException.
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
        } catch (IOException | YAMLException e) {
            e.printStackTrace();
            // An unreadable config.yml leaves the bundled defaults in force.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(getResourceAsStream("config.yml"));
        }







        //Register Commands
        getProxy().getPluginManager().registerCommand(this, new StaffChat());
        getProxy().getPluginManager().registerCommand(this, new BungeeStaffChat());
        getProxy().getPluginManager().registerCommand(this, new StaffChatToggle());
        getProxy().getPluginManager().registerCommand(this, new StaffChatMute());
        getProxy().getPluginManager().registerCommand(this, new StaffChatAFK());

        //Register Listeners
        getProxy().getPluginManager().registerListener(this, new ChatEvent());
        getProxy().getPluginManager().registerListener(this, new JoinEvent());
        getProxy().getPluginManager().registerListener(this, new LeaveEvent());



        //Cool Console Message
        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                // Runs once, five seconds after enable, printing the plugin version from the
                // descriptor and the proxy game version, with the & codes turned into colours by
                // consoleSend.
                consoleSend("&r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r");
                consoleSend("&c&l#&c&l#&c&l &c&l &c&l#&c&l#&c&l &c&l#&c&l#&c&l#&c&l#&c&l#&c&l#&c&l &c&l#&c&l#&c&l#&c&l#&c&l#&c&l#&c&l &c&l&r");
                consoleSend("&c&l#&c&l#&c&l &c&l &c&l#&c&l#&c&l &c&l#&c&l#&c&l &c&l &c&l &c&l &c&l &c&l#&c&l#&c&l &c&l &c&l &c&l &c&l &r&c&lUltraStaffChat &cv" + getDescription().getVersion());
                consoleSend("&c&l#&c&l#&c&l &c&l &c&l#&c&l#&c&l &c&l#&c&l#&c&l#&c&l#&c&l#&c&l#&c&l &c&l#&c&l#&c&l &c&l &c&l &c&l &c&l &r&c&lCopyright 2019 Alex Example.");
                consoleSend("&c&l#&c&l#&c&l &c&l &c&l#&c&l#&c&l &c&l &c&l &c&l &c&l &c&l#&c&l#&c&l &c&l#&c&l#&c&l &c&l &c&l &c&l &c&l &r&8Running on Bungeecord v" + getProxy().getGameVersion());
                consoleSend("&c&l#&c&l#&c&l#&c&l#&c&l#&c&l#&c&l &c&l#&c&l#&c&l#&c&l#&c&l#&c&l#&c&l &c&l#&c&l#&c&l#&c&l#&c&l#&c&l# &r");
                consoleSend("&r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r &r");
            }
        }, 5, TimeUnit.SECONDS);




        //Notification Sender Loop
        sendNotifications();


        //Database Connection
        if (getConfig().getBoolean("mysql-enabled")){
            // onDisable and reloadConfig check the same flag before they close or reopen this
            // connection.
            DatabaseManager.connect(Main.this.getConfig().getString("mysql-address"), Main.this.getConfig().getInt("mysql-port"), Main.this.getConfig().getString("mysql-user"), Main.this.getConfig().getString("mysql-pass"), Main.this.getConfig().getString("mysql-db"));
        }




        //Metrics
        @SuppressWarnings("unused")
        Metrics metrics = new Metrics(this, 68956);


    }

    @Override
    public void onDisable() {
        //Database Connection Close
        if (getConfig().getBoolean("mysql-enabled")){
            // Closing happens only when an open connection exists, and any failure is printed so
            // that shutdown still reaches the log line.
            try {
                if (DatabaseManager.connection != null && !DatabaseManager.connection.isClosed()) {
                    DatabaseManager.closeConnection();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Plugin Disabled
        getLogger().info("Plugin Disabled!");
    }









    /**
     * Schedules two tasks: a one-shot config-version check ten seconds after the call, and the
     * repeating update check. Each call adds another repeating task.
     */
    public void sendNotifications() {

        //Config Version Checker
        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                if (Main.this.getConfig().getInt("config-version") != currentConfigVersion) {
                    consoleSend("&8&m= = = = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = = = =&r ");
                    consoleSend("          &cConfig is outdated!!           ");
                    consoleSend("        &cPlease delete the config         ");
                    consoleSend("       &cand then restart BungeeCord,      ");
                    consoleSend("  &cthen you can change the config again.  ");
                    consoleSend("&8&m= = = = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = = = =&r ");
                }
            }
        }, 10, TimeUnit.SECONDS);



        //Update Checker Code
        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                // Once a check has flagged an update, later runs repeat only the reminder and stop
                // querying, so updateNeeded stays true for the life of this object.
                if (!updateNeeded) {
                    checkUpdate();
                }else {
                    consoleSend("&8&m= = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = =&r ");
                    consoleSend("   &cPlease update &lUltraStaffChat&c!   ");
                    consoleSend(" &cDownload: &c&lhttp://bit.ly/USC-Update ");
                    consoleSend("&8&m= = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = =&r ");
                }
            }
        }, 10, updatenotificationtimeunit.toSeconds(updatenotificationtime), TimeUnit.SECONDS);

    }


    public static Main getInstance() {
        return instance;
    }

    /**
     * Reads one line from the update endpoint and compares it with the descriptor version, then
     * prints the matching banner and sets updateNeeded for the scheduled task.
     */
    public void checkUpdate() {
        URL url = null;
        try {
            url = new URL("https://api.spigotmc.org/legacy/update.php?resource=68956");
        } catch (MalformedURLException ignored) {
        }

        URLConnection conn = null;
        try {
            conn = url.openConnection();
        } catch (IOException ignored) {
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Only the first line of the response is used as the latest version string.
            newversion = br.readLine();
        } catch (IOException ignored) {
            // Nothing was read, so this check decides nothing and the next one tries again.
            return;
        }

        // The comparison is exact string equality.
        if (newversion.equals(this.getDescription().getVersion())) {
            if (!updatetodatenotificationsent) {
                consoleSend("&8&m= = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = =&r ");
                consoleSend("      &a&lRunning Latest Version!      ");
                consoleSend("  &a&lThanks for using UltraStaffChat! ");
                consoleSend("&8&m= = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = =&r ");
                updatetodatenotificationsent = true;
            }
            // Cleared on a match, although the scheduled task calls this method only while the
            // flag is false.
            updateNeeded = false;
        } else {
            consoleSend("&8&m= = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = =&r ");
            consoleSend("   &cPlease update &lUltraStaffChat&c!   ");
            consoleSend(" &cDownload: &c&lhttp://bit.ly/USC-Update ");
            consoleSend("&8&m= = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = =&r ");
            // From now on the scheduled task prints the reminder instead of checking again.
            updateNeeded = true;


        }
    }




    /**
     * Fills staffchatlayout with the sender name, message and server, and sends the result to
     * every online holder of staffchatreadperm. It also logs the result, forwards a separately
     * built line to DiscordManagement and, when mysql-enabled is set, stores the raw message.
     */
    public void SendToAllStaffOnline (String premessage, String playername, String playerservername) {

        String messageall = getConfig().getString("staffchatlayout");
        String discordall = getConfig().getString("discord-link-staffmessage-layout");
        String message1 = "";
        String message2 = "";
        String message3 = "";
        String message = null;
        // The external line replaces all three placeholders in its own layout, skips the checks
        // used for the in-game layout, and keeps the message uncoloured.
        String discordmsg = discordall.replace("{player}", playername).replace("{message}", premessage).replace("{server}", playerservername);


        //Putting it all together
        if (messageall.contains("{player}")) {
            message1 = messageall.replace("{player}", playername);
        }else {
            System.out.println("[UltraStaffChat] [ERROR] Config format is wrong!");
        }
        if (messageall.contains("{message}")) {
            // Re-applies staffchatcolor after every space. With "&b" and the message "hi all", the
            // text becomes "hi §ball", so a colour code the sender typed stops at the next word.
            message = premessage.replace(" ", " " + ChatColor.translateAlternateColorCodes('&', getConfig().getString("staffchatcolor")));
            message2 = message1.replace("{message}", message);
        }else {
            System.out.println("[UltraStaffChat] [ERROR] Config format is wrong!");
        }
        // {server} is optional and a layout without it passes through unchanged, whereas a missing
        // {player} or {message} only prints an error.
        if (messageall.contains("{server}")) {
            message3 = message2.replace("{server}", playerservername);
        }else {
            message3 = message2;
        }

        // Example: layout "[{server}] {player}: {message}", player p1, server lobby and message
        // "hi" give "[lobby] p1: hi", with & codes translated at send time.
        String sendmessage = message3;


        //Sends to all staff online
        getProxy().getPlayers().stream().filter(proxiedPlayer -> proxiedPlayer.hasPermission(getConfig().getString("staffchatreadperm"))).forEach(proxiedPlayer -> {
            if (proxiedPlayer.getName().equalsIgnoreCase(playername)) {
                proxiedPlayer.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', sendmessage)));
                return;
            }

            if (muteduuids.contains(proxiedPlayer.getUniqueId())) {
                return;
            }

            proxiedPlayer.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', sendmessage)));
        });



        //Logs message to console
        consoleSend(sendmessage);


        //Sends to discord
        DiscordManagement.sendMessage(discordmsg);


        if (getConfig().getBoolean("mysql-enabled")) {
            // Looks the sender up by name so the database call receives the player object along
            // with the raw message.
            DatabaseManager.addMSG(premessage, getProxy().getPlayer(playername));
        }
    }







    /**
     * Does nothing unless announce-staff-join is true. Otherwise it fills {player} and sends the
     * message to holders of announce-staff-join-perm, with no mute check.
     */
    public void broadcastStaffJoin(String playername) {
        if (!getConfig().getBoolean("announce-staff-join")) {
            return;
        }

        String messageall = getConfig().getString("announce-staff-join-msg");
        String message1 = "";


        //Putting it all together
        if (messageall.contains("{player}")) {
            message1 = messageall.replace("{player}", playername);
        }else {
            System.out.println("[UltraStaffChat] [ERROR] Config format is wrong!");
        }


        String finalMessage = message1;


        //Sends to all staff online
        getProxy().getPlayers().stream().filter(proxiedPlayer -> proxiedPlayer.hasPermission(getConfig().getString("announce-staff-join-perm"))).forEach(proxiedPlayer -> {
            proxiedPlayer.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', finalMessage)));
        });



        //Log to console
        consoleSend(finalMessage);


        //Sends to discord
        if (getConfig().getBoolean("discord-link-join")) {
            // The external notice uses a fixed "[+] " prefix and ignores the configured join
            // message.
            DiscordManagement.sendMessage("[+] " + playername);
        }



    }







    /**
     * Mirrors broadcastStaffJoin, using the announce-staff-leave keys and a "[-] " prefix for the
     * external notice.
     */
    public void broadcastStaffLeave(String playername) {
        if (!getConfig().getBoolean("announce-staff-leave")) {
            return;
        }

        String messageall = getConfig().getString("announce-staff-leave-msg");
        String message1 = "";


        //Putting it all together
        if (messageall.contains("{player}")) {
            message1 = messageall.replace("{player}", playername);
        }else {
            System.out.println("[UltraStaffChat] [ERROR] Config format is wrong!");
        }


        String finalMessage = message1;


        //Sends to all staff online
        getProxy().getPlayers().stream().filter(proxiedPlayer -> proxiedPlayer.hasPermission(getConfig().getString("announce-staff-leave-perm"))).forEach(proxiedPlayer -> {
            proxiedPlayer.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', finalMessage)));
        });


        //Logs message to console
        consoleSend(finalMessage);


        //Sends to discord
        if (getConfig().getBoolean("discord-link-leave")) {
            DiscordManagement.sendMessage("[-] " + playername);
        }


    }


    /**
     * The toggled, muted and AFK lists follow one rule: add does not check for an existing entry,
     * and remove drops only the first match, so a UUID added twice stays listed after one removal.
     */
    public void addToggledPlayer(ProxiedPlayer p) {
        toggleduuids.add(p.getUniqueId());
    }

    public void removeToggledPlayer(ProxiedPlayer p) {
        toggleduuids.remove(p.getUniqueId());
    }

    /**
     * Membership is by UUID, so the state follows the account rather than the current name.
     */
    public boolean isToggledPlayer(ProxiedPlayer p) {
        if (toggleduuids.contains(p.getUniqueId())) {
            return true;
        }else {
            return false;
        }
    }


    public void addMutedPlayer(ProxiedPlayer p) {
        muteduuids.add(p.getUniqueId());
    }

    public void removeMutedPlayer(ProxiedPlayer p) {
        muteduuids.remove(p.getUniqueId());
    }

    public boolean isMutedPlayer(ProxiedPlayer p) {
        if (muteduuids.contains(p.getUniqueId())) {
            return true;
        }else {
            return false;
        }
    }

    public void addAFKPlayer(ProxiedPlayer p) {
        afkuuids.add(p.getUniqueId());
    }

    public void removeAFKPlayer(ProxiedPlayer p) {
        afkuuids.remove(p.getUniqueId());
    }

    public boolean isAFKPlayer(ProxiedPlayer p) {
        if (afkuuids.contains(p.getUniqueId())) {
            return true;
        }else {
            return false;
        }
    }


    /**
     * Callers pass text with & codes, and they are translated here just before the text is written
     * to the proxy console.
     */
    public void consoleSend(String msg) {
        getProxy().getConsole().sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', msg)));
    }













    //RELOAD THINGS


    public void reloadConfig() throws Exception {
        // Repeats the enable-time loading, but a load failure propagates to the caller instead of
        // falling back to the bundled copy. It then schedules another version check and reconnects
        // the database when needed.
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        File file = new File(getDataFolder(), "config.yml");

        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));

        getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
                if (Main.this.getConfig().getInt("config-version") != currentConfigVersion) {
                    consoleSend("&8&m= = = = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = = = =&r ");
                    consoleSend("          &cConfig is outdated!!           ");
                    consoleSend("        &cPlease delete the config         ");
                    consoleSend("       &cand then restart BungeeCord,      ");
                    consoleSend("  &cthen you can change the config again.  ");
                    consoleSend("&8&m= = = = = = &8[ &c&lULTRASTAFFCHAT &8]&m = = = = = =&r ");
                }
            }
        }, 10, TimeUnit.SECONDS);



        if (getConfig().getBoolean("mysql-enabled")) {
            // An open connection is kept even if the address or credentials in the reloaded file
            // changed.
            if (DatabaseManager.connection == null || DatabaseManager.connection.isClosed()) {
                DatabaseManager.connect(Main.this.getConfig().getString("mysql-address"), Main.this.getConfig().getInt("mysql-port"), Main.this.getConfig().getString("mysql-user"), Main.this.getConfig().getString("mysql-pass"), Main.this.getConfig().getString("mysql-db"));
            }
        }
    }







}

/*
 * Handles the /ultrastaffchat command, also reachable as /usc, for players on the proxy. With no
 * argument it shows the plugin version and support text as one clickable message. "reload" reloads
 * the plugin config, and "debug" prints facts about the proxy, the plugin and the config. Both
 * subcommands check a permission node whose name is itself read from the config, and fall back to
 * the configured "nopermission" text. Console senders only get a version line on standard output.
 */
package dev.bratavik.ultrastaffchat.commands;

import dev.bratavik.ultrastaffchat.Main;
import dev.bratavik.ultrastaffchat.utils.Common;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BungeeStaffChat extends Command {

    /**
     * Taken once when the command object is built, so Main.getInstance() must already return the
     * running plugin by then.
     */
    private Main main = Main.getInstance();

    public BungeeStaffChat() {
        // A null permission means the proxy lets anyone run the command, so the permission checks
        // happen per subcommand; "usc" is registered as an alias.
        super("ultrastaffchat", null, "usc");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) sender;
            // An array length is never negative, so this branch is simply the bare command with no
            // arguments.
            if (args.length <= 0) {
                TextComponent message = new TextComponent(ChatColor.translateAlternateColorCodes('&',
                        "&c&lUltraStaffChat &cVersion " + main.getDescription().getVersion() + " &cBy &c&lAlex Rowan." + "\n" +
                                "&c&lSupport&c: &fdiscord.staffplugin.example" + "\n" +
                                "&cCopyright 2019 &c&lAlex Rowan&c."));
                // The click action belongs to the whole component, so clicking any of the three
                // lines opens the same page.
                message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://www.spigotmc.org/resources/ultrastaffchat-100-customizable-bungeecord.68956/"));
                p.sendMessage(message);
            } else if (args[0].equalsIgnoreCase("reload")) {
                // The node name is read from the config as it stood before this reload, so a
                // changed "reloadperm" only applies to later calls.
                if (p.hasPermission(main.getConfig().getString("reloadperm"))) {
                    p.sendMessage(Common.pMsg("&8[&c&lUltraStaffChat&8] &aReloading config..."));
                    // Stays true only if reloadConfig returned without throwing, so the success
                    // line is never sent after the failure line.
                    boolean good = true;
                    try {
                        main.reloadConfig();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        p.sendMessage(Common.pMsg("&8[&c&lUltraStaffChat&8] &cFailed &cto &creload &cconfig. &cCheck &cconsole &cfor &cmore &cinformation."));
                        good = false;
                    }
                    if (good)
                        p.sendMessage(Common.pMsg("&8[&c&lUltraStaffChat&8] &aSuccessfully &areloaded &aconfig."));
                    }
                else {
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("nopermission"))));
                }
            } else if (args[0].equalsIgnoreCase("debug")) {
                if (p.hasPermission(main.getConfig().getString("debugperm"))) {
                    p.sendMessage(Common.pMsg("&8[&c&lUltraStaffChat&8] &aGenerating Debug Log..."));
                    // Each entry keeps its own colour codes; the entries are joined with newlines
                    // and translated once, then sent as a single component.
                    String[] dblog = {"&c&lUltraStaffChat Debug Log:",
                            "&cRunning under: &fBungeecord",
                            "&cBungeecord Version: &f" + main.getProxy().getVersion(),
                            "&cUSC Version: &f" + main.getDescription().getVersion(),
                            "&cConfig Version: &f" + main.getConfig().getInt("config-version"),
                            "&cUse MySQL: &f" + main.getConfig().getBoolean("mysql-enabled"),
                            "&cUse Discord WH: &f" + main.getConfig().getBoolean("discord-link-enabled")};
                    String dblog2 = ChatColor.translateAlternateColorCodes('&', String.join("\n", dblog));
                    p.sendMessage(new TextComponent(dblog2));
                } else {
                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("nopermission"))));
                }
            } else {
                // Any first argument other than reload or debug, compared case-insensitively, ends
                // here.
                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&c&lUltraStaffChat&8] &cUnknown Argument! Usage: /usc (reload)")));
            }
        } else {
            System.out.println("UltraStaffChat Version " + main.getDescription().getVersion() + " By Alex Rowan");
        }
    }
}

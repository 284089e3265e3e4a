/*
 * Toggles a player's staff-chat AFK status through the set of AFK players kept by Main, and
 * announces the change to every online player holding the AFK permission. The feature switch, the
 * permission node and the message texts are read from the config on each call, so edits take
 * effect after a config reload without re-registering the command.
 */
package dev.bratavik.ultrastaffchat.commands;

import dev.bratavik.ultrastaffchat.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffChatAFK extends Command {

    /**
     * Static and assigned when the class loads, so the plugin instance must exist before this
     * class is first used.
     */
    public static Main main = Main.getInstance();

    public StaffChatAFK() {
        super("scafk",null);
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (main.getConfig().getBoolean("staffchat-afk-enabled")) {
                if (player.hasPermission(main.getConfig().getString("staffchat-afk-perm"))) {
                    // The set is changed before the broadcast, so anything that reads the AFK set
                    // while the messages go out sees the new status.
                    if (main.isAFKPlayer(player)) {
                        main.removeAFKPlayer(player);
                        // The sender passed the same permission check, so the sender is among the
                        // recipients and sees their own notice.
                        for (ProxiedPlayer p : main.getProxy().getPlayers()) {
                            if (p.hasPermission(main.getConfig().getString("staffchat-afk-perm"))) {
                                // "{player}" is replaced with the sender's name before colour
                                // codes are translated; for a player named Bob, "&7{player} is
                                // back" becomes "&7Bob is back".
                                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("staffchat-afk-msg-off").replace("{player}", player.getName()))));
                            }
                        }
                    } else {
                        main.addAFKPlayer(player);
                        for (ProxiedPlayer p : main.getProxy().getPlayers()) {
                            if (p.hasPermission(main.getConfig().getString("staffchat-afk-perm"))) {
                                p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("staffchat-afk-msg-on").replace("{player}", player.getName()))));
                            }
                        }
                    }
                } else {
                    player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("nopermission"))));
                }
            } else {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',"&cCommand Disabled.")));
            }
        } else {
            System.out.println("This command can only be used ingame.");
        }
    }
}

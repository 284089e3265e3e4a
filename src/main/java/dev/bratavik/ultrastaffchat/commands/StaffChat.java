/*
 * Handles /staffchat and its alias /sc. A player holding the permission named by the config key
 * staffchattalkperm has the arguments joined with spaces and passed, with their name and current
 * server name, to main.SendToAllStaffOnline. No arguments gives a usage line, a missing permission
 * gives the configured nopermission text, and a console sender gets only a line on standard
 * output.
 */
package dev.bratavik.ultrastaffchat.commands;

import dev.bratavik.ultrastaffchat.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffChat extends Command {

    public static Main main = Main.getInstance();

    public StaffChat() {
        // A null permission leaves the command open to everyone, so execute does the check itself
        // against the node named in the config.
        super("staffchat",null,"sc");
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (player.hasPermission(main.getConfig().getString("staffchattalkperm"))) {
                if (args.length > 0) {
                    main.SendToAllStaffOnline(String.join(" ", args), player.getName(), player.getServer().getInfo().getName());
                } else {
                    player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&8[&c&lUltraStaffChat&8] &cUnknown Argument! Usage: /sc <message>")));
                }
            } else {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("nopermission"))));
            }
        } else {
            System.out.println("This command can only be used ingame.");
        }
    }
}

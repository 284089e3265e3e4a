/*
 * Flips whether a player is in Main's set of staff-chat muted players, after checking that the
 * feature is enabled and that the player has the configured mute permission. Each call reverses
 * the previous one: a muted player is unmuted and an unmuted one is muted. The matching config
 * message goes to that player only.
 */
package dev.bratavik.ultrastaffchat.commands;

import dev.bratavik.ultrastaffchat.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffChatMute extends Command {

    public static Main main = Main.getInstance();

    public StaffChatMute() {
        super("scmute",null,"staffchatmute");
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (main.getConfig().getBoolean("staffchat-mute-enabled")) {
                if (player.hasPermission(main.getConfig().getString("staffchat-mute-perm"))) {
                    if (main.isMutedPlayer(player)) {
                        // The confirmation is sent before the set changes, and its text comes from
                        // the config with no placeholder replacement.
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("staffchat-mute-message-off"))));
                        main.removeMutedPlayer(player);
                    } else {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("staffchat-mute-message-on"))));
                        main.addMutedPlayer(player);
                    }
                } else {
                    player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("nopermission"))));
                }
            } else {
                // Unlike the other replies, this text is fixed in code rather than read from the
                // config.
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',"&cCommand Disabled.")));
            }
        } else {
            System.out.println("This command can only be used ingame.");
        }
    }
}

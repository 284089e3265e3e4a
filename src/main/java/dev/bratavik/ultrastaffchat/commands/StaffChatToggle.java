/*
 * Switches a player into or out of staff-chat toggle mode, which is stored in Main's toggled set.
 * ChatEvent reads that set to reroute the player's ordinary chat to staff chat. The command checks
 * the feature switch and the configured permission, then reverses the player's current state and
 * sends the matching config message.
 */
package dev.bratavik.ultrastaffchat.commands;

import dev.bratavik.ultrastaffchat.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class StaffChatToggle extends Command {

    public static Main main = Main.getInstance();

    public StaffChatToggle() {
        super("sctoggle",null,"staffchattoggle");
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (main.getConfig().getBoolean("staffchat-toggle-enabled")) {
                if (player.hasPermission(main.getConfig().getString("staffchat-toggle-perm"))) {
                    // Removing the entry makes ChatEvent stop rerouting this player's chat from
                    // the next message on.
                    if (main.isToggledPlayer(player)) {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("staffchat-toggle-message-off"))));
                        main.removeToggledPlayer(player);
                    } else {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("staffchat-toggle-message-on"))));
                        main.addToggledPlayer(player);
                    }
                } else {
                    player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getConfig().getString("nopermission"))));
                }
            } else {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',"&cCommand Disabled.")));
            }
        } else {
            // Non-player senders have no chat to reroute, so they only get a line on standard
            // output.
            System.out.println("This command can only be used ingame.");
        }
    }
}

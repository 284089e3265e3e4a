/*
 * Intercepts player chat on the proxy and diverts staff messages into staff chat in two ways: a
 * message starting with the configured prefix, or any chat from a player in toggle mode. A
 * diverted message goes to Main.SendToAllStaffOnline along with the sender's name and current
 * server name. The original event is then cancelled, so the text is not passed on as normal chat.
 */
package dev.bratavik.ultrastaffchat.events;

import dev.bratavik.ultrastaffchat.Main;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ChatEvent implements Listener {

    private Main main = Main.getInstance();

    @EventHandler
    public void onChat(net.md_5.bungee.api.event.ChatEvent e) {

        if (main.getConfig().getBoolean("msg-prefix-send")) {
            if (e.getSender() instanceof ProxiedPlayer) {
                ProxiedPlayer player = (ProxiedPlayer) e.getSender();
                if (e.getMessage().startsWith(main.getConfig().getString("msg-prefix"))) {
                    if (player.hasPermission(main.getConfig().getString("staffchattalkperm"))) {
                        // Only the prefix itself is cut off; with prefix "#", the message "# hi"
                        // is sent as " hi" with its leading space kept.
                        String message = e.getMessage().substring(main.getConfig().getString("msg-prefix").length());
                        main.SendToAllStaffOnline(message, player.getName(), player.getServer().getInfo().getName());
                        e.setCancelled(true);
                    }
                }
            }
        }

        if (main.getConfig().getBoolean("staffchat-toggle-enabled")) {
            if (e.getSender() instanceof ProxiedPlayer) {
                ProxiedPlayer player = (ProxiedPlayer) e.getSender();
                if (player.hasPermission(main.getConfig().getString("staffchat-toggle-perm"))) {
                    if (main.isToggledPlayer(player)) {
                        // Messages starting with "/" are left alone, so a player in toggle mode
                        // can still run commands.
                        if (e.getMessage().startsWith("/")) {
                            return;
                        }
                        if (main.getConfig().getBoolean("msg-prefix-send")) {
                            // A prefixed message is left to the first branch, so it is not sent to
                            // staff chat a second time.
                            if (e.getMessage().startsWith(main.getConfig().getString("msg-prefix"))) {
                                return;
                            }
                        }
                        e.setCancelled(true);
                        main.SendToAllStaffOnline(e.getMessage(), player.getName(), player.getServer().getInfo().getName());
                    }
                }
            }
        }
    }
}

/*
 * Broadcasts through Main that a staff member left, but only when leave announcements are enabled
 * and the disconnecting player holds the configured leave-announce permission; any other player
 * leaves without a broadcast.
 */
package dev.bratavik.ultrastaffchat.events;

import dev.bratavik.ultrastaffchat.Main;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class LeaveEvent implements Listener {

    private Main main = Main.getInstance();

    @EventHandler
    public void onLeave(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();
        if (main.getConfig().getBoolean("announce-staff-leave")) {
            if (!p.hasPermission(main.getConfig().getString("announce-staff-leave-perm"))) {
                return;
            }
            main.broadcastStaffLeave(p.getName());
        }
    }
}

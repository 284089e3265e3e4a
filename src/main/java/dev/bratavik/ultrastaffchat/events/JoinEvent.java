/*
 * Reacts to a player finishing login on the proxy. A player holding the join-announce permission
 * has their arrival broadcast through Main three seconds later. When Main has flagged an available
 * update and the notice is enabled, a player with the update permission gets a clickable notice
 * five seconds later. Both sends run on the proxy scheduler, so the event handler returns at once.
 */
package dev.bratavik.ultrastaffchat.events;

import dev.bratavik.ultrastaffchat.Main;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class JoinEvent implements Listener {

    private Main main = Main.getInstance();

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        ProxiedPlayer p = e.getPlayer();
        if (main.getConfig().getBoolean("announce-staff-join") && p.hasPermission(main.getConfig().getString("announce-staff-join-perm"))) {
            // The task is scheduled under the plugin, so the proxy treats it as belonging to the
            // plugin.
            main.getProxy().getScheduler().schedule(main, new Runnable() {
                public void run() {
                    main.broadcastStaffJoin(p.getName());
                }
            }, 3, TimeUnit.SECONDS);
        }
        if (main.updateNeeded) {
            if (main.getConfig().getBoolean("announce-update")) {
                try {
                    if (p.hasPermission(main.getConfig().getString("update-announce-perm"))) {
                        String msg1 = main.getConfig().getString("update-announce-msg");
                        // msg2 starts equal to msg1, so the next replacement still works when the
                        // template has no "{oldversion}".
                        String msg2 = msg1;
                        String msg3 = "";
                        if (main.getConfig().getString("update-announce-msg").contains("{oldversion}")) {
                            msg2 = msg1.replace("{oldversion}", main.getDescription().getVersion());
                        }
                        // With template "Update {oldversion} -> {newversion}", running 1.0 and new
                        // 1.1, msg2 is "Update 1.0 -> {newversion}" and msg3 is "Update 1.0 ->
                        // 1.1".
                        if (msg1.contains("{newversion}")) {
                            msg3 = msg2.replace("{newversion}", main.newversion);
                        } else {
                            msg3 = msg2;
                        }
                        // The component is built immediately; only the sending is delayed.
                        TextComponent msg = new TextComponent(ChatColor.translateAlternateColorCodes('&', msg3));
                        msg.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://www.spigotmc.org/resources/ultrastaffchat-100-customizable-bungeecord.68956/"));
                        main.getProxy().getScheduler().schedule(main, new Runnable() {
                            public void run() {
                                p.sendMessage(msg);
                            }
                        }, 5, TimeUnit.SECONDS);
                    }
                } catch (NullPointerException err) {
                    // A null config text or version string, which makes these calls throw, is
                    // printed here and the notice is skipped instead of the exception escaping the
                    // handler.
                    err.printStackTrace();
                }
            }
        }

    }
}

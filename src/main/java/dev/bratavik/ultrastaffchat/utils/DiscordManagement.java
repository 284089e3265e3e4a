/*
 * Relays a message to a Discord webhook when the config enables it, either as an embed with the
 * plugin version in its footer or as plain content. Each call rereads the webhook settings from
 * config, and send failures are reported to the console rather than thrown.
 */
package dev.bratavik.ultrastaffchat.utils;

import dev.bratavik.ultrastaffchat.Main;

public class DiscordManagement {
    /**
     * Read once when this class is first loaded, so Main's instance must already be set by then.
     */
    public static Main main = Main.getInstance();

    public static void sendMessage(String message) {
        // With the link disabled, the call returns without building any webhook.
        if(main.getConfig().getBoolean("discord-link-enabled"))
        {
            if(main.getConfig().getBoolean("discord-link-embed"))
            {
                DiscordWebhook webhook = new DiscordWebhook(main.getConfig().getString("discord-link-url"));
                webhook.setUsername(main.getConfig().getString("discord-link-username"));

                DiscordWebhook.EmbedObject eb = new DiscordWebhook.EmbedObject();
                eb.setFooter("UltraStaffChat - Version " + main.getDescription().getVersion(), null);
                eb.setDescription(message);


                webhook.addEmbed(eb);

                // Any exception from sending is caught and logged as three console lines, so
                // callers never see a failure.
                try {webhook.execute();} catch (Exception ex) {
                    main.consoleSend("&c&lERROR: &cThere was a error while executing the WebHook.");
                    main.consoleSend("&c&lERROR: &cThis may be cause because of: No Internet or a Invalid URL.");
                    main.consoleSend("&c&lERROR: &cFor additional support please go to: http://support.example/issues");
                }
            }
            else
            {
                DiscordWebhook webhook = new DiscordWebhook(main.getConfig().getString("discord-link-url"));
                webhook.setUsername(main.getConfig().getString("discord-link-username"));
                // Without embeds, the message goes out as the webhook's plain content.
                webhook.setContent(message);

                try {webhook.execute();} catch (Exception ex) {
                    main.consoleSend("&c&lERROR: &cThere was a error while executing the WebHook.");
                    main.consoleSend("&c&lERROR: &cThis may be cause because of: No Internet or a Invalid URL.");
                    main.consoleSend("&c&lERROR: &cFor additional support please go to: http://support.example/issues");
                }
            }
        }
    }
}

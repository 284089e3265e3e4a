/*
 * Wraps a message in a BungeeCord TextComponent after translating its '&' color codes into chat
 * colors.
 */
package dev.bratavik.ultrastaffchat.utils;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;

public class Common {

    public static TextComponent pMsg(String msg)
    {
        return new TextComponent(ChatColor.translateAlternateColorCodes('&', msg));
    }

}

/*
 * One test proxy posts to the webhook listener on port 8090. It first sends plain content for a
 * staff message, a staff join and a staff leave. With embed switched on and reloaded, it sends one
 * embed carrying the version footer. Last, it posts to a port where nothing listens; the error is
 * reported there and the console still gets the message.
 */
package dev.bratavik.ultrastaffchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * Staff chat, staff join and staff leave posted to Discord, against the webhook stand-in.
 */
class DiscordIT {

    @Test
    void staffChatJoinAndLeaveArePostedPlainOrAsEmbeds() throws Exception {
        try (StandIn proxy = new StandIn(StandIn.VERSION, "discord-link-enabled: true",
                "discord-link-url: 'http://127.0.0.1:8090/api/webhooks/1/token'", "discord-link-username: 'Staff Bot'")) {
            // Quotes and a backslash check that the body is escaped JSON that parses back to the
            // same content.
            proxy.send("join Dan lobby ultrastaffchat.talk ultrastaffchat.reload", "chat Dan /sc say \"hi\" \\o/");
            assertEquals(plain("[lobby] Dan: say \"hi\" \\o/"), posted(proxy));
            proxy.send("join Eve hub ultrastaffchat.announce");
            assertEquals(plain("[+] Eve"), posted(proxy));
            proxy.send("leave Eve");
            assertEquals(plain("[-] Eve"), posted(proxy));

            proxy.configure("discord-link-embed: true");
            proxy.send("chat Dan /usc reload", "chat Dan /sc embedded");
            assertEquals(JsonParser.parseString("{'username': 'Staff Bot', 'embeds': [{'description': '[lobby] Dan: embedded',"
                    + " 'footer': {'text': 'UltraStaffChat - Version " + StandIn.VERSION + "'}}]}"), posted(proxy));

            proxy.configure("discord-link-url: 'http://127.0.0.1:9/nothing-listens'");
            proxy.send("chat Dan /usc reload", "chat Dan /sc lost");
            proxy.await("For additional support please go to");
            assertTrue(proxy.printed().contains("[console] ERROR: There was a error while executing the WebHook."));
            assertTrue(proxy.printed().contains("[console] [StaffChat] [lobby] Dan: lost"));
        }
    }

    private static JsonElement posted(StandIn proxy) {
        // Takes the first webhook line printed since the last send and parses what follows the
        // prefix.
        return JsonParser.parseString(proxy.await("[webhook] ").substring("[webhook] ".length()));
    }

    /**
     * Holds username and content only, with no embeds key and no null fields, as a plain post has.
     */
    private static JsonObject plain(String content) {
        JsonObject body = new JsonObject();
        body.addProperty("username", "Staff Bot");
        body.addProperty("content", content);
        return body;
    }
}

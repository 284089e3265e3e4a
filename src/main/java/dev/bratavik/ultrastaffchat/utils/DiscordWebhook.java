/*
 * Collects a username, a content text and any number of embeds. execute then builds a Gson tree
 * from them and sends it as one UTF-8 JSON POST, blocking until the status is read. The same
 * object can be executed again; embeds only accumulate, as nothing here removes them.
 */
package dev.bratavik.ultrastaffchat.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts one message to a Discord webhook as JSON. What was not set is left out of the body.
 */
public class DiscordWebhook {

    private final String url;
    private String username;
    private String content;
    private final List<EmbedObject> embeds = new ArrayList<>();

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void addEmbed(EmbedObject embed) {
        embeds.add(embed);
    }

    /**
     * Throws when the post fails or Discord does not answer 2xx.
     */
    public void execute() throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("content", content);
        // The embeds key appears only when at least one embed was added, so a plain post carries
        // just username and content.
        if (!embeds.isEmpty()) {
            JsonArray array = new JsonArray();
            for (EmbedObject embed : embeds) {
                JsonObject object = new JsonObject();
                object.addProperty("description", embed.description);
                // A footer is written only when its text is set. A null icon then drops out of the
                // body, leaving the footer with text alone.
                if (embed.footerText != null) {
                    JsonObject footer = new JsonObject();
                    footer.addProperty("text", embed.footerText);
                    footer.addProperty("icon_url", embed.footerIconUrl);
                    object.add("footer", footer);
                }
                array.add(object);
            }
            json.add("embeds", array);
        }

        // A malformed url fails here with MalformedURLException, which is an IOException, before
        // anything is sent.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.addRequestProperty("Content-Type", "application/json");
        // Discord refuses Java's default User-Agent.
        connection.addRequestProperty("User-Agent", "UltraStaffChat");
        // An unreachable host, such as a port with no listener, ends in an IOException from this
        // block or from getResponseCode, and execute passes it on.
        try (OutputStream stream = connection.getOutputStream()) {
            // Gson leaves out the properties whose value is null.
            stream.write(new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode blocks until the status line arrives.
        int code = connection.getResponseCode();
        connection.disconnect();
        // The range is inclusive: 204 passes, while 199 or 300 throws.
        if (code < 200 || code > 299) {
            throw new IOException("Webhook answered " + code);
        }
    }

    /**
     * Its fields are private, yet execute reads them directly, which Java allows for a nested
     * class.
     */
    public static class EmbedObject {

        private String description;
        private String footerText;
        private String footerIconUrl;

        public void setDescription(String description) {
            this.description = description;
        }

        public void setFooter(String text, String iconUrl) {
            this.footerText = text;
            this.footerIconUrl = iconUrl;
        }
    }
}

/*
 * Keeps one shared static JDBC connection: connect opens it and creates the staffchat_messages
 * table if it is missing, addMSG inserts one row through it, and closeConnection closes it, so
 * connect has to run first. Each method catches any Exception and hands it to error, which passes
 * two lines to main.consoleSend. That includes the NullPointerException thrown when the connection
 * is still null after a failed connect.
 */
package dev.bratavik.ultrastaffchat.utils;

import dev.bratavik.ultrastaffchat.Main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * MySQL log of staff chat: one row per message in the table staffchat_messages.
 */
public class DatabaseManager {
    public static Main main = Main.getInstance();

    public static Connection connection;

    public static void connect(String address, int port, String user, String pass, String db) {
        try {
            // The driver is packed in the plug-in jar; loading it registers it with DriverManager.
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection("jdbc:mysql://" + address + ":" + port + "/" + db, user, pass);
            try (Statement statement = connection.createStatement()) {
                // An existing table is left as it is. The database fills id and sent on each
                // insert.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS staffchat_messages ("
                        + "id INT AUTO_INCREMENT PRIMARY KEY, "
                        + "uuid CHAR(36) NOT NULL, "
                        + "player VARCHAR(16) NOT NULL, "
                        + "server VARCHAR(64) NOT NULL, "
                        + "message TEXT NOT NULL, "
                        + "sent TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP)");
            }
        } catch (Exception ex) {
            error("connecting to", ex);
        }
    }

    public static void addMSG(String message, ProxiedPlayer player) {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO staffchat_messages (uuid, player, server, message) VALUES (?, ?, ?, ?)")) {
            // Bound parameters keep quotes in the message literal, so "it's second" is stored
            // unchanged. The server column holds the player's current server.
            statement.setString(1, player.getUniqueId().toString());
            statement.setString(2, player.getName());
            statement.setString(3, player.getServer().getInfo().getName());
            statement.setString(4, message);
            statement.executeUpdate();
        } catch (Exception ex) {
            error("logging to", ex);
        }
    }

    public static void closeConnection() {
        try {
            connection.close();
        } catch (Exception ex) {
            error("closing", ex);
        }
    }

    private static void error(String action, Exception ex) {
        main.consoleSend("&c&lERROR: &cThere was a error while " + action + " the MySQL database.");
        main.consoleSend("&c&lERROR: &c" + ex);
    }
}

/*
 * Both tests start their own test proxy with MySQL switched on. The first test clears the table
 * and sends staff messages by /sc, by the # prefix and after a reload. It reads the rows back in
 * id order, then checks that stop leaves the server's aborted-client count unchanged. The second
 * test gives a wrong password and expects both errors on the console while staff chat still
 * reaches the player.
 */
package dev.bratavik.ultrastaffchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The MySQL log of staff chat and its close on stop, on the MariaDB that .ci/mariadb sets up.
 */
class DatabaseIT {

    private static final String JOIN = "join Mia lobby ultrastaffchat.talk ultrastaffchat.read ultrastaffchat.reload";

    @Test
    void eachStaffMessageIsOneRowAndStopClosesTheConnection() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ultrastaffchat", "usc", "usc");
             Statement statement = db.createStatement()) {
            // Dropping the table first lets the plug-in create it fresh and leaves only this run's
            // rows to read.
            statement.execute("DROP TABLE IF EXISTS staffchat_messages");
            try (StandIn proxy = new StandIn(StandIn.VERSION, "mysql-enabled: true", "mysql-user: usc", "mysql-pass: usc")) {
                proxy.send(JOIN, "chat Mia /sc first", "chat Mia #it's second", "chat Mia /usc reload", "chat Mia /sc third");
                // Input lines are played in order, so waiting for the last message's console line
                // means all four lines were handled before the table is read.
                proxy.await("[console] [StaffChat] [lobby] Mia: third");
                // The test proxy gives each player the offline UUID of OfflinePlayer:NAME, so this
                // is Mia's uuid column. Each row below joins uuid, player, server and message with
                // spaces.
                String mia = UUID.nameUUIDFromBytes("OfflinePlayer:Mia".getBytes(StandardCharsets.UTF_8)) + " Mia lobby ";
                List<String> rows = new ArrayList<>();
                try (ResultSet result = statement.executeQuery("SELECT uuid, player, server, message FROM staffchat_messages ORDER BY id")) {
                    while (result.next()) {
                        rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getString(3) + " " + result.getString(4));
                    }
                }
                assertEquals(List.of(mia + "first", mia + "it's second", mia + "third"), rows);

                // A client that ends without closing its connection counts as aborted.
                long aborted = abortedClients(statement);
                assertEquals(0, proxy.stop());
                // Gives the database server time to count a dropped connection before the counter
                // is read again.
                Thread.sleep(1000);
                assertEquals(aborted, abortedClients(statement));
            }
        }
    }

    @Test
    void aWrongPasswordIsReportedAndStaffChatStillDelivered() throws Exception {
        try (StandIn proxy = new StandIn(StandIn.VERSION, "mysql-enabled: true", "mysql-user: usc", "mysql-pass: wrong")) {
            proxy.await("There was a error while connecting to the MySQL database.");
            proxy.send(JOIN, "chat Mia /sc still here");
            proxy.await("There was a error while logging to the MySQL database.");
            assertTrue(proxy.received("Mia").contains("[StaffChat] [lobby] Mia: still here"));
        }
    }

    private static long abortedClients(Statement statement) throws SQLException {
        try (ResultSet result = statement.executeQuery("SHOW GLOBAL STATUS LIKE 'Aborted_clients'")) {
            result.next();
            return result.getLong(2);
        }
    }
}

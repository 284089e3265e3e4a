/*
 * Each test starts a test proxy whose update API reports the given version. The running version
 * gets the up-to-date line and no notice at login. Version 9.9 gets an update request on the
 * console and a notice to Una after she logs in.
 */
package dev.bratavik.ultrastaffchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The update check and the update notice after login, against the SpigotMC update API stand-in.
 */
class UpdateCheckIT {

    private static final String JOIN = "join Una lobby ultrastaffchat.announce ultrastaffchat.update";

    @Test
    void theRunningVersionIsNotAnnounced() throws Exception {
        try (StandIn proxy = new StandIn(StandIn.VERSION)) {
            proxy.await("Running Latest Version!");
            proxy.send(JOIN);
            // Leaves time for a delayed notice to show up before asserting that only the join line
            // arrived.
            Thread.sleep(6000);
            assertEquals(List.of("[StaffChat] Una joined the network."), proxy.received("Una"));
        }
    }

    @Test
    void anotherVersionIsAnnouncedToStaffAfterLogin() throws Exception {
        try (StandIn proxy = new StandIn("9.9")) {
            proxy.await("Please update UltraStaffChat!");
            proxy.send(JOIN);
            proxy.await("[Una] UltraStaffChat " + StandIn.VERSION + " is outdated, 9.9 is out. Click to download.");
        }
    }
}

/*
 * Started without settings, the test proxy's run folder ends up with a config.yml identical to the
 * bundled one. The console command prints the banner, and stop exits with 0 while the plug-in
 * reports it is disabled. A config whose config-version is 30 is reported as outdated and left
 * unchanged on disk.
 */
package dev.bratavik.ultrastaffchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Start and stop.
 */
class LifecycleIT {

    @Test
    void startCopiesTheConfigAndAnswersThenStopDisables() throws Exception {
        try (StandIn proxy = new StandIn(StandIn.VERSION)) {
            assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(proxy.config));
            proxy.send("console ultrastaffchat");
            proxy.await("UltraStaffChat Version " + StandIn.VERSION + " By Alex Rowan");
            proxy.await("[console] ##  ## ##     ##     UltraStaffChat v" + StandIn.VERSION);
            assertEquals(0, proxy.stop());
            proxy.await("Plugin Disabled!");
        }
    }

    @Test
    void anOutdatedConfigIsKeptAndReported() throws Exception {
        try (StandIn proxy = new StandIn(StandIn.VERSION, "config-version: 30")) {
            proxy.await("Config is outdated!!");
            assertTrue(Files.readString(proxy.config).contains("config-version: 30"));
        }
    }
}

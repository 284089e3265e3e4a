/*
 * One test proxy serves every test, so players and config edits carry over: each test logs in new
 * names, and tests that edit config.yml restore it and reload in finally. Each send moves the read
 * mark, so received and await see only lines printed since that send. Tests that type several
 * lines await the output of the last one, since the lines are played in order.
 */
package dev.bratavik.ultrastaffchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The commands, chat and staff announcements without Discord and MySQL, on one stand-in proxy;
 * each test logs in its own players beside Pat, who holds no permission.
 */
class StaffChatIT {

    /**
     * The configured nopermission text as a player sees it once colour codes are stripped.
     */
    private static final String NO_PERMISSION = "You do not have permission to do that.";
    private static StandIn proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new StandIn(StandIn.VERSION);
        // The start's banner and update check are printed before any test reads the console.
        proxy.await("Running Latest Version!");
        // Pat holds no permission and stays online for every later test.
        proxy.send("join Pat hub");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void staffChatCommandReachesReadersAndTheConsole() {
        proxy.send("join Sam lobby ultrastaffchat.talk ultrastaffchat.read", "join Rea hub ultrastaffchat.read",
                "chat Sam /sc hello staff");
        proxy.await("[console] [StaffChat] [lobby] Sam: hello staff");
        // Sam also holds the read permission, so the sender gets his own message, while Pat gets
        // nothing.
        assertEquals(List.of("[StaffChat] [lobby] Sam: hello staff"), proxy.received("Sam"));
        assertEquals(List.of("[StaffChat] [lobby] Sam: hello staff"), proxy.received("Rea"));
        assertEquals(List.of(), proxy.received("Pat"));

        // Rea lacks the talk permission, Sam gives no message and the console is not a player, so
        // each gets a different answer.
        proxy.send("chat Rea /staffchat hi", "chat Sam /sc", "console sc hi");
        proxy.await("This command can only be used ingame.");
        assertEquals(List.of(NO_PERMISSION), proxy.received("Rea"));
        // The usage text &8[&c&lUltraStaffChat&8] &cUnknown Argument! Usage: /sc <message> prints
        // as shown here once its colour codes are stripped.
        assertEquals(List.of("[UltraStaffChat] Unknown Argument! Usage: /sc <message>"), proxy.received("Sam"));
    }

    @Test
    void mutedStaffMissOthersMessagesButGetTheirOwn() {
        // Meg mutes, so Max's "one" never reaches her, but her own "two" still does.
        proxy.send("join Max lobby ultrastaffchat.talk ultrastaffchat.read",
                "join Meg survival ultrastaffchat.talk ultrastaffchat.read ultrastaffchat.mute",
                "chat Meg /scmute", "chat Max /sc one", "chat Meg /sc two");
        proxy.await("[console] [StaffChat] [survival] Meg: two");
        assertEquals(List.of("Staff chat muted.", "[StaffChat] [survival] Meg: two"), proxy.received("Meg"));

        // The long command name toggles the mute back off.
        proxy.send("chat Meg /staffchatmute", "chat Max /sc three");
        proxy.await("[console] [StaffChat] [lobby] Max: three");
        assertEquals(List.of("Staff chat unmuted.", "[StaffChat] [lobby] Max: three"), proxy.received("Meg"));

        proxy.send("chat Max /scmute");
        // Max lacks the mute permission. await returns the whole line, with his name in front.
        assertEquals("[Max] " + NO_PERMISSION, proxy.await("[Max]"));
    }

    @Test
    void prefixedChatGoesToStaffChatInsteadOfPublicChat() {
        // Pia's # line goes to staff chat without the #. Pat has no talk permission, so his # line
        // stays in public chat.
        proxy.send("join Pia lobby ultrastaffchat.talk", "chat Pia #quiet word", "chat Pat #not staff");
        proxy.await("[public hub] Pat: #not staff");
        assertEquals(List.of("[StaffChat] [lobby] Pia: quiet word"), proxy.received("console"));
        assertEquals(List.of(), proxy.received("public lobby"));
    }

    @Test
    void toggledChatGoesToStaffChatWhileCommandsAndPrefixesPass() throws Exception {
        // While the toggle is on, plain chat goes to staff chat. /spawn, which no proxy command
        // handles, still reaches the server, and #once is sent once, without its prefix.
        proxy.send("join Tom lobby ultrastaffchat.talk ultrastaffchat.toggle ultrastaffchat.reload",
                "chat Tom /sctoggle", "chat Tom plain words", "chat Tom /spawn", "chat Tom #once", "chat Tom /staffchattoggle",
                "chat Tom back in public");
        proxy.await("[public lobby] Tom: back in public");
        assertEquals(List.of("[StaffChat] [lobby] Tom: plain words", "[StaffChat] [lobby] Tom: once"), proxy.received("console"));
        assertEquals(List.of("Tom: /spawn", "Tom: back in public"), proxy.received("public lobby"));

        try {
            // The reload applies the edit. The finally block restores the setting for the tests
            // that follow on the shared proxy.
            proxy.configure("staffchat-toggle-enabled: false");
            proxy.send("chat Tom /usc reload", "chat Tom /sctoggle");
            proxy.await("[Tom] Command Disabled.");
        } finally {
            proxy.configure("staffchat-toggle-enabled: true");
            proxy.send("chat Tom /usc reload");
            proxy.await("[Tom] [UltraStaffChat] Successfully reloaded config.");
        }
    }

    @Test
    void afkIsToldToAfkPermissionHolders() {
        // Two /scafk in a row: the first marks Ada AFK and the second clears it. Both notices
        // reach every AFK permission holder, Ada included, and Pat gets neither.
        proxy.send("join Ada lobby ultrastaffchat.afk", "join Abe hub ultrastaffchat.afk", "chat Ada /scafk", "chat Ada /scafk");
        proxy.await("[Abe] [StaffChat] Ada is no longer AFK.");
        assertEquals(List.of("[StaffChat] Ada is now AFK.", "[StaffChat] Ada is no longer AFK."), proxy.received("Ada"));
        assertEquals(List.of("[StaffChat] Ada is now AFK.", "[StaffChat] Ada is no longer AFK."), proxy.received("Abe"));
        assertEquals(List.of(), proxy.received("Pat"));
    }

    @Test
    void uscAnswersEachArgument() {
        // Pat has no permission, so the bare /usc answers with three info lines, reload and debug
        // are refused, and an unknown argument gets the usage line.
        proxy.send("chat Pat /usc", "chat Pat /usc reload", "chat Pat /usc debug", "chat Pat /usc what");
        proxy.await("Unknown Argument!");
        assertEquals(List.of("UltraStaffChat Version " + StandIn.VERSION + " By Alex Rowan.",
                "Support: discord.staffplugin.example", "Copyright 2019 Alex Rowan.", NO_PERMISSION, NO_PERMISSION,
                "[UltraStaffChat] Unknown Argument! Usage: /usc (reload)"), proxy.received("Pat"));

        proxy.send("join Deb lobby ultrastaffchat.debug", "chat Deb /usc debug");
        proxy.await("[Deb] Use Discord WH: false");
        assertTrue(proxy.received("Deb").contains("USC Version: " + StandIn.VERSION));

        proxy.send("console usc");
        proxy.await("UltraStaffChat Version " + StandIn.VERSION + " By Alex Rowan");
    }

    @Test
    void reloadPicksUpTheEditedConfigAndKeepsItWhenBroken() throws Exception {
        proxy.send("join Ray lobby ultrastaffchat.talk ultrastaffchat.read ultrastaffchat.reload");
        try {
            // With staffchatcolor '&7_', "a b c" prints as "a _b _c": the colour text follows each
            // space, and the &7 is stripped from the output.
            proxy.configure("staffchatlayout: '{server}|{player}|{message}'", "staffchatcolor: '&7_'");
            proxy.send("chat Ray /usc reload", "chat Ray /sc a b c");
            proxy.await("[console] lobby|Ray|a _b _c");

            // The YAML is unreadable, so the reload fails and the layout from before stays in use
            // for "still".
            Files.writeString(proxy.config, "staffchatlayout: [");
            proxy.send("chat Ray /usc reload", "chat Ray /sc still");
            proxy.await("[console] lobby|Ray|still");
            assertTrue(proxy.received("Ray").contains("[UltraStaffChat] Failed to reload config. Check console for more information."));
        } finally {
            Files.copy(Path.of("src/main/resources/config.yml"), proxy.config, StandardCopyOption.REPLACE_EXISTING);
            proxy.send("chat Ray /usc reload");
            proxy.await("[Ray] [UltraStaffChat] Successfully reloaded config.");
        }
    }

    @Test
    void staffJoinAndLeaveAreAnnouncedToStaff() {
        // Nat holds no announce permission, so neither his join nor his leave is announced, and he
        // receives no join notice.
        proxy.send("join Kim lobby ultrastaffchat.announce", "join Jon hub ultrastaffchat.announce", "join Nat hub");
        proxy.await("[console] [StaffChat] Jon joined the network.");
        assertEquals(List.of("[StaffChat] Kim joined the network.", "[StaffChat] Jon joined the network."), proxy.received("Kim"));
        assertEquals(List.of(), proxy.received("Nat"));

        proxy.send("leave Nat", "leave Jon");
        proxy.await("[console] [StaffChat] Jon left the network.");
        assertEquals(List.of("[StaffChat] Jon left the network."), proxy.received("console"));
        assertEquals(List.of("[StaffChat] Jon left the network."), proxy.received("Kim"));
    }
}

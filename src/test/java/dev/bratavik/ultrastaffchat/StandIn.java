package dev.bratavik.ultrastaffchat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs stubs/start, the stand-in proxy with target's jar, in a new run folder, types lines into it
 * and reads what it prints.
 */
class StandIn implements AutoCloseable {

    static final String VERSION = System.getProperty("project.version");

    final Path config;
    private final Process process;
    private final PrintStream input;
    private final List<String> lines = new ArrayList<>();
    private final List<ProcessHandle> servers;
    private int mark;

    /**
     * Starts with the bundled config.yml changed by SETTINGS ("key: value"), or with none when
     * there are no settings; the update API stand-in serves LATEST.
     */
    StandIn(String latest, String... settings) throws Exception {
        Path folder = Files.createTempDirectory("run");
        config = folder.resolve("plugins/UltraStaffChat/config.yml");
        if (settings.length > 0) {
            configure(settings);
        }
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/start").redirectErrorStream(true);
        builder.environment().put("RUN", folder.toString());
        builder.environment().put("LATEST", latest);
        process = builder.start();
        input = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(line -> {
                    System.out.println(line);
                    synchronized (lines) {
                        lines.add(line);
                    }
                }));
        reader.setDaemon(true);
        reader.start();
        boolean started = false;
        try {
            await("Enabled plugin UltraStaffChat");
            started = true;
        } finally {
            servers = process.descendants().collect(Collectors.toList());
            if (!started) {
                close();
            }
        }
    }

    void configure(String... settings) throws IOException {
        String text = Files.readString(Files.exists(config) ? config : Path.of("src/main/resources/config.yml"));
        for (String setting : settings) {
            String key = setting.substring(0, setting.indexOf(':'));
            text = text.replaceFirst("(?m)^" + Pattern.quote(key) + ":.*$", Matcher.quoteReplacement(setting));
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    /**
     * Types LINES; later awaits and reads look only at what is printed from now on.
     */
    void send(String... lines) {
        synchronized (this.lines) {
            mark = this.lines.size();
        }
        for (String line : lines) {
            input.println(line);
        }
    }

    /**
     * Waits up to 30 s for a printed line that contains TEXT, and returns it.
     */
    String await(String text) {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; ) {
            for (String line : printed()) {
                if (line.contains(text)) {
                    return line;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return fail("Not printed: " + text);
    }

    List<String> printed() {
        synchronized (lines) {
            return new ArrayList<>(lines.subList(mark, lines.size()));
        }
    }

    /**
     * What WHO received since the last line typed, without the "[WHO] " in front.
     */
    List<String> received(String who) {
        return printed().stream().filter(line -> line.startsWith("[" + who + "] "))
                .map(line -> line.substring(who.length() + 3)).collect(Collectors.toList());
    }

    int stop() throws InterruptedException {
        send("stop");
        process.waitFor(30, TimeUnit.SECONDS);
        return process.exitValue();
    }

    /**
     * Ends the stand-in proxy and waits until its servers are gone, so the next can take their ports.
     */
    @Override
    public void close() throws Exception {
        process.destroy();
        for (ProcessHandle server : servers) {
            server.destroy();
            server.onExit().get(30, TimeUnit.SECONDS);
        }
    }
}

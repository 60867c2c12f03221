package com.obsavex.playereconomy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server with the plug-in's classes as `stubs/run` does, in its own process,
 * and reads what it prints.
 */
final class StandIn implements AutoCloseable {

    private final Process process;
    private final PrintWriter in;
    private final List<String> lines = new ArrayList<>();
    private int cursor;
    private int syncs;

    private StandIn(Process process) {
        this.process = process;
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (this.lines) {
                        this.lines.add(line);
                        this.lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts a server in the folder; options are JVM properties (-Dkey=value) or --no-vault.
     */
    static StandIn start(Path folder, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dbstats.relocatecheck=false"));
        Arrays.stream(options).filter(o -> o.startsWith("-D")).forEach(command::add);
        command.add("standin.Main");
        Arrays.stream(options).filter(o -> !o.startsWith("-D")).forEach(command::add);
        command.add(folder.toString());
        command.add(new File("target/classes").getAbsolutePath());
        StandIn server = new StandIn(new ProcessBuilder(command).redirectErrorStream(true).start());
        server.await("Done (");
        // What the start printed can still be awaited.
        server.cursor = 0;
        return server;
    }

    /**
     * Sends console lines, then waits until the server has run them.
     */
    StandIn send(String... consoleLines) {
        for (String line : consoleLines) this.in.println(line);
        this.in.println("/sync-" + ++this.syncs);
        this.await("Unknown command");
        return this;
    }

    /**
     * Waits for a line containing the text, after the last one awaited, and returns it.
     */
    String await(String text) {
        long end = System.currentTimeMillis() + 30_000;
        synchronized (this.lines) {
            while (true) {
                for (int i = this.cursor; i < this.lines.size(); i++) {
                    if (!this.lines.get(i).contains(text)) continue;
                    this.cursor = i + 1;
                    return this.lines.get(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !this.process.isAlive() && this.cursor >= this.lines.size()) {
                    throw new AssertionError("No line with \"" + text + "\" in:\n" + String.join("\n", this.lines));
                }
                try {
                    this.lines.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Sends the lines and returns what they printed.
     */
    List<String> run(String... consoleLines) {
        int from;
        synchronized (this.lines) {
            from = this.lines.size();
        }
        this.send(consoleLines);
        synchronized (this.lines) {
            return new ArrayList<>(this.lines.subList(from, this.cursor - 1));
        }
    }

    List<String> output() {
        synchronized (this.lines) {
            return new ArrayList<>(this.lines);
        }
    }

    /**
     * Stops the server as `stop` does and waits for the process to end.
     */
    @Override
    public void close() throws InterruptedException {
        if (this.process.isAlive()) this.in.println("stop");
        if (!this.process.waitFor(30, TimeUnit.SECONDS)) this.process.destroyForcibly();
    }
}

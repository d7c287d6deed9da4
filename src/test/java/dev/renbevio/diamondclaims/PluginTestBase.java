package dev.renbevio.diamondclaims;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;

/**
 * Loads and enables the plug-in in a fresh server folder the way the console does, and runs
 * console lines against it, returning what they printed.
 */
abstract class PluginTestBase {
    static final long DAY = 24L * 60L * 60L * 1000L;

    @TempDir
    Path folder;
    StandInServer server;
    DiamondClaimsPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;

    @BeforeEach
    void start() throws Exception {
        start(false);
    }

    /**
     * With blueMapFirst, BlueMap is installed and ready before the plug-in is enabled, as when
     * the server loads it first.
     */
    void start(boolean blueMapFirst) throws Exception {
        output.reset();
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        if (blueMapFirst) {
            server.installBlueMap();
        }
        plugin = (DiamondClaimsPlugin) server.loadPlugin(getClass().getClassLoader());
        server.getPluginManager().enablePlugin(plugin);
        console = new Console(server);
    }

    @AfterEach
    void stop() {
        server.getPluginManager().disablePlugin(plugin);
    }

    /**
     * Runs the lines and returns all that was printed since the last call (start-up included).
     */
    String run(String... lines) {
        for (String line : lines) {
            console.handle(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return printed;
    }

    Path data(String file) {
        return folder.resolve("plugins/DiamondClaims/" + file);
    }

    void write(String file, String text) throws IOException {
        Files.writeString(data(file), text);
    }

    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One claims.yml entry for a player claim of the given owner, due at the given time.
     */
    static String claim(String key, String owner, long dueAt) {
        return "  " + key + ":\n    type: PLAYER\n    owner-id: " + id(owner) + "\n    owner-name: " + owner
                + "\n    created-at: 1000\n    next-upkeep-due-at: " + dueAt + "\n    original-claim-price: 8\n";
    }

    /**
     * Replaces the stored claims and credits, then reloads, which also runs one upkeep pass.
     */
    String reloadWith(String claims, String players) throws IOException {
        write("claims.yml", "claims:\n" + claims);
        write("players.yml", "players:\n" + players);
        return run("console /dclaimadmin reload");
    }

    static String credit(String name, long credit) {
        return "  " + id(name) + ":\n    last-known-name: " + name + "\n    upkeep-credit-diamonds: " + credit + "\n";
    }
}

/*
 * Runs the plug-in in a separate standin.ServerStandIn JVM for each test, feeding console lines to
 * its standard input and collecting its standard output for matching. All instances share one
 * MongoStandIn server and one client, both created once. Each instance gets its own collection
 * name, t1, t2 and so on, so tests never see each other's clans. see and expect advance a cursor
 * through the collected lines, while none uses a money query as a barrier to prove that a text did
 * not appear. Call start, up or clan before send, and stop to end the process; start can run again
 * on the same folder.
 */
package ru.velrira.mclans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import standin.MongoStandIn;

/** The server stand-in with the plug-in, run as its own process and driven by console lines. */
class Srv {
    /**
     * Shared by all instances and set when the first server is built.
     */
    private static int port;
    private static MongoClient mongo;
    /**
     * Source of each id: t1, t2 and so on.
     */
    private static int servers;
    private static final java.util.logging.Logger DRIVER_LOG = java.util.logging.Logger.getLogger("org.mongodb.driver");

    final File dir;
    /**
     * Selects this server's collection; clans() reads the database named clans_ plus this id.
     */
    final String id = "t" + ++servers;
    private final String[] edits;
    private Process process;
    private PrintStream in;
    /**
     * Filled by the reader thread while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index of the first line that see has not yet consumed.
     */
    private int cursor;
    private int syncs;

    /** A server whose config.yml points at the MongoDB stand-in; each edit pair replaces config text, "ECONOMY=off" drops the economy. */
    Srv(String... edits) throws Exception {
        // The lock keeps the shared server and client to a single instance even if constructors
        // run at the same time.
        synchronized (Srv.class) {
            if (mongo == null) {
                DRIVER_LOG.setLevel(java.util.logging.Level.WARNING);
                // Port 0 asks for any free port, which is read back for the config and the client.
                port = MongoStandIn.start("localhost", 0, "mclans", "mclans").getLocalAddress().getPort();
                mongo = new MongoClient(new ServerAddress("localhost", port), Collections.singletonList(MongoCredential.createCredential("mclans", "admin", "mclans".toCharArray())));
            }
        }
        this.edits = edits;
        dir = Files.createTempDirectory("mclans").toFile();
        // Points the template at that port and at this server's own collection.
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("port: 27017", "port: " + port).replace("collection: main", "collection: " + id);
        // Edits come in old and new pairs; an unpaired last item such as ECONOMY=off is read only
        // by start.
        for (int i = 0; i + 1 < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        new File(dir, "plugins/mClans").mkdirs();
        Files.writeString(new File(dir, "plugins/mClans/config.yml").toPath(), config);
    }

    static Srv up(String... edits) throws Exception {
        return new Srv(edits).start();
    }

    /** Alice with 5000, her clan Wolf, and each named member invited and accepted. */
    static Srv clan(String... members) throws Exception {
        // Each member's join reply is awaited before the next member is handled, so invites never
        // interleave.
        Srv s = up();
        s.send("join Alice", "money Alice 5000", "Alice /clan create Wolf");
        s.see("[Alice] Клан Wolf создан");
        for (String m : members) {
            s.send("join " + m, "Alice /clan invite " + m, m + " /clan accept");
            s.see(m + " вступает в клан");
        }
        return s;
    }

    Srv start() throws Exception {
        // Surefire's test class path is preferred, so the child JVM sees the plug-in and the test
        // classes.
        ProcessBuilder pb = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "standin.ServerStandIn");
        pb.environment().put("SERVER_DIR", dir.getPath());
        if (List.of(edits).contains("ECONOMY=off")) pb.environment().put("ECONOMY", "off");
        // Standard error is appended to err.log, which errors() reads, so output from earlier runs
        // survives a restart.
        pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, "err.log")));
        process = pb.start();
        in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(lines::add));
        // As a daemon, the reader cannot keep the test JVM alive after the process ends.
        reader.setDaemon(true);
        reader.start();
        // Returning only after the enable line means later commands reach a running plug-in.
        see("Плагин включён");
        return this;
    }

    void send(String... console) {
        for (String line : console) in.println(line);
    }

    /** Waits for a line past the cursor that holds every part, and moves the cursor past it. */
    String see(String... parts) {
        // The wanted line has twenty seconds to appear; after that the test fails and lists the
        // unread lines.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (int i = cursor; i < lines.size(); i++) {
                String line = lines.get(i);
                // Each § and the character after it are stripped before matching, so parts are
                // written as plain text.
                if (List.of(parts).stream().allMatch(line.replaceAll("§.", "")::contains)) {
                    cursor = i + 1;
                    return line;
                }
            }
            sleep();
        }
        return fail("Not seen: " + List.of(parts) + "\n" + String.join("\n", lines.subList(cursor, lines.size())));
    }

    /** Waits for each text in turn, each on a line of its own. */
    void expect(String... texts) {
        for (String text : texts) see(text);
    }

    /** Sends the lines, then checks that nothing printed until the server has read them holds the text; the cursor stays. */
    void none(String text, String... console) {
        send(console);
        int from = cursor;
        // The reply to this money query acts as a barrier: once "SyncN has" shows up, the lines
        // sent before it count as handled.
        String token = "Sync" + ++syncs;
        send("money " + token);
        String barrier = see(token + " has");
        // Only the lines between the old cursor and the barrier are checked.
        for (String line : lines.subList(from, lines.indexOf(barrier))) assertFalse(line.replaceAll("§.", "").contains(text), line);
        // Restoring the cursor lets later see calls still find lines printed before the barrier.
        cursor = from;
    }

    MongoCollection<Document> clans() {
        return mongo.getDatabase("clans_" + id).getCollection("clans");
    }

    Document stored(String name) {
        // The first clan with that name, or null when none is stored.
        return clans().find(new Document("name", name)).first();
    }

    static void await(BooleanSupplier condition) {
        await(20, condition);
    }

    static void await(int seconds, BooleanSupplier condition) {
        // Multiplying by 1000L keeps the deadline in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    String errors() throws Exception {
        return Files.readString(new File(dir, "err.log").toPath());
    }

    Srv stop() throws Exception {
        send("stop");
        // Waiting for the exit lets the test read what the plug-in saved at stop.
        process.waitFor();
        return this;
    }
}

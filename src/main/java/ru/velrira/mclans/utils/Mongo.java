package ru.velrira.mclans.utils;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;

import ru.velrira.mclans.Main;
import ru.velrira.mclans.data.Clan;

public class Mongo {

    private static Datastore datastore;
    /**
     * Tasks from async run later on the timer, in the order they were added.
     */
    private static ConcurrentLinkedDeque<Runnable> queue = new ConcurrentLinkedDeque<>();


    public static void connect() {
        try {
            Morphia morphia = new Morphia().map(Clan.class);
            ServerAddress addr = new ServerAddress(Main.config.getString("mongo.host"), Main.config.getInt("mongo.port"));
            List<MongoCredential> credentialsList = new ArrayList<>();
            // Authenticates against the database named by mongo.database.
            MongoCredential credential = MongoCredential.createCredential(Main.config.getString("mongo.login"), Main.config.getString("mongo.database"), Main.config.getString("mongo.password").toCharArray());
            credentialsList.add(credential);
            MongoClient client = new MongoClient(addr, credentialsList);
            // The database name is "clans_" followed by the mongo.collection setting.
            datastore = morphia.createDatastore(client, "clans_" + Main.config.getString("mongo.collection"));

            datastore.ensureIndexes();
            // Runs at most 50 queued tasks per timer tick
            Bukkit.getScheduler().runTaskTimerAsynchronously(Main.plugin, () -> {
                // Leftover tasks wait for the next run, every 10 ticks, which is half a second at
                // 20 ticks per second.
                // A run may overlap the one before it, so each task is taken once, by poll.
                Runnable task;
                for (int i = 0; i != 50 && (task = queue.poll()) != null; i++) {
                    task.run();
                }
            }, 0L, 10L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void async(Invoker run) {
        queue.add(() -> run.run(datastore));
    }

    /**
     * Runs immediately on the caller's thread, without the queue.
     */
    public static void sync(Invoker run) {
        run.run(datastore);
    }

    public interface Invoker {

        public void run(Datastore datastore);
    }
}

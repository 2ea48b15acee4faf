// Stand-in for a MongoDB server (none can be installed here): mongo-java-server's in-memory
// backend stores and queries; this class adds the SCRAM-SHA-1 login that the plug-in's driver
// always performs, and refuses any user name or password but the one it was started with.
// The data lives as long as this process runs.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import org.bukkit.configuration.file.YamlConfiguration;

public class MongoStandIn extends MemoryBackend {
    private static final int ITERATIONS = 4096;

    /** A login in progress: the client's first message, the server's answer, the salted password. */
    private record Login(String clientFirst, String serverFirst, byte[] saltedPassword, boolean proven) {
    }

    private final String user;
    private final String password;
    private final Map<Channel, Login> logins = new ConcurrentHashMap<>();

    public MongoStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Arguments: [host [port [login password]]]; by default those of the plug-in's config.yml. */
    public static void main(String[] args) throws Exception {
        File file = new File(System.getenv().getOrDefault("SERVER_DIR", "run"), "plugins/mClans/config.yml");
        YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(MongoStandIn.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        String host = args.length > 0 ? args[0] : config.getString("mongo.host");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : config.getInt("mongo.port");
        start(host, port, args.length > 3 ? args[2] : config.getString("mongo.login"), args.length > 3 ? args[3] : config.getString("mongo.password"));
        System.out.println("MongoDB stand-in listening on " + host + ":" + port);
        Thread.currentThread().join();
    }

    public static MongoServer start(String host, int port, String user, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(user, password));
        server.bind(host, port);
        return server;
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        try {
            if (command.equalsIgnoreCase("saslStart")) return saslStart(channel, query);
            if (command.equalsIgnoreCase("saslContinue")) return saslContinue(channel, query);
        } catch (Exception e) {
            logins.remove(channel);
            return new Document("ok", 0.0).append("errmsg", "Authentication failed.").append("code", 18).append("codeName", "AuthenticationFailed");
        }
        // Any other command is answered whether or not the channel has logged in. A MongoDB server
        // run with authentication refuses most commands until login succeeds.
        return super.handleCommand(channel, database, command, query);
    }

    private Document saslStart(Channel channel, Document query) throws Exception {
        String clientFirst = text(query).substring(3); // after the GS2 header "n,,"
        // Only SCRAM-SHA-1 is accepted here. MongoDB also offers SCRAM-SHA-256.
        if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || !user.equals(attribute(clientFirst, "n"))) {
            throw new SecurityException("Authentication failed.");
        }
        byte[] salt = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        byte[] nonce = new byte[18];
        random.nextBytes(nonce);
        String serverFirst = "r=" + attribute(clientFirst, "r") + Base64.getEncoder().encodeToString(nonce)
                + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        // MongoDB salts the hex MD5 of "user:mongo:password", not the password itself.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
        byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
        logins.put(channel, new Login(clientFirst, serverFirst, salted, false));
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) throws Exception {
        Login login = logins.remove(channel);
        String clientFinal = text(query);
        if (login.proven) return reply(true, "");
        String withoutProof = clientFinal.substring(0, clientFinal.indexOf(",p="));
        String authMessage = login.clientFirst + "," + login.serverFirst + "," + withoutProof;
        byte[] clientKey = hmac(login.saltedPassword, "Client Key");
        byte[] signature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
        byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
        for (int i = 0; i < signature.length; i++) signature[i] ^= clientKey[i];
        if (!MessageDigest.isEqual(signature, proof) || !login.serverFirst.startsWith("r=" + attribute(withoutProof, "r") + ",")) {
            throw new SecurityException("Authentication failed.");
        }
        logins.put(channel, new Login(login.clientFirst, login.serverFirst, login.saltedPassword, true));
        return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(login.saltedPassword, "Server Key"), authMessage)));
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static String text(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static String attribute(String message, String name) {
        for (String part : message.split(",")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return "";
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}

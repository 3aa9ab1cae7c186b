// Stands in for the player portal at https://player-portal.example (stubs/hosts points that name
// here): the device API that MainActivity calls, over HTTPS on 127.0.0.1:443 with the certificate
// in stubs/portal.p12. Run alone with `java stubs/Portal.java` from the project's root; a line
// `reload <id>` on its standard input queues a reload for that device.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class Portal {
    public static final Path SNAPSHOTS = Path.of("target", "snapshots");
    public static final Map<String, List<String>> commands = new ConcurrentHashMap<>();
    public static volatile String lastAuthorization;
    static final Pattern DEVICE = Pattern.compile("/api/public/devices/([^/]+)/(commands|snapshot)");
    static final Pattern IMAGE = Pattern.compile("\"image_base64\":\"([^\"]*)\""), ACK = Pattern.compile("\"ack\":\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2) queue(words[1], words[0]);
        }
    }

    public static void queue(String id, String command) {
        commands.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(command);
    }

    public static HttpsServer start() throws Exception {
        char[] password = "portal".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream f = new FileInputStream("stubs/portal.p12")) { keys.load(f, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/public/devices/", Portal::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
        System.out.println(method + " " + path + " " + lastAuthorization);
        String body = new String(ex.getRequestBody().readAllBytes());
        Matcher m = DEVICE.matcher(path);
        String reply = "{}";
        if (!m.matches()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        List<String> pending = commands.getOrDefault(m.group(1), List.of());
        if (m.group(2).equals("snapshot")) {
            Matcher image = IMAGE.matcher(body);
            if (image.find()) {
                Files.createDirectories(SNAPSHOTS);
                Files.write(SNAPSHOTS.resolve(m.group(1) + ".jpg"), Base64.getDecoder().decode(image.group(1)));
            }
        } else if (method.equals("POST")) {
            Matcher ack = ACK.matcher(body);
            if (ack.find()) pending.remove(ack.group(1));
        } else {
            reply = "{\"commands\":[" + (pending.isEmpty() ? "" : "\"" + String.join("\",\"", pending) + "\"") + "]}";
        }
        byte[] out = reply.getBytes();
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}

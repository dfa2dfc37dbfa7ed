// Stand-in for the app's web server, which can't be had here: see README.
// Over HTTPS it answers /appfiles/login.php from an accounts file and stores what the upload
// endpoints receive, one line per request, in <data folder>/<endpoint>.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final String[] UPLOADS = {"ifthenupdate", "braintrainingupdate", "appstatsupdate", "usagestatsupdate"};

    /** Usage: StandInServer ACCOUNTS_FILE DATA_FOLDER KEYSTORE [PORT]; the keystore's password is changeit. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(port, Path.of(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Stand-in server on 127.0.0.1:" + port);
    }

    static HttpsServer start(int port, Path accounts, Path data, Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);

        Files.createDirectories(data);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/appfiles/login.php", exchange -> {
            Map<String, String> form = decode(body(exchange));
            boolean known = Files.readAllLines(accounts).contains(form.get("username") + ":" + form.get("password"));
            answer(exchange, known ? "login successful" : "login failed");
        });
        for (String upload : UPLOADS) {
            server.createContext("/appfiles/" + upload + ".php", exchange -> {
                Files.writeString(data.resolve(upload + ".txt"), body(exchange) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer(exchange, "ok");
            });
        }
        server.start();
        return server;
    }

    /** The request's form values, the last one winning where a name repeats. */
    static Map<String, String> decode(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * Stand-in for the app's version-control server, which can't be had here: GUpdate asks it for the newest app and
 * contents releases and downloads the file that it names. Plain JDK, on this machine's loopback address.
 *
 * Releases folder: <folder>/<name>/<platform>/<version>.<ext>, beta releases in <folder>/<name>/<platform>/beta/,
 * and an empty <version>.forced beside a release that must be taken.
 * GET /api/verctrl/v1/check/<name>/<platform>[/true] answers {"data":{"version":…,"file_url":…,"forced":…}} for the
 * newest release (with /true, beta releases count too); GET /files/<path> serves a release file.
 *
 * Run by hand: java stubs/UpdateServer.java <folder> <keystore> <password> [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final String CHECK = "/api/verctrl/v1/check/";
    private static final String FILES = "/files/";

    private final Path releases;
    private final HttpsServer server;

    public UpdateServer(Path releases, String keystore, char[] password, int port) throws Exception {
        this.releases = releases;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(CHECK, this::check);
        server.createContext(FILES, this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(CHECK.length()).split("/");
        Path dir = parts.length >= 2 ? releases.resolve(parts[0]).resolve(parts[1]) : null;
        if (dir == null || !Files.isDirectory(dir)) {
            send(exchange, 404, new byte[0]);
            return;
        }

        List<Path> files = list(dir);
        if (parts.length > 2 && parts[2].equals("true") && Files.isDirectory(dir.resolve("beta"))) {
            files.addAll(list(dir.resolve("beta")));
        }
        Path newest = null;
        for (Path file : files) {
            if (newest == null || compare(version(file), version(newest)) > 0) {
                newest = file;
            }
        }
        if (newest == null) {
            send(exchange, 404, new byte[0]);
            return;
        }

        String version = version(newest);
        boolean forced = Files.exists(newest.resolveSibling(version + ".forced"));
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + FILES
                + releases.relativize(newest).toString().replace('\\', '/');
        String json = "{\"data\":{\"version\":\"" + version + "\",\"file_url\":\"" + url + "\",\"forced\":" + forced + "}}";
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = releases.resolve(exchange.getRequestURI().getPath().substring(FILES.length()));
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(dir)) {
            entries.filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().endsWith(".forced"))
                    .forEach(files::add);
        }
        return files;
    }

    private static String version(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Dotted numeric order: 1.10.0 is newer than 1.9.0. */
    private static int compare(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int diff = Integer.compare(number(as, i), number(bs, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        new UpdateServer(Paths.get(args[0]), args[1], args[2].toCharArray(), port);
        System.out.println("Update server on port " + port + ", releases in " + args[0]);
    }
}

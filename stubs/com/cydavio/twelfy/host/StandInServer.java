// Stand-in for the game's API hosts (not the game's server); see README, "Stand-ins".
package com.cydavio.twelfy.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's API hosts (api.quizapp.example, lang-sync.example) and for google.com,
 * which the connectivity check asks: one plain HTTPS server on 127.0.0.1:443, not the game's
 * server. stubs/hosts points those names here, and the certificate made at start for them goes into
 * target/stand-in/trust.p12, the trust store the JVM is given.
 * <p>
 * It holds documents by path: GET serves one (404 if none; from an offset on "Range: bytes=N-"), PUT
 * replaces it and DELETE removes it, so a run can change the site version (/storage/versions.json),
 * the language version (/api/lang-version.json), the translations (/api/translations) and what "/"
 * answers. POST /api/game/set-profile-photo needs a Bearer token and a device-key, stores the
 * multipart part "image" as a new document and answers with its address.
 */
public final class StandInServer {
    private static final File DIR = new File("target/stand-in");
    private static final String PASSWORD = "changeit";
    private static final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private static Process process;

    /**
     * Starts the server in a JVM of its own, away from the security providers Robolectric installs
     * in this one; it ends when this JVM does.
     */
    public static synchronized void launch() throws Exception {
        if (process != null) {
            return;
        }
        String classes = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, StandInServer.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"ready".equals(line)) {
            throw new IOException("The stand-in server did not start");
        }
    }

    public static void main(String[] args) throws Exception {
        documents.put("/", new byte[0]);
        documents.put("/storage/versions.json", bytes("{\"site_version\": 1}"));
        documents.put("/api/lang-version.json", bytes("{\"version\": 1}"));
        documents.put("/api/translations", bytes("{}"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(makeCertificate()));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("ready");
        // The JVM that launched this one holds its standard input, which closes when that JVM ends.
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        switch (exchange.getRequestMethod()) {
            case "GET":
                byte[] document = documents.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (document == null) {
                    answer(exchange, 404, bytes("not found"));
                } else if (range != null && range.matches("bytes=\\d+-")) {
                    int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), document.length);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (document.length - 1) + "/" + document.length);
                    answer(exchange, 206, Arrays.copyOfRange(document, from, document.length));
                } else {
                    answer(exchange, 200, document);
                }
                break;
            case "PUT":
                documents.put(path, body);
                answer(exchange, 200, body);
                break;
            case "DELETE":
                answer(exchange, documents.remove(path) != null ? 200 : 404, new byte[0]);
                break;
            case "POST":
                if (path.equals("/api/game/set-profile-photo")) {
                    setProfilePhoto(exchange, body);
                } else {
                    answer(exchange, 404, bytes("not found"));
                }
                break;
            default:
                answer(exchange, 405, bytes("method not allowed"));
        }
    }

    private static void setProfilePhoto(HttpExchange exchange, byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String deviceKey = exchange.getRequestHeaders().getFirst("device-key");
        if (authorization == null || !authorization.matches("Bearer \\S+") || deviceKey == null || deviceKey.isEmpty()) {
            answer(exchange, 401, bytes("unauthorized"));
            return;
        }
        byte[] image = multipartPart(exchange.getRequestHeaders().getFirst("Content-Type"), body, "image");
        if (image == null) {
            answer(exchange, 400, bytes("no image"));
            return;
        }
        String photoPath = "/storage/photos/" + UUID.randomUUID() + ".jpg";
        documents.put(photoPath, image);
        answer(exchange, 200, bytes("https://api.quizapp.example" + photoPath));
    }

    /**
     * The content of the form part with the given name, or null.
     */
    private static byte[] multipartPart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char and back, so binary parts come through whole.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd != -1 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headersEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Makes a key and certificate for the names in stubs/hosts with the JDK's keytool, and a trust
     * store holding that certificate.
     */
    private static SSLContext makeCertificate() throws Exception {
        DIR.mkdirs();
        File keys = new File(DIR, "keys.p12");
        keys.delete();
        String names = Files.readAllLines(Paths.get("stubs/hosts")).stream()
                .filter(line -> !line.startsWith("#") && !line.isBlank())
                .map(line -> "dns:" + line.trim().split("\\s+")[1])
                .collect(Collectors.joining(","));
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=stand-in", "-ext", "SAN=" + names,
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            keyStore.load(input, PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"));
        try (OutputStream output = new FileOutputStream(new File(DIR, "trust.p12"))) {
            trustStore.store(output, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

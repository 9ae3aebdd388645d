/*
 * Stand-in for the SDK's own servers (remote config, synseed, geo, ad config, images and
 * videos, statistics, the Graph API's picture path): one small HTTP server on 127.0.0.1
 * port 80, used by the tests and the start example. stubs/hosts maps the code's own host
 * names to 127.0.0.1, so the code reaches it unchanged. It reads its data files at each
 * request, from stubs/data/ or from the folder a test gives with setDataDir.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    public static final String DEFAULT_DATA = "stubs/data";
    /** The server's log of this run: every request ("GET /path", "POST /path body"), one a line. */
    public static final File LOG = new File(System.getProperty("stub.log", "target/stub-server.log"));

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the one instance of the run; later calls (from any class loader) do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null || System.getProperty("stubserver.running") != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            System.out.println("[stub-server] port 80 already taken: " + e.getMessage());
            return;
        }
        Files.deleteIfExists(LOG.toPath());
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.setProperty("stubserver.running", "1");
        System.out.println("[stub-server] listening on 127.0.0.1:80, data " + dataDir().getAbsolutePath());
    }

    /** The folder the data files are read from; null goes back to stubs/data. Shared by all class loaders. */
    public static void setDataDir(File dir) {
        System.setProperty("stub.data", dir == null ? DEFAULT_DATA : dir.getAbsolutePath());
    }

    private static File dataDir() {
        return new File(System.getProperty("stub.data", DEFAULT_DATA));
    }

    /** The whole log written so far. */
    public static String logText() throws IOException {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static synchronized void log(String line) {
        System.out.println("[stub-server] " + line);
        try {
            LOG.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(LOG.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("[stub-server] cannot write log: " + e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                log("POST " + host + path + " " + body);
                send(ex, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            log("GET " + host + path);
            String[] p = path.substring(1).split("/");
            byte[] answer;
            if (p.length == 5 && p[0].equals("v3") && p[1].equals("1")) {
                answer = encrypt(read("appconfig.json"), p[2]).getBytes(StandardCharsets.UTF_8);
            } else if (p.length == 6 && p[0].equals("v3") && p[1].equals("synseed")) {
                answer = encrypt(read("synseed.json"), "synseed").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/g")) {
                String geo = read("geo.json").trim();
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                answer = (geo.substring(0, geo.lastIndexOf('}')) + ",\"ip\":\"" + ip + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (p.length == 3 && p[0].equals("v3") && p[1].equals("ads")) {
                answer = read("adconfig.json").getBytes(StandardCharsets.UTF_8);
            } else if (p.length >= 3 && p[0].equals("res") && p[1].equals("1")) {
                answer = Files.readAllBytes(new File(new File(dataDir(), "res"),
                        path.substring("/res/1/".length())).toPath());
            } else if (p.length == 2 && p[1].equals("picture")) {
                answer = ("{\"data\":{\"url\":\"http://" + host + "/res/1/picture.png\"}}")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                send(ex, 404, new byte[0]);
                return;
            }
            send(ex, 200, answer);
        } catch (IOException | RuntimeException e) {
            log("FAIL " + host + path + " " + e);
            send(ex, 404, new byte[0]);
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** AES-128-CBC, key = first 16 bytes of SHA-256(key), answer = Base64(iv + cipher text). */
    public static String encrypt(String plain, String key) {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + ct.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(ct, 0, out, 16, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}

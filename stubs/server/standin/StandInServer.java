package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.FileWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the store's back-office server (the maker's own, which can't be had here). It is not
 * a rebuild: it serves HTTPS as api.example on 127.0.0.1:443 and answers every request, status 200,
 * with the bytes of the file in a data folder whose path is the request path plus any extension
 * (store/dashboardV2.json for /store/dashboardV2), matched without regard to case; a missing file
 * gets 404 with {"IsSuccess":false,"Message":"no data for <path>"}. It logs each request (method,
 * path, form fields, and for multipart bodies each part's name, file name and size) to
 * requests.log in the log folder, and keeps uploaded files in uploads/ beside it.
 *
 * The key is made at start with the JDK's keytool (CN and SAN api.example); its certificate goes to
 * the trust store named by -Djavax.net.ssl.trustStore (else truststore.p12 in the log folder). The
 * JVM that runs the app points api.example at this machine with -Djdk.net.hosts.file=stubs/hosts
 * (-Dstandin.address serves another loopback address, for a second JVM that runs at once).
 *
 * Run: java stubs/server/standin/StandInServer.java DATA_FOLDER [LOG_FOLDER]
 * In the tests' JVM, start(data, log) starts it once; the data folder is read from the system
 * property standin.data on each request, so that every test can point it at its own folder (a
 * path list: the first folder that has the file answers).
 */
public class StandInServer {

    private static final String PASSWORD = "changeit";
    private final File logDir;
    private final File uploads;
    private int count;

    private StandInServer(File dataDir, File logDir) {
        System.setProperty("standin.data", dataDir.getAbsolutePath());
        this.logDir = logDir;
        this.uploads = new File(logDir, "uploads");
        uploads.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        File log = new File(args.length > 1 ? args[1] : "target/stand-in");
        start(data, log);
        System.out.println("stand-in server: https://api.example (127.0.0.1:443), data " + data
                + ", log " + new File(log, "requests.log"));
    }

    /**
     * Starts the server once per JVM; a later call (or one from another class loader, when port
     * 443 is taken already) only points it at the given data folder.
     */
    public static void start(File dataDir, File logDir) throws Exception {
        if (System.getProperty("standin.running") != null) {
            System.setProperty("standin.data", dataDir.getAbsolutePath());
            return;
        }
        logDir.mkdirs();
        StandInServer server = new StandInServer(dataDir, logDir);
        SSLContext ssl = server.makeKey();
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 0);
        } catch (BindException e) {
            System.setProperty("standin.running", "elsewhere");
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.start();
        System.setProperty("standin.running", "true");
    }

    public static File requestLog() {
        return new File(System.getProperty("standin.log"), "requests.log");
    }

    private SSLContext makeKey() throws Exception {
        File keyStore = new File(logDir, "server.p12");
        File cert = new File(logDir, "server.cer");
        String trust = System.getProperty("javax.net.ssl.trustStore");
        File trustStore = trust != null ? new File(trust) : new File(logDir, "truststore.p12");
        keyStore.delete();
        cert.delete();
        trustStore.delete();
        trustStore.getAbsoluteFile().getParentFile().mkdirs();
        keytool("-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=api.example", "-ext", "SAN=dns:api.example", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "api", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "api", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        System.setProperty("standin.log", logDir.getAbsolutePath());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args)
            cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        StringBuilder log = new StringBuilder(exchange.getRequestMethod()).append(' ').append(path);
        synchronized (this) {
            count++;
            if (type != null && type.startsWith("multipart/form-data")) {
                log.append(" multipart");
                logParts(body, type, log);
            } else {
                log.append(' ').append(formFields(new String(body, StandardCharsets.UTF_8)));
            }
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(logDir, "requests.log"), true))) {
                out.println(log);
            }
        }
        File file = null;
        for (String dir : System.getProperty("standin.data").split(File.pathSeparator))
            if (file == null)
                file = find(new File(dir), path);
        byte[] reply;
        int status;
        if (file != null) {
            reply = Files.readAllBytes(file.toPath());
            status = 200;
        } else {
            reply = ("{\"IsSuccess\":false,\"Message\":\"no data for " + path + "\"}").getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type",
                file != null && file.getName().endsWith(".pdf") ? "application/pdf" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The file whose path, less its extension, is the request path, without regard to case. */
    static File find(File dir, String path) {
        File current = dir;
        String[] names = path.replaceAll("^/+|/+$", "").split("/+");
        for (int i = 0; i < names.length && current != null; i++) {
            File[] children = current.listFiles();
            File match = null;
            for (File child : children == null ? new File[0] : children) {
                String name = child.getName();
                boolean last = i == names.length - 1;
                if (last && child.isFile()) {
                    int dot = name.lastIndexOf('.');
                    String stem = dot > 0 ? name.substring(0, dot) : name;
                    if (stem.equalsIgnoreCase(names[i]) || name.equalsIgnoreCase(names[i]))
                        match = child;
                } else if (!last && child.isDirectory() && name.equalsIgnoreCase(names[i])) {
                    match = child;
                }
            }
            current = match;
        }
        return current;
    }

    static Map<String, String> formFields(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            fields.put(name, value);
        }
        return fields;
    }

    private void logParts(byte[] body, String type, StringBuilder log) throws IOException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart >= body.length)
                break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2;
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            int size = contentEnd - contentStart;
            log.append("\n  part ").append(name);
            if (fileName != null) {
                File saved = new File(uploads, count + "-" + new File(fileName).getName());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(body, contentStart, size);
                Files.write(saved.toPath(), bytes.toByteArray());
                log.append(" filename=").append(fileName).append(" size=").append(size)
                        .append(" saved=").append(saved.getAbsolutePath());
            } else {
                log.append('=').append(new String(body, contentStart, size, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        String lower = headers.toLowerCase(Locale.ROOT);
        int at = lower.indexOf(" " + param + "=\"");
        if (at < 0)
            at = lower.indexOf(";" + param + "=\"");
        if (at < 0)
            return null;
        int from = at + param.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}

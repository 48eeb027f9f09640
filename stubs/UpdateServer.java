/*
 * Stand-in for the update server behind https://api.client-updates.example, which can't be had
 * here. It serves the APKs lying in one folder, named as the app expects (DBKOInferno-<version>.apk):
 *   GET /installer?os=android&meta=1  the JSON manifest of the newest of them: version from the
 *                                     name, SHA-256 and size computed from the file on each request
 *   GET /installer?os=android         that APK, the browser download
 *   GET /client/files/<file>          an APK: whole (200), or from "Range: bytes=N-" on (206), or
 *                                     416 when N is at or past its end
 * The app reaches it as its HTTPS proxy (https.proxyHost and https.proxyPort): it answers CONNECT
 * and speaks TLS on the tunnel with the certificate for api.client-updates.example in
 * stubs/update-server.p12, which the app trusts through javax.net.ssl.trustStore.
 * On its own, from the project's root: java stubs/UpdateServer.java <folder> <port>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class UpdateServer implements Closeable {

    private static final Path KEYSTORE = Path.of("stubs", "update-server.p12");
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final Pattern APK = Pattern.compile("DBKOInferno-([^/\\\\]+)\\.apk");

    private final Path dir;
    private final ServerSocket listener;
    private final SSLSocketFactory tls;
    /** The requests served, a line each: request line, then the Range header if any. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(Path dir, int port) throws Exception {
        this.dir = dir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "update-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("update server stand-in: " + args[0] + " on port " + server.port());
        Thread.sleep(Long.MAX_VALUE);
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket), "update-server-conn").start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** One connection: a CONNECT opens the TLS tunnel, then one request is answered. */
    private void serve(Socket socket) {
        try (Socket plain = socket) {
            List<String> head = readHead(plain.getInputStream());
            Socket s = plain;
            if (head.get(0).startsWith("CONNECT ")) {
                String[] authority = head.get(0).split(" ")[1].split(":");
                plain.getOutputStream().write(
                        "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket secure = (SSLSocket) tls.createSocket(plain, authority[0],
                        Integer.parseInt(authority[1]), true);
                secure.setUseClientMode(false);
                s = secure;
                head = readHead(s.getInputStream());
            }
            try (OutputStream out = s.getOutputStream()) {
                answer(head, out);
            }
        } catch (Exception e) {
            System.out.println("update server stand-in: " + e);
        }
    }

    private void answer(List<String> head, OutputStream out) throws Exception {
        String target = head.get(0).split(" ")[1];
        String range = null;
        for (String line : head) {
            if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
        }
        String logged = head.get(0) + (range == null ? "" : " Range: " + range);
        requests.add(logged);
        System.out.println("update server stand-in: " + logged);

        Matcher newest = newest();
        String name = target.startsWith("/client/files/")
                ? URLDecoder.decode(target.substring(14), StandardCharsets.UTF_8) : "";
        if (target.equals("/installer?os=android&meta=1") && newest != null) {
            Path apk = dir.resolve(newest.group());
            byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk));
            String json = String.format("{\"version\":\"%s\",\"file\":\"%s\",\"sha256\":\"%s\",\"size\":%d}",
                    newest.group(1), newest.group(), HexFormat.of().formatHex(sha256), Files.size(apk));
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            respond(out, "200 OK", "application/json", body.length, "");
            out.write(body);
        } else if (target.equals("/installer?os=android") && newest != null) {
            sendFile(dir.resolve(newest.group()), null, out);
        } else if (APK.matcher(name).matches() && Files.isRegularFile(dir.resolve(name))) {
            sendFile(dir.resolve(name), range, out);
        } else {
            respond(out, "404 Not Found", "text/plain", 0, "");
        }
    }

    /** The newest APK in the folder by its dotted version, as a match of its name, or null. */
    private Matcher newest() throws IOException {
        Matcher best = null;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = APK.matcher(file.getFileName().toString());
                if (m.matches() && (best == null || compareVersions(m.group(1), best.group(1)) > 0)) {
                    best = m;
                }
            }
        }
        return best;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    /** The leading digits of part i, 0 where there are none. */
    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static void sendFile(Path file, String range, OutputStream out) throws IOException {
        long size = Files.size(file);
        long start = range == null ? 0 : Long.parseLong(range.replaceFirst("bytes=(\\d+)-.*", "$1"));
        if (start >= size) {
            respond(out, "416 Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */" + size + "\r\n");
            return;
        }
        if (range == null) {
            respond(out, "200 OK", "application/vnd.android.package-archive", size, "");
        } else {
            respond(out, "206 Partial Content", "application/vnd.android.package-archive", size - start,
                    "Content-Range: bytes " + start + "-" + (size - 1) + "/" + size + "\r\n");
        }
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(start);
            in.transferTo(out);
        }
    }

    private static void respond(OutputStream out, String status, String type, long length, String extra)
            throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n" + extra + "\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
    }

    /** The request line and headers, up to the empty line. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\n') {
                if (b != '\r') line.write(b);
                continue;
            }
            if (line.size() == 0) break;
            lines.add(line.toString(StandardCharsets.US_ASCII));
            line.reset();
        }
        if (lines.isEmpty()) throw new IOException("no request");
        return lines;
    }
}

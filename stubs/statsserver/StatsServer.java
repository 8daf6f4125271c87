package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the usage-statistics server that AppStatsManager.sendReportIfDue posts to: a small
 * HTTP server on 127.0.0.1 that takes form posts on any path, keeps each one as a map of its
 * fields, prints it and answers "OK" with status 200, or the one {@link #answer} sets. Point the
 * app at {@link #url()} through the preference or system property that AppStatsManager names.
 * <p>
 * Run alone: {@code java statsserver.StatsServer [port]} (port 0 or none picks a free one).
 */
public final class StatsServer {

    private final HttpServer server;
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private volatile int status = 200;

    public StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to post reports to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        // HttpClient's form entity is ISO-8859-1 unless the content type names another charset.
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String charset = (type != null && type.contains("charset="))
                ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.toString(charset).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), charset),
                        URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        synchronized (reports) {
            reports.add(fields);
            reports.notifyAll();
        }
        System.out.println("stats report " + exchange.getRequestURI() + ": " + fields);
        byte[] answer = "OK".getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Waits up to timeoutMs for the n-th report (1-based); null if it does not come. */
    public Map<String, String> awaitReport(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (reports) {
            while (reports.size() < n && System.currentTimeMillis() < end) {
                reports.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return reports.size() >= n ? reports.get(n - 1) : null;
        }
    }

    /** The status that later posts are answered with. */
    public void answer(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StatsServer s = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stats server listening at " + s.url());
    }
}

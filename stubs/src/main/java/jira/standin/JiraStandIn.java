// Stand-in for the JIRA host used by the add-on: a small HTTP server that serves
// JIRA REST v2 answers (and attachments, patterns, catalogue) from a data folder.
// It is not JIRA; it only knows the few calls the add-on makes.
//
// Run as a single-file program:
//   java stubs/src/main/java/jira/standin/JiraStandIn.java 2990 stubs/jira-data
package jira.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraStandIn {

    private static final String JSON = "application/json;charset=UTF-8";
    private static final Pattern COMMENT_PATH = Pattern.compile("/rest/api/2/issue/([^/]+)/comment/?");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String dataRoot;
    private final Map<String, List<String>> comments = new ConcurrentHashMap<String, List<String>>();
    private volatile boolean stopped;

    private JiraStandIn(HttpServer server, ExecutorService executor, File dataDir) throws IOException {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
        this.dataRoot = dataDir.getCanonicalPath();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks any free port. */
    public static JiraStandIn start(int port, File dataDir) throws IOException {
        if (!dataDir.isDirectory()) {
            throw new FileNotFoundException("Data folder not found: " + dataDir);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        final JiraStandIn standIn = new JiraStandIn(server, executor, dataDir);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The raw JSON bodies POSTed as comments on the issue, in order. */
    public List<String> getComments(String issueKey) {
        List<String> list = comments.get(issueKey);
        if (list == null) {
            return new ArrayList<String>();
        }
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    /**
     * Every call is answered without checking credentials in this stub, whereas JIRA answers 401
     * to calls that need a logged-in user when none is given.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher comment = COMMENT_PATH.matcher(path);
            if ("POST".equals(method) && comment.matches()) {
                postComment(exchange, comment.group(1));
            } else if ("GET".equals(method) && comment.matches()) {
                getCommentList(exchange, comment.group(1));
            } else if ("GET".equals(method) && path.equals("/rest/api/2/user")) {
                // Only the username parameter is read here; JIRA's user resource also accepts a
                // key parameter, which this stub ignores, so a lookup by key gets 404.
                String name = queryParams(exchange).get("username");
                File file = name == null ? null : resolve("rest/api/2/user/" + name + ".json");
                sendFileOr404(exchange, file, path);
            } else if ("GET".equals(method)) {
                File file = resolve(path + ".json");
                if (file == null || !file.isFile()) {
                    file = resolve(path);
                }
                sendFileOr404(exchange, file, path);
            } else {
                // Any method other than GET or POST gets 405 in this stub, while JIRA's REST API
                // also takes PUT and DELETE, for instance to edit or remove a comment.
                exchange.getResponseHeaders().set("Allow", "GET, POST");
                send(exchange, 405, JSON, utf8("{\"errorMessages\":[\"Method not allowed: "
                        + escape(method) + "\"],\"errors\":{}}"));
            }
        } catch (Exception e) {
            if (stopped) {
                return; // an answer cut short by stop()
            }
            System.err.println("JIRA stand-in: " + exchange.getRequestURI() + ": " + e);
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, JSON, utf8("{\"errorMessages\":[" + jsonString(String.valueOf(e)) + "],\"errors\":{}}"));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The request body is stored and echoed back with 201 without being parsed or checked, unlike
     * JIRA, which validates the comment JSON and answers with a comment object it builds itself,
     * carrying its own id, author and created and updated times.
     */
    private void postComment(HttpExchange exchange, String key) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (!issueExists(key)) {
            notFound(exchange, exchange.getRequestURI().getPath());
            return;
        }
        List<String> list = comments.get(key);
        if (list == null) {
            comments.putIfAbsent(key, new ArrayList<String>());
            list = comments.get(key);
        }
        synchronized (list) {
            list.add(body);
        }
        send(exchange, 201, JSON, utf8(body));
    }

    private void getCommentList(HttpExchange exchange, String key) throws IOException {
        if (!issueExists(key)) {
            notFound(exchange, exchange.getRequestURI().getPath());
            return;
        }
        List<String> list = getComments(key);
        StringBuilder sb = new StringBuilder();
        // All stored comments come back in one page, with maxResults set to their count and any
        // paging parameters in the query ignored, whereas JIRA honours startAt and maxResults on
        // this resource.
        sb.append("{\"startAt\":0,\"maxResults\":").append(list.size())
                .append(",\"total\":").append(list.size()).append(",\"comments\":[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        sb.append("]}");
        send(exchange, 200, JSON, utf8(sb.toString()));
    }

    private boolean issueExists(String key) throws IOException {
        File file = resolve("rest/api/2/issue/" + key + ".json");
        return file != null && file.isFile();
    }

    private void sendFileOr404(HttpExchange exchange, File file, String path) throws IOException {
        if (file == null || !file.isFile()) {
            notFound(exchange, path);
            return;
        }
        String name = file.getName().toLowerCase();
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (name.endsWith(".json") || name.endsWith(".xml")) {
            bytes = utf8(new String(bytes, StandardCharsets.UTF_8).replace("${baseUrl}", getBaseUrl()));
        }
        send(exchange, 200, contentType(name), bytes);
    }

    /** The file under the data folder for a request path, or null if it would leave the folder. */
    private File resolve(String path) throws IOException {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return null;
            }
        }
        if (path.indexOf('\0') >= 0) {
            return null;
        }
        File file = new File(dataDir, path);
        String canonical = file.getCanonicalPath();
        if (!canonical.startsWith(dataRoot + File.separator)) {
            return null;
        }
        return file;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return JSON;
        } else if (name.endsWith(".xml")) {
            return "application/xml";
        } else if (name.endsWith(".log") || name.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private static void notFound(HttpExchange exchange, String path) throws IOException {
        send(exchange, 404, JSON, utf8("{\"errorMessages\":[" + jsonString("Not found: " + path) + "],\"errors\":{}}"));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static Map<String, String> queryParams(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String jsonString(String text) {
        return "\"" + escape(text) + "\"";
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2990;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/jira-data");
        JiraStandIn standIn = start(port, dataDir);
        System.out.println("JIRA stand-in on " + standIn.getBaseUrl() + " serving " + dataDir.getPath());
        System.out.flush();
    }
}

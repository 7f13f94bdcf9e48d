// Stand-in for the shop's backend: a small local replacement of the real server, for the app's
// tests and demos. It listens on 127.0.0.1 only and never calls any outside address.
// Run it with stubs/server/run.sh (or: java -cp <classes> stubserver.ShopServer [port]).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves the shop API on a loopback port by relaying each connection to an internal JDK
 * HttpServer: the relay reads the header block, which may be at most 64 KiB, rewrites the request
 * target, drops any Connection header and adds Connection: close, then copies bytes both ways
 * until either side closes. serve() builds a Req from each exchange and passes it to Shop, which
 * supplies the reply. That Req holds the decoded path with leading slashes removed, query and form
 * parameters looked up without regard to case, a JSON body stored under "data", and multipart
 * fields and files. Any exception during parsing or handling becomes an XML reply with result code
 * 500.
 */
public final class ShopServer {
    public static final int DEFAULT_PORT = 18383;
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static ShopServer instance;

    private final int port;
    private final Shop shop;
    private final ExecutorService pool;
    private final HttpServer http;
    private final ServerSocket front;
    private final Thread accepter;
    private volatile boolean stopped;

    private ShopServer(int port) throws IOException {
        this.port = port;
        this.shop = new Shop(dataFile());
        this.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        front = new ServerSocket(port, 64, lo);
        // The JDK server does the HTTP work on an internal loopback port. The public port is a
        // thin relay that only repairs the request line first: the app sends some URLs the JDK
        // server would refuse (e.g. "pos=%d" left unformatted, raw non-ASCII).
        http = HttpServer.create(new InetSocketAddress(lo, 0), 64);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        http.setExecutor(pool);
        http.start();
        accepter = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "stubserver-accept");
        accepter.setDaemon(true);
        accepter.start();
    }

    /**
     * Starts the server once (later calls return the same running instance). Each Robolectric
     * sandbox (e.g. one per graphics mode) loads its own copy of this class: a copy that another
     * sandbox started gives the port up first.
     */
    public static synchronized ShopServer start(int port) {
        if (instance == null) {
            String key = "stubserver.stop." + port;
            Object other = System.getProperties().get(key);
            if (other instanceof Runnable) ((Runnable) other).run();
            try {
                instance = new ShopServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server cannot listen on 127.0.0.1:" + port, e);
            }
            final ShopServer started = instance;
            System.getProperties().put(key, new Runnable() {
                public void run() { started.stop(); }
            });
        }
        return instance;
    }

    /** Reloads the seed data: every account, order, upload and code issued so far is dropped. */
    public void reset() { shop.reset(); }

    public synchronized void stop() {
        stopped = true;
        try { front.close(); } catch (IOException ignored) { }
        // The port is given up only once the thread blocked in accept() has let go of the socket:
        // until then the kernel still completes connections (which nobody answers) and refuses a
        // new bind.
        try { accepter.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        http.stop(0);
        pool.shutdownNow();
        synchronized (ShopServer.class) {
            if (instance == this) instance = null;
        }
    }

    /** The last SMS verification code issued for this mobile number, or null. */
    public String lastSmsCode(String mobile) { return shop.lastSmsCode(mobile); }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port + "/"; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ShopServer s = start(port);
        System.out.println("Shop stand-in server listening on " + s.baseUrl() + " (data: " + dataFile() + ")");
        Object forever = new Object();
        synchronized (forever) { forever.wait(); }
    }

    static File dataFile() {
        return new File(System.getProperty("stubserver.data", "stubs/server/shop-data.txt"));
    }

    // ---- relay: repair the request line, then hand the connection to the JDK server ----

    private void acceptLoop() {
        while (!stopped) {
            try {
                final Socket c = front.accept();
                pool.execute(new Runnable() {
                    public void run() { relay(c); }
                });
            } catch (IOException e) {
                if (stopped) return;
            }
        }
    }

    private void relay(Socket client) {
        Socket back = null;
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0, b;
            while (state < 4 && (b = in.read()) >= 0) {
                head.write(b);
                if (b == '\r') state = state == 2 ? 3 : 1;
                else state = b == '\n' && (state == 1 || state == 3) ? state + 1 : 0;
                if (head.size() > 65536) return;
            }
            if (state < 4) return;
            String[] lines = new String(head.toByteArray(), LATIN1).split("\r\n");
            StringBuilder out = new StringBuilder(fixRequestLine(lines[0])).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:")) out.append(lines[i]).append("\r\n");
            }
            out.append("Connection: close\r\n\r\n");
            back = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort());
            final OutputStream toBack = back.getOutputStream();
            toBack.write(out.toString().getBytes(LATIN1));
            toBack.flush();
            final InputStream rest = in;
            pool.execute(new Runnable() {
                public void run() {
                    try { copy(rest, toBack); } catch (IOException ignored) { }
                }
            });
            copy(back.getInputStream(), client.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try { client.close(); } catch (IOException ignored) { }
            if (back != null) try { back.close(); } catch (IOException ignored) { }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); out.flush(); }
    }

    /** Percent-encodes whatever java.net.URI would reject: stray '%', spaces, raw bytes >= 0x80. */
    static String fixRequestLine(String line) {
        int a = line.indexOf(' '), z = line.lastIndexOf(' ');
        if (a < 0 || z <= a) return line;
        String target = line.substring(a + 1, z);
        int qm = target.indexOf('?');
        // "//xml/..." would be read as a host name: collapse repeated slashes in the path part
        target = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/") + (qm < 0 ? "" : target.substring(qm));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            if (c == '%' && i + 2 < target.length() && hex(target.charAt(i + 1)) && hex(target.charAt(i + 2))) b.append(c);
            else if (c < 0x80 && c > 0x20 && (Character.isLetterOrDigit(c) || "-._~:/?#@!$&'()*+,;=".indexOf(c) >= 0)) b.append(c);
            else b.append('%').append(String.format("%02X", (int) c & 0xff));
        }
        return line.substring(0, a + 1) + b + line.substring(z);
    }

    private static boolean hex(char c) { return Character.digit(c, 16) >= 0 && c < 0x80; }

    // ---- request parsing and dispatch ----

    /** One request as the shop sees it: normalised path, case-insensitive parameters, uploaded files. */
    static final class Req {
        String method, path;
        final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        final List<Upload> files = new ArrayList<Upload>();

        String p(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }
    }

    static final class Upload {
        String name, fileName, type;
        byte[] data;
    }

    static final class Resp {
        int status = 200;
        String type;
        byte[] body;

        Resp(String type, byte[] body) { this.type = type; this.body = body; }

        static Resp xml(String s) { return new Resp("text/xml; charset=utf-8", s.getBytes(UTF8)); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            q.path = decode(path == null ? "" : path, false).replaceAll("/{2,}", "/").replaceAll("^/+", "");
            parseForm(ex.getRequestURI().getRawQuery(), q);
            byte[] body = readAll(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.toLowerCase().startsWith("multipart/")) parseMultipart(body, ct, q);
            else if (ct.toLowerCase().contains("json")) q.params.put("data", new String(body, UTF8));
            else if (body.length > 0) parseForm(new String(body, LATIN1), q);
            if (System.getProperty("stubserver.verbose") != null) {
                System.err.println("[stubserver] " + q.method + " /" + q.path + " " + q.params.keySet()
                        + (q.files.isEmpty() ? "" : " +" + q.files.size() + " file(s)"));
            }
            r = shop.handle(q);
        } catch (Exception e) {
            r = Resp.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><result code=\"500\" msg=\"服务器异常\"/></root>");
            if (System.getProperty("stubserver.verbose") != null) e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Connection", "close"); // the relay closes every connection after one reply
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(r.body);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** Lenient UTF-8 percent decoding: a '%' not followed by two hex digits is kept as it is. */
    static String decode(String s, boolean plus) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) && hex(s.charAt(i + 2))) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plus) {
                o.write(' ');
            } else if (c < 0x100) {
                o.write(c);
            } else {
                byte[] u = String.valueOf(c).getBytes(UTF8);
                o.write(u, 0, u.length);
            }
        }
        return new String(o.toByteArray(), UTF8);
    }

    private static void parseForm(String s, Req q) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq), true).trim();
            q.params.put(k, eq < 0 ? "" : decode(part.substring(eq + 1), true));
        }
    }

    private static void parseMultipart(byte[] body, String ct, Req q) {
        int bi = ct.toLowerCase().indexOf("boundary=");
        if (bi < 0) return;
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, LATIN1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + delim, start);
            if (next < 0) next = all.indexOf(delim, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            int hEnd = part.indexOf("\r\n\r\n");
            if (hEnd >= 0) {
                String headers = part.substring(0, hEnd);
                String content = part.substring(hEnd + 4);
                String name = attr(headers, "name"), fileName = attr(headers, "filename");
                String type = "";
                for (String h : headers.split("\r\n")) {
                    if (h.toLowerCase().startsWith("content-type:")) type = h.substring(13).trim();
                }
                if (fileName != null || type.toLowerCase().startsWith("image/") || type.toLowerCase().contains("octet")) {
                    Upload u = new Upload();
                    u.name = name;
                    u.fileName = fileName == null ? "" : new String(fileName.getBytes(LATIN1), UTF8);
                    u.type = type;
                    u.data = content.getBytes(LATIN1);
                    q.files.add(u);
                } else if (name != null) {
                    q.params.put(new String(name.getBytes(LATIN1), UTF8), new String(content.getBytes(LATIN1), UTF8));
                }
            }
            pos = next + (all.startsWith("\r\n", next) ? 2 : 0);
        }
    }

    private static String attr(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i);\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
        if (m.find()) return m.group(1);
        m = java.util.regex.Pattern.compile("(?i);\\s*" + key + "=([^;\\r\\n]*)").matcher(headers);
        return m.find() ? m.group(1).trim() : null;
    }
}

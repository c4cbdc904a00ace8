// PageServer: a plain stand-in for the page server and the sign-in/sync service, not a web renderer.
// It lays out a few hand-written page files into the client's binary page stream and keeps synced
// bookmark/feed lists in memory. Every answer is computed from the request and the page files.
//
// Run:  java stubs/PageServer.java [port] [pagesDir]    (defaults: 8080, stubs/pages or ./pages)
// It listens on 127.0.0.1 only; start the client JVM with -Djdk.net.hosts.file=stubs/hosts so that
// api.example resolves to 127.0.0.1.
// The sync, which carries the user name and password, is served over TLS only, on port 8443
// (https://api.example:8443/api/sync), with the stand-in's test certificate: api.example.p12 next
// to the pages folder holds its key pair for the host name api.example (password "changeit"), and
// truststore.p12 (password "changeit") holds the certificate alone for the client JVM:
// -Djavax.net.ssl.trustStore=stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// Both are for this stand-in and its tests only.
//
//   POST /api/page        body u1 0, UTF url                       -> open an address
//                         body u1 1, UTF sceneUrl, s4 itemId, s4 n, n x (s4 uid, UTF value)
//                                                                  -> follow a link or submit a form
//                         answer: page stream (X-CGI-Document-length bytes), then the image block
//   POST /api/sync?t=b|f  (TLS only) body UTF "|||user||||||password|||" + "|||url||||||title|||" per entry
//                         answer: the merged list as "<url><title>" pairs; 403 on a bad sign-in
//
// Page files: <pagesDir>/<host>.txt, host without a leading "www." (google.com.txt serves
// http://www.google.com/), used for the path "/" only. Any other address gets a generated page
// that says what was asked. One directive per line; blank lines and "#" lines are skipped:
//   title <text>               the page title (header) and a big bold heading
//   color <rrggbb>             colour of the text and boxes that follow
//   text|bold|italic <text>    a paragraph, wrapped at ~36 characters
//   link <url> <text>          a link: one label per wrapped line, one id per link
//   entry <url> <text>         a feed entry: a link whose name-table name ends in "#ts"
//   image <w> <h>              an image; its PNG is computed from its id
//   rule                       a thin filled bar across the column
//   gap <px>                   vertical space
//   column                     start the second column (to the right, back at the top)
//   field <kind> <name> <value> [label]
//                              kind 0/2 text, 1 password: value "-" = empty, label shown above;
//                              3 checkbox, 4 radio: value 0/1, label right of the box (radios
//                              with one name form a group); 5/7/8 submit button: the caption is
//                              value and label joined
//   choice <name> <0|1> a|*b|c a choice field; 1 = submit on change; "*" marks the selected option
//   feed <url> <title>         a feed found on this page (sent in the option list)
//   feedpage                   mark the page as a feed page
// Ids are deterministic: links 1, 2, 3... in file order; field uids (n << 16) for the n-th field,
// radios (group << 16) + 1, 2... ; images 1, 2, 3...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PageServer {
    static final int TLS_PORT = 8443;
    static final int MARGIN = 5, COL_W = 230, COL_STEP = 240, TOP = 4, LINE = 16, WRAP = 36;
    static Path pagesDir;
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, List<String[]>> synced = new HashMap<>(); // "user\nkind" -> (url, title)

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dir = args.length > 1 ? args[1] : Files.isDirectory(Paths.get("stubs/pages")) ? "stubs/pages" : "pages";
        pagesDir = Paths.get(dir);
        // the TLS server first: the plain one's port tells that both are up
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(pagesDir.toAbsolutePath().getParent().resolve("api.example.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/api/sync", PageServer::handle);
        secure.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PageServer::handle);
        server.start();
        System.out.println("PageServer listening on http://127.0.0.1:" + port + "/ (pages from " + pagesDir.toAbsolutePath() + ")"
                + " and https://127.0.0.1:" + TLS_PORT + "/api/sync");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (!ex.getRequestMethod().equals("POST")) reply(ex, 404, "not found");
            else if (path.equals("/api/page")) page(ex);
            else if (path.equals("/api/sync") && ex instanceof HttpsExchange) sync(ex);
            else reply(ex, 404, "not found");
        } catch (Exception e) {
            System.out.println("error: " + e);
            try { reply(ex, 400, "bad request: " + e); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // ---- pages ----

    static void page(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        int kind = in.readUnsignedByte();
        Page page;
        if (kind == 0) {
            page = open(normalise(in.readUTF()));
        } else if (kind == 1) {
            String scene = normalise(in.readUTF());
            int item = in.readInt(), n = in.readInt();
            Page from = open(scene); // regenerated: same ids as when it was sent
            String target = from.links.get(item);
            if (target != null) {
                page = open(normalise(target));
            } else {
                List<String> lines = new ArrayList<>();
                Field button = from.fields.get(item);
                lines.add("bold Form sent from " + scene);
                lines.add("text id=" + item + (button != null ? " (" + button.name + ")" : item == -2 ? " (choice changed)" : ""));
                for (int i = 0; i < n; i++) lines.add("text " + from.describe(in.readInt(), in.readUTF()));
                page = generic(scene + "?submit", lines);
            }
        } else {
            throw new IOException("unknown page request kind " + kind);
        }
        byte[] doc = page.stream(), images = page.imageBlock();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("X-CGI-Document-length", Integer.toString(doc.length));
        ex.sendResponseHeaders(200, doc.length + images.length);
        ex.getResponseBody().write(doc);
        ex.getResponseBody().write(images);
        System.out.println("page " + page.url + " : " + doc.length + " + " + images.length + " bytes");
    }

    // adds "http://" when there is no scheme and "/" when there is no path
    static String normalise(String url) {
        url = url.trim();
        if (!url.contains("://")) url = "http://" + url;
        int start = url.indexOf("://") + 3;
        if (url.indexOf('/', start) < 0) {
            int q = url.indexOf('?', start);
            url = q < 0 ? url + "/" : url.substring(0, q) + "/" + url.substring(q);
        }
        return url;
    }

    static Page open(String url) throws IOException {
        String rest = url.substring(url.indexOf("://") + 3);
        String host = rest.substring(0, rest.indexOf('/')).toLowerCase(Locale.ROOT);
        host = host.replaceFirst(":\\d*$", "").replaceFirst("^www\\.", "");
        Path file = pagesDir.resolve(host + ".txt");
        if (rest.substring(rest.indexOf('/')).equals("/") && host.matches("[a-z0-9.-]+") && Files.isRegularFile(file))
            return new Page(url, Files.readAllLines(file, StandardCharsets.UTF_8));
        return generic(url, List.of());
    }

    // the page for an address without a page file; extra lines hold text only, so link ids stay put
    static Page generic(String url, List<String> extra) {
        boolean submit = url.endsWith("?submit");
        List<String> lines = new ArrayList<>();
        lines.add("title " + (submit ? "Form received" : "No page file here"));
        lines.add("text You asked for " + url);
        for (String line : extra) lines.add(line.replace('\n', ' ').replace('\r', ' '));
        lines.add("color 0000cc");
        lines.add("link http://www.google.com/ Home: google.com");
        if (submit) lines.add("link " + url.substring(0, url.length() - 7) + " Back to the form");
        return new Page(url, lines);
    }

    record Field(String name, int kind, String label, String[] options) { }

    interface Body { void write(DataOutputStream d) throws IOException; }

    // writes one record: u1 type, s4 size, payload
    static void record(DataOutputStream out, int type, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        out.writeByte(type);
        out.writeInt(b.size());
        b.writeTo(out);
    }

    // A page laid out from its lines: the records, plus what requests and tables need to know.
    static class Page {
        final String url;
        String title = "";
        boolean feedPage;
        final Map<Integer, String> links = new LinkedHashMap<>(), names = new LinkedHashMap<>();
        final Map<Integer, Field> fields = new HashMap<>();
        final Map<String, int[]> radioGroups = new HashMap<>(); // name -> {group, count}
        final List<int[]> images = new ArrayList<>(), groups = new ArrayList<>();
        final List<String[]> feeds = new ArrayList<>();
        final ByteArrayOutputStream recs = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(recs);
        int col, x0 = MARGIN, y = TOP, maxX, maxY, fieldNo;
        ByteArrayOutputStream grp; // the open group's children and its bounds
        int gx0, gy0, gx1, gy1;

        Page(String url, List<String> lines) {
            this.url = url;
            try {
                for (String line : lines) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) add(line);
                }
                tables();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        void add(String line) throws IOException {
            String[] t = line.split("\\s+", 2);
            String arg = t.length > 1 ? t[1] : "";
            String[] a = arg.split("\\s+", 2); // for "<url> <text>" lines
            String rest = a.length > 1 ? a[1] : a[0];
            switch (t[0]) {
                case "title" -> { title = arg; paragraph(arg, 3, 0); }
                case "text" -> paragraph(arg, 0, 0);
                case "bold" -> paragraph(arg, 1, 0);
                case "italic" -> paragraph(arg, 2, 0);
                case "link", "entry" -> {
                    int id = links.size() + 1;
                    links.put(id, a[0]);
                    names.put(id, t[0].equals("entry") ? a[0] + "#ts" : a[0]);
                    paragraph(rest, t[0].equals("entry") ? 1 : 0, id);
                }
                case "color" -> { out.writeByte(0x68); out.writeInt(0); out.writeInt(Integer.parseInt(arg, 16)); }
                case "image" -> {
                    int id = images.size() + 1, w = Integer.parseInt(a[0]), h = Integer.parseInt(a[1]);
                    images.add(new int[] {id, w, h});
                    begin();
                    node(0x6A, x0, y, w, h, d -> { box(d, x0, y, w, h); d.writeInt(id); });
                    end(h + 4);
                }
                case "rule" -> { begin(); node(0x67, x0, y + 5, COL_W, 2, d -> box(d, x0, y + 5, COL_W, 2)); end(12); }
                case "gap" -> y += Integer.parseInt(arg);
                case "column" -> { col++; x0 = MARGIN + col * COL_STEP; y = TOP; }
                case "field" -> field(arg.split("\\s+", 4));
                case "choice" -> choice(arg.split("\\s+", 3));
                case "feed" -> feeds.add(new String[] {rest, a[0]});
                case "feedpage" -> feedPage = true;
                default -> throw new IllegalArgumentException("unknown page line: " + line);
            }
        }

        void begin() { grp = new ByteArrayOutputStream(); gx0 = gy0 = Integer.MAX_VALUE; gx1 = gy1 = Integer.MIN_VALUE; }

        // adds a child record to the open group and grows the group's bounds
        void node(int type, int x, int top, int w, int h, Body body) throws IOException {
            gx0 = Math.min(gx0, x); gy0 = Math.min(gy0, top);
            gx1 = Math.max(gx1, x + w); gy1 = Math.max(gy1, top + h);
            record(new DataOutputStream(grp), type, body);
        }

        // closes the group (0x21 bounds, children, 0x7F) and moves down by advance
        void end(int advance) throws IOException {
            out.writeByte(0x21); out.writeInt(8);
            box(out, gx0, gy0, gx1 - gx0, gy1 - gy0);
            grp.writeTo(out);
            out.writeByte(0x7F); out.writeInt(0);
            groups.add(new int[] {gx0, gy0, gy1});
            maxX = Math.max(maxX, gx1); maxY = Math.max(maxY, gy1);
            y += advance;
        }

        static void box(DataOutputStream d, int x, int y, int w, int h) throws IOException {
            d.writeShort(x); d.writeShort(y); d.writeShort(w); d.writeShort(h);
        }

        void label(int x, int top, int font, String text, int linkId) throws IOException {
            int charW = font == 1 ? 7 : font == 3 ? 9 : 6, h = font == 3 ? 20 : LINE;
            node(linkId > 0 ? 0x6C : 0x65, x, top, text.length() * charW, h, d -> {
                d.writeShort(x); d.writeShort(top + h - 4); d.writeShort(font); d.writeUTF(text);
                if (linkId > 0) d.writeInt(linkId);
            });
        }

        // a wrapped paragraph (or link) in one group, one label per line
        void paragraph(String text, int font, int linkId) throws IOException {
            int width = font == 1 ? WRAP * 6 / 7 : font == 3 ? WRAP * 6 / 9 : WRAP;
            begin();
            int top = y;
            for (String line : wrap(text, width)) {
                label(x0, top, font, line, linkId);
                top += font == 3 ? 20 : LINE;
            }
            end(top - y + 2);
        }

        void field(String[] a) throws IOException {
            int kind = Integer.parseInt(a[0]);
            String name = a[1], value = a.length > 2 ? a[2] : "-", label = a.length > 3 ? a[3] : "";
            int uid;
            if (kind == 4) {
                int[] g = radioGroups.computeIfAbsent(name, k -> new int[] {++fieldNo, 0});
                uid = (g[0] << 16) + ++g[1];
            } else {
                uid = ++fieldNo << 16;
            }
            fields.put(uid, new Field(name, kind, label, null));
            begin();
            int top = y;
            if (kind == 3 || kind == 4) {
                toggle(uid, kind, x0, top + 2, 12, 12, value);
                if (!label.isEmpty()) label(x0 + 16, top, 0, label, 0);
                top += LINE;
            } else if (kind == 5 || kind == 7 || kind == 8) {
                String caption = (value + " " + label).trim();
                toggle(uid, kind, x0, top, caption.length() * 7 + 16, 20, caption);
                top += 22;
            } else {
                if (!label.isEmpty()) { label(x0, top, 0, label, 0); top += LINE; }
                toggle(uid, kind, x0, top, 200, 18, value.equals("-") ? "" : value);
                top += 20;
            }
            end(top - y + 4);
        }

        void toggle(int uid, int kind, int x, int top, int w, int h, String value) throws IOException {
            node(0x70, x, top, w, h, d -> { d.writeInt(uid); d.writeByte(kind); box(d, x, top, w, h); d.writeUTF(value); });
        }

        void choice(String[] a) throws IOException {
            String name = a[0];
            boolean auto = a[1].equals("1");
            String[] options = a[2].split("\\|");
            int selected = 0, longest = 0;
            for (int i = 0; i < options.length; i++) {
                if (options[i].startsWith("*")) { selected = i; options[i] = options[i].substring(1); }
                longest = Math.max(longest, options[i].length());
            }
            int uid = ++fieldNo << 16, sel = selected, x = x0 + name.length() * 6 + 6, w = longest * 6 + 24;
            fields.put(uid, new Field(name, 6, "", options));
            begin();
            label(x0, y + 1, 0, name, 0);
            node(0x6F, x, y, w, 18, d -> {
                d.writeInt(uid); box(d, x, y, w, 18);
                d.writeShort(options.length);
                for (String o : options) d.writeUTF(o);
                d.writeShort(sel); d.writeByte(auto ? 1 : 0);
            });
            end(24);
        }

        // name table (every link), feeds found, column table (one entry per group, by x)
        void tables() throws IOException {
            if (!names.isEmpty()) record(out, 0x25, d -> {
                d.writeInt(names.size());
                for (Map.Entry<Integer, String> e : names.entrySet()) { d.writeInt(e.getKey()); d.writeUTF(e.getValue()); }
            });
            if (!feeds.isEmpty()) record(out, 0x26, d -> {
                d.writeInt(feeds.size());
                for (String[] f : feeds) { d.writeUTF(f[0]); d.writeUTF(f[1]); }
            });
            List<int[]> sorted = new ArrayList<>(groups);
            sorted.sort(Comparator.comparingInt(g -> g[0])); // stable: top-down within a column
            record(out, 0x24, d -> {
                d.writeInt(sorted.size());
                for (int[] g : sorted) { d.writeShort(g[0]); d.writeShort(g[1]); d.writeShort(g[2]); }
            });
        }

        byte[] stream() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(32); d.writeInt(0); d.writeUTF("1");
            d.writeShort(Math.max(240, maxX + MARGIN)); d.writeShort(maxY + MARGIN);
            d.writeUTF(url); d.writeUTF(title); d.writeByte(feedPage ? 1 : 0);
            recs.writeTo(d);
            return b.toByteArray();
        }

        byte[] imageBlock() throws IOException {
            ByteArrayOutputStream recsB = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(recsB);
            for (int[] img : images) {
                byte[] png = png(img[0], img[1], img[2]);
                r.writeInt(img[0]); r.writeInt(png.length); r.writeShort(0); r.write(png);
            }
            new DataOutputStream(b).writeInt(recsB.size());
            recsB.writeTo(b);
            return b.toByteArray();
        }

        // "name = value" for a received field, with the option or label text when there is one
        String describe(int uid, String value) {
            Field f = fields.get(uid);
            if (f == null) return "uid " + uid + " = " + value;
            String s = f.name + " = " + value;
            if (f.options != null) {
                try { s += " (" + f.options[Integer.parseInt(value.trim())] + ")"; } catch (RuntimeException ignored) { }
            } else if ((f.kind == 3 || f.kind == 4) && !f.label.isEmpty()) {
                s += " (" + f.label + ")";
            }
            return s;
        }
    }

    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            while (word.length() > width) { // break words longer than a line
                if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width) { lines.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0 || lines.isEmpty()) lines.add(line.toString());
        return lines;
    }

    // a checkerboard with a vertical shading, its hue taken from the image id
    static byte[] png(int id, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        float hue = (id * 0.37f) % 1f;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, Color.HSBtoRGB(hue, ((x / 8 + y / 8) & 1) == 0 ? 0.7f : 0.3f, 0.5f + 0.5f * y / h));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // ---- sign-in and sync ----

    static void sync(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String kind = "t=b".equals(query) ? "b" : "t=f".equals(query) ? "f" : null;
        if (kind == null) { reply(ex, 404, "unknown sync kind"); return; }
        List<String> f = fields(new DataInputStream(ex.getRequestBody()).readUTF());
        String user = f.size() > 0 ? f.get(0) : "", password = f.size() > 1 ? f.get(1) : "";
        StringBuilder answer = new StringBuilder();
        synchronized (passwords) {
            if (user.isEmpty() || password.isEmpty() || !password.equals(passwords.getOrDefault(user, password))) {
                System.out.println("sync " + kind + " refused for '" + user + "'");
                reply(ex, 403, "sign-in refused");
                return;
            }
            passwords.put(user, password);
            List<String[]> list = synced.computeIfAbsent(user + "\n" + kind, k -> new ArrayList<>());
            for (int i = 2; i < f.size(); i += 2) {
                String url = f.get(i), title = i + 1 < f.size() ? f.get(i + 1) : "";
                if (!url.isEmpty() && list.stream().noneMatch(e -> e[0].equals(url))) list.add(new String[] {url, title});
            }
            for (String[] e : list) answer.append('<').append(e[0]).append("><").append(e[1]).append('>');
            System.out.println("sync " + kind + " for '" + user + "': " + list.size() + " entries");
        }
        reply(ex, 200, answer.toString());
    }

    // splits "|||a||||||b|||..." into a, b, ...
    static List<String> fields(String body) {
        List<String> out = new ArrayList<>();
        int pos = 0;
        while (body.startsWith("|||", pos)) {
            int end = body.indexOf("|||", pos + 3);
            if (end < 0) break;
            out.add(body.substring(pos + 3, end));
            pos = end + 3;
        }
        return out;
    }
}

/*
 * Stand-in of the app's servers (they can't be had): answers the endpoints of server-protocol.md from the data files
 * beside it.
 *
 * The transport: plain http on a loopback port (its base url becomes the app's "bakhost"), and, for the hosts that
 * the code writes out (config page, update check, change-source list, comments), https on 443 with the certificate
 * in data/standin.p12 and http on 80, once the run points those names at this machine. Every request is routed by
 * its path alone; Library computes the answers.
 */
package server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** Where the data files are: the system property "standin.data", else stubs/server/data of the working dir. */
    static final File DATA_DIR = new File(System.getProperty("standin.data", "stubs/server/data"));
    private static final String STORE_PASSWORD = "standin";

    private final List<HttpServer> servers = new ArrayList<>();
    private final Library library;
    private int port;

    private StandInServer() throws Exception {
        library = new Library(DATA_DIR);
    }

    /**
     * Starts on the given loopback port (0 = a free one), then on 443 (https) and 80 (http) where those can be
     * bound; a port that is taken or not allowed is skipped with a note.
     */
    public static StandInServer start(int port) throws Exception {
        StandInServer s = new StandInServer();
        HttpServer main = s.listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        s.port = main.getAddress().getPort();
        s.library.setBaseUrl(s.getBaseUrl());
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.listen(https);
        } catch (Exception e) {
            System.err.println("stand-in server: no https on 443 (" + e + ")");
        }
        try {
            s.listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0));
        } catch (Exception e) {
            System.err.println("stand-in server: no http on 80 (" + e + ")");
        }
        return s;
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Sets the key of the store whose signed purchases the verification accepts (the store's own, not the app's). */
    public void setStoreKey(java.security.PublicKey key) {
        library.setStoreKey(key);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** Starts on the port given as the first argument (default: a free one) and prints the base url. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getBaseUrl());
    }

    private HttpServer listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA_DIR, "standin.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One request as the routes see it: method, path, query and form fields, cookies, conditional header. */
    static class Request {
        String method;
        String path;
        String ifModifiedSince;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }
    }

    /** One answer: status, content type, body; static pages carry Last-Modified. */
    static class Answer {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        boolean page;
        String cookie;

        static Answer json(JsonElement e) {
            Answer a = new Answer();
            a.body = new GsonBuilder().disableHtmlEscaping().create().toJson(e).getBytes(StandardCharsets.UTF_8);
            return a;
        }

        static Answer page(JsonElement e) {
            Answer a = json(e);
            a.page = true;
            return a;
        }

        static Answer of(String type, byte[] body) {
            Answer a = new Answer();
            a.type = type;
            a.body = body;
            return a;
        }

        static Answer html(String title, String body) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                    + title + "</h3>" + body + "</body></html>";
            return of("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Answer notFound() {
            Answer a = of("text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            a.status = 404;
            return a;
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            r.ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            parseForm(exchange.getRequestURI().getRawQuery(), r.params);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            parseForm(body.toString(StandardCharsets.UTF_8), r.params);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2) {
                        r.cookies.put(kv[0], kv[1]);
                    }
                }
            }
            Answer a;
            try {
                a = route(r);
            } catch (Exception e) {
                e.printStackTrace();
                a = Answer.of("text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                a.status = 500;
            }
            if (a.page && "GET".equals(r.method)) {
                String lastModified = httpDate(library.lastModified());
                exchange.getResponseHeaders().set("Last-Modified", lastModified);
                if (lastModified.equals(r.ifModifiedSince)) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
            }
            if (a.cookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", a.cookie);
            }
            exchange.getResponseHeaders().set("Content-Type", a.type);
            exchange.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(a.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a raw, not percent-encoded value (the app inserts some values as they are)
                into.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
    }

    static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    /** Routes by path: the hosts written in the code (config, update, change-source, comments) have paths of their own. */
    private Answer route(Request r) throws Exception {
        Library l = library;
        String p = r.path;
        String user = l.user(r);
        String[] g;
        // configuration (config page host, update host, {base})
        if ((g = match(p, "/v4/kssqgoogle/sdk/android_setting_(man|lady)\\.html")) != null) return Answer.page(l.config(g[1]));
        if (p.equals("/v4/kssqgoogle/webinfo.html")) return Answer.page(l.data(l.site("webinfo")));
        if (p.equals("/v4/kssqgoogle/version.html")) return Answer.page(l.ok(l.obj("newAndroid", l.versions())));
        if ((g = match(p, "/download/([\\w.-]+\\.apk)")) != null) {
            byte[] apk = l.apk(g[1]);
            return apk == null ? Answer.notFound() : Answer.of("application/vnd.android.package-archive", apk);
        }
        if (p.equals("/v4/kssqgoogle/reviewconf.html")) return Answer.page(l.reviewConf());
        if (p.equals("/news/index.html")) return Answer.page(l.ok(l.newsIndex()));
        if ((g = match(p, "/news/(\\w+)\\.html")) != null) return found(l.news(g[1]));
        if (p.equals("/v4/kssqgoogle/copyright.html")) return Answer.page(l.ok(l.site("copyright")));
        // book city
        if ((g = match(p, "/v4/kssqgoogle/(man|lady)\\.html")) != null) return Answer.page(l.data(l.home(g[1])));
        if ((g = match(p, "/v4/kssqgoogle/banner_(man|lady)\\.html")) != null) return Answer.page(l.data(l.banner(g[1])));
        if ((g = match(p, "/top/(man|lady)/index\\.html")) != null) return Answer.page(l.data(l.rankOverview(g[1])));
        if ((g = match(p, "/top/(man|lady)/top/(\\w+)/(\\w+)/(\\d+)\\.html")) != null)
            return Answer.page(l.data(l.paged(l.ranked(g[1], g[2], null), g[4])));
        if ((g = match(p, "/top/(man|lady)/more/index\\.html")) != null) return Answer.page(l.ok(l.site("ranks")));
        if ((g = match(p, "/top/(man|lady)/more/(\\w+)/(\\d+)\\.html")) != null)
            return Answer.page(l.data(l.paged(l.ranked(g[1], g[2], null), g[3])));
        if (p.equals("/BookCategory.html")) return Answer.page(l.data(l.categories()));
        if ((g = match(p, "/Categories/(\\w+)/(\\w+)/(\\d+)\\.html")) != null)
            return Answer.page(l.data(l.paged(l.ranked(null, g[2], g[1]), g[3])));
        if ((g = match(p, "/shudan/(man|lady)/all/(\\w+)/(\\d+)\\.html")) != null) return found(l.bookLists(g[1], g[2], g[3]));
        if ((g = match(p, "/shudan/detail/(\\w+)\\.html")) != null) return found(l.bookListDetail(g[1]));
        if (p.startsWith("/shudan/personallist")) return Answer.json(l.personalLists(user));
        if ((g = match(p, "/v4/kssqgoogle/(man|lady)tuijian\\.html")) != null) return Answer.page(l.data(l.readEndRecommend(g[1])));
        if (p.equals("/StaticFiles/HotBook1000.html")) return Answer.page(l.data(l.hotBooks()));
        if (p.equals("/v4/kssqgoogle/SearchEngine.html")) return Answer.page(l.ok(l.site("searchengine")));
        if (p.equals("/Search.aspx")) return Answer.json(l.ok(l.paged(l.search(r.get("key")), r.get("page"))));
        if (p.equals("/SearchText.aspx")) return Answer.json(l.ok(l.textSearch(r.get("key"), r.get("page"))));
        if ((g = match(p, "/discover/(man|lady)\\.html")) != null) return Answer.html("发现", l.discoverHtml(g[1]));
        if (p.startsWith("/BookFiles/")) return Answer.of("image/png", Library.placeholderPng(p));
        // books and reading
        if ((g = match(p, "/info/(\\w+)\\.html")) != null) return found(l.bookInfo(g[1]));
        if ((g = match(p, "/book/(\\w+)/?")) != null) return found(l.chapterDir(g[1]));
        if ((g = match(p, "/book/(\\w+)/(\\w+)\\.html")) != null) return found(l.chapter(g[1], g[2]));
        if ((g = match(p, "/UrlSource/([^/]*)/([^/]*)/([^/]*)/index\\.html")) != null) return Answer.page(l.sources(g[1], g[2], g[3]));
        if ((g = match(p, "/source/(\\w+)/(\\w+)\\.zip")) != null) {
            byte[] zip = l.chapterZip(g[1], g[2]);
            return zip == null ? Answer.notFound() : Answer.of("application/zip", zip);
        }
        if ((g = match(p, "/source/(\\w+)/(\\w+)\\.html")) != null) {
            String html = l.chapterHtml(g[1], g[2]);
            return html == null ? Answer.notFound() : Answer.of("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (p.equals("/txt/")) return Answer.html("TXT", l.txtIndexHtml());
        if ((g = match(p, "/txt/(\\w+)\\.txt")) != null) {
            String text = l.bookText(g[1]);
            return text == null ? Answer.notFound() : Answer.of("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
        // fonts, sites, donation
        if (p.equals("/v4/kssqgoogle/fontlist.html")) return Answer.page(l.data(l.fonts()));
        if ((g = match(p, "/fonts/([\\w.-]+)")) != null) {
            File font = l.fontFile(g[1]);
            return font == null ? Answer.notFound() : Answer.of("font/ttf", java.nio.file.Files.readAllBytes(font.toPath()));
        }
        if (p.equals("/v4/kssqgoogle/txtsites.html")) return Answer.page(l.ok(l.site("txtsites")));
        if (p.equals("/v4/kssqgoogle/dashang.html")) return Answer.page(l.ok(l.site("dashang")));
        if (p.equals("/v4/kssqgoogle/paydstips.html")) return Answer.html("打赏说明", l.site("paytips").getAsString());
        // the own ads' host ("swlsdkhost")
        if (p.equals("/swl/ads")) return Answer.json(l.ok(l.ads(r.get("zone"))));
        // comments host
        if (p.equals("/api/3.0/threads/details.json")) return Answer.json(l.thread(r.get("thread")));
        if (p.equals("/api/3.0/threads/listPostsThreaded")) return Answer.json(l.posts(r.get("thread"), r.get("limit")));
        if (p.equals("/disqus.html")) return Answer.html("评论", l.commentPage(r.get("bookid"), r.get("name"), r.get("message")));
        // actions (form posts)
        if (p.equals("/Login.aspx")) return l.login(r.get("username").isEmpty() ? r.get("account") : r.get("username"),
                r.get("password").isEmpty() ? r.get("pwd") : r.get("password"));
        if (p.equals("/Logout.aspx")) return l.logout(r);
        if (p.equalsIgnoreCase("/register.aspx")) return Answer.json(l.register(r));
        if (p.equals("/ModifyUser.aspx")) return Answer.json(l.modifyUser(r));
        if (p.equals("/Bookshelf.aspx")) return Answer.json(l.shelf(user));
        if (p.equals("/BookAction.aspx")) return Answer.json(l.bookAction(r, user));
        if (p.equals("/UserListAction.aspx")) return Answer.json(l.listAction(r, user));
        if (p.equals("/UserPayAction.aspx")) return Answer.json(l.payAction(r, user));
        return Answer.notFound();
    }

    private static Answer found(JsonElement e) {
        return e == null ? Answer.notFound() : Answer.page(e);
    }
}

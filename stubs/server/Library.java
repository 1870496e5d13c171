/*
 * Stand-in of the app's servers (they can't be had): answers the endpoints of server-protocol.md from the data files
 * beside it.
 *
 * The data and the rules: books with their chapters, categories, book lists, users, news, fonts and comments are
 * read from data/*.json; every answer is computed from them and from the request (gender, ranking order, category,
 * page, search key, the logged-in user). What the app sends (hits, votes, bookmarks, collects, orders, comments,
 * new users) is kept in memory for as long as the server runs.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The constructor reads the JSON files into insertion-ordered maps keyed by Id, ListId or name,
 * then installs a newly generated 2048-bit RSA public key. checkisvip sends that key as PEM text,
 * and verifydata checks SHA1withRSA signatures against it. Books are filtered and sorted again on
 * every ranked call, and paged and bookLists cut the results into pages of five. Handlers that
 * change users, books, lists, orders or comments edit the loaded JSON objects in place, then call
 * changed, which moves lastModified forward by at least one second.
 */
class Library {
    private static final int PAGE_SIZE = 5;

    private final JsonObject site;
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final Map<String, JsonObject> lists = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final JsonArray news;
    private final JsonArray fonts;
    private final JsonObject comments;
    private final JsonObject adZones;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<String> threads = new ArrayList<>();
    private final List<String> errorReports = new ArrayList<>();
    private String publicKeyPem;
    /** The store's key that signs purchases: a fresh one whose private half nobody holds, unless a run sets it. */
    private PublicKey storeKey;
    private String lastLogin;
    private String baseUrl = "";
    private long lastModified = System.currentTimeMillis() / 1000 * 1000;

    Library(File dir) throws Exception {
        site = read(dir, "site.json").getAsJsonObject();
        index(read(dir, "books.json"), "Id", books);
        index(read(dir, "categories.json"), "Id", categories);
        index(read(dir, "booklists.json"), "ListId", lists);
        index(read(dir, "users.json"), "name", users);
        news = read(dir, "news.json").getAsJsonArray();
        fonts = read(dir, "fonts.json").getAsJsonArray();
        comments = read(dir, "comments.json").getAsJsonObject();
        adZones = read(dir, "ads.json").getAsJsonObject();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        setStoreKey(generator.generateKeyPair().getPublic());
    }

    synchronized void setStoreKey(PublicKey key) {
        storeKey = key;
        publicKeyPem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    private boolean signedByStore(String data, String sign) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(storeKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonElement read(File dir, String name) throws Exception {
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(dir, name).toPath()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in);
        }
    }

    private static void index(JsonElement array, String key, Map<String, JsonObject> into) {
        for (JsonElement e : array.getAsJsonArray()) {
            into.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
        }
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    synchronized long lastModified() {
        return lastModified;
    }

    /** Every change of the state makes the pages newer, so conditional requests fetch them again. */
    private void changed() {
        lastModified = Math.max(System.currentTimeMillis() / 1000 * 1000, lastModified + 1000);
    }

    // ---- JSON helpers ----

    JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    JsonObject data(JsonElement data) {
        return obj("data", data);
    }

    JsonObject ok(JsonElement data) {
        return obj("status", 1, "info", "", "data", data);
    }

    private JsonObject fail(String info) {
        return obj("status", 0, "info", info);
    }

    /** A value of site.json, with {base} made this server's base url. */
    JsonElement site(String key) {
        return fill(site.get(key), "man");
    }

    private JsonElement fill(JsonElement e, String gender) {
        return new JsonParser().parse(e.toString().replace("{base}", baseUrl).replace("{g}", gender));
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int n(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static void add(JsonObject o, String key, int delta) {
        o.addProperty(key, n(o, key) + delta);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- users ----

    /** The logged-in user: the session cookie when the client keeps cookies, else the last login on this server. */
    synchronized String user(StandInServer.Request r) {
        String token = r.cookies.get("token");
        if (token != null && sessions.containsKey(token)) {
            return sessions.get(token);
        }
        return lastLogin;
    }

    synchronized StandInServer.Answer login(String name, String password) {
        JsonObject u = users.get(name);
        if (u == null || !s(u, "pwd").equals(password)) {
            return StandInServer.Answer.json(fail("用户名或密码错误"));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, name);
        lastLogin = name;
        changed();
        StandInServer.Answer a = StandInServer.Answer.json(obj("status", 1, "info", "登录成功", "data", userInfo(u)));
        a.cookie = "token=" + token + "; Path=/";
        return a;
    }

    synchronized StandInServer.Answer logout(StandInServer.Request r) {
        sessions.remove(r.cookies.get("token"));
        lastLogin = null;
        changed();
        return StandInServer.Answer.json(obj("status", 1, "info", "已退出登录"));
    }

    /** The account as the app's UserManager reads it; HasNewMessage while the user has unread messages. */
    private JsonObject userInfo(JsonObject u) {
        return obj("UserName", s(u, "name"), "Avatar", s(u, "avatar"), "Email", s(u, "email"), "Signature", s(u, "signature"),
                "HasNewMessage", n(u, "unread") > 0);
    }

    synchronized JsonObject register(StandInServer.Request r) {
        String name = r.get("username"), password = r.get("password");
        if (name.isEmpty() || password.isEmpty()) return fail("用户名和密码不能为空");
        if (!password.equals(r.get("repassword"))) return fail("两次输入的密码不一致");
        if (!r.get("email").contains("@")) return fail("邮箱格式不正确");
        if (users.containsKey(name)) return fail("用户名已被注册");
        users.put(name, obj("name", name, "pwd", password, "email", r.get("email"), "avatar", "", "VipLevel", 0,
                "tickets", 3, "caselimit", 20, "shelf", new JsonArray(), "collects", new JsonArray()));
        changed();
        return obj("status", 1, "info", "注册成功");
    }

    synchronized JsonObject modifyUser(StandInServer.Request r) {
        JsonObject u = users.get(r.get("username"));
        String action = r.get("action");
        if ("forwardpwd".equals(action)) {
            if (u == null || !s(u, "email").equalsIgnoreCase(r.get("email")) || r.get("password").isEmpty()) {
                return ok(obj("Status", 0, "Message", "用户名与邮箱不匹配"));
            }
            u.addProperty("pwd", r.get("password"));
        } else if ("bindemail".equals(action)) {
            if (u == null || !s(u, "pwd").equals(r.get("password")) || !r.get("email").contains("@")) {
                return ok(obj("Status", 0, "Message", "账号或邮箱不正确"));
            }
            u.addProperty("email", r.get("email"));
        } else {
            return fail("未知操作");
        }
        changed();
        return ok(obj("Status", 1, "Message", "forwardpwd".equals(action) ? "密码已重置" : "邮箱已绑定"));
    }

    // ---- books ----

    private float score(JsonObject b) {
        int voters = n(b, "VoterCount");
        return voters == 0 ? 0 : Math.round(n(b, "TotalScore") * 10f / voters) / 10f;
    }

    private String categoryName(JsonObject b) {
        JsonObject c = categories.get(s(b, "CId"));
        return c == null ? "" : s(c, "Name");
    }

    private List<JsonObject> chapters(JsonObject b) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement v : b.getAsJsonArray("volumes")) {
            for (JsonElement c : v.getAsJsonObject().getAsJsonArray("list")) {
                all.add(c.getAsJsonObject());
            }
        }
        return all;
    }

    private JsonObject lite(JsonObject b) {
        return obj("Id", s(b, "Id"), "Name", s(b, "Name"), "Img", s(b, "Img"), "Author", s(b, "Author"),
                "CName", categoryName(b), "Desc", s(b, "Desc"));
    }

    private JsonObject book(JsonObject b) {
        List<JsonObject> chapters = chapters(b);
        JsonObject last = chapters.get(chapters.size() - 1);
        JsonObject o = lite(b);
        o.addProperty("CId", n(b, "CId"));
        o.addProperty("Score", score(b));
        o.addProperty("UpdateTime", s(b, "UpdateTime"));
        o.addProperty("LastTime", s(b, "UpdateTime"));
        o.addProperty("FirstChapterId", s(chapters.get(0), "id"));
        o.addProperty("LastChapter", s(last, "name"));
        o.addProperty("LastChapterId", s(last, "id"));
        o.addProperty("BookStatus", s(b, "BookStatus"));
        return o;
    }

    private JsonArray lites(List<JsonObject> list, int max) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < list.size() && i < max; i++) {
            a.add(lite(list.get(i)));
        }
        return a;
    }

    /** Books of a gender and/or category (null = any), in the order of a ranking: hot, collect, commend, vote, new, over. */
    synchronized List<JsonObject> ranked(String gender, String order, String categoryId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books.values()) {
            if ((gender == null || gender.equals(s(b, "gender"))) && (categoryId == null || categoryId.equals(s(b, "CId")))
                    && (!"over".equals(order) || "完结".equals(s(b, "BookStatus")))) {
                list.add(b);
            }
        }
        Comparator<JsonObject> c;
        switch (order) {
            case "collect": c = Comparator.comparingInt(b -> -n(b, "collect")); break;
            case "commend": c = Comparator.comparingInt(b -> -n(b, "commend")); break;
            case "vote": c = Comparator.comparingDouble(b -> -score(b)); break;
            case "new": c = Comparator.comparing((JsonObject b) -> s(b, "UpdateTime")).reversed(); break;
            default: c = Comparator.comparingInt(b -> -n(b, "hits"));
        }
        list.sort(c);
        return list;
    }

    /** One page (from 1) of books: {HasNext, BookList}. */
    synchronized JsonObject paged(List<JsonObject> list, String page) {
        int p = page.isEmpty() ? 1 : Math.max(1, Integer.parseInt(page));
        JsonArray out = new JsonArray();
        for (int i = (p - 1) * PAGE_SIZE; i < list.size() && i < p * PAGE_SIZE; i++) {
            out.add(book(list.get(i)));
        }
        return obj("HasNext", p * PAGE_SIZE < list.size(), "BookList", out);
    }

    synchronized List<JsonObject> search(String key) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : ranked(null, "hot", null)) {
            if (!key.isEmpty() && (s(b, "Name").contains(key) || s(b, "Author").contains(key))) {
                found.add(b);
            }
        }
        return found;
    }

    /** The second search platform: the key in name, author or intro, sent under its own field names, the key marked <em>. */
    synchronized JsonObject textSearch(String key, String page) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : ranked(null, "hot", null)) {
            if (!key.isEmpty() && (s(b, "Name") + "|" + s(b, "Author") + "|" + s(b, "Desc")).contains(key)) found.add(b);
        }
        JsonObject o = paged(found, page);
        JsonArray list = new JsonArray();
        String marked = "<em>" + key + "</em>";
        for (JsonElement e : o.getAsJsonArray("BookList")) {
            JsonObject b = e.getAsJsonObject();
            list.add(obj("bookid", s(b, "Id"), "title", s(b, "Name").replace(key, marked), "writer", s(b, "Author").replace(key, marked),
                    "cover", s(b, "Img"), "intro", s(b, "Desc").replace(key, marked), "type", s(b, "CName")));
        }
        return obj("HasNext", o.get("HasNext"), "list", list);
    }

    synchronized JsonObject config(String gender) {
        JsonObject config = fill(site.get("config"), gender).getAsJsonObject();
        config.addProperty("bakhost", baseUrl);
        return data(config);
    }

    synchronized JsonArray home(String gender) {
        JsonObject t = site.getAsJsonObject("homeTitles");
        JsonArray blocks = new JsonArray();
        blocks.add(obj("Category", s(t, "recommend"), "Books", lites(ranked(gender, "commend", null), 5)));
        blocks.add(obj("Category", s(t, "newbooks"), "Books", lites(ranked(gender, "new", null), 6)));
        JsonArray cats = new JsonArray();
        for (JsonObject c : categories.values()) {
            if (gender.equals(s(c, "gender"))) {
                cats.add(obj("CategoryName", s(c, "Name"), "CategoryId", s(c, "Id")));
            }
        }
        blocks.add(obj("Category", s(t, "categories"), "Categories", cats));
        List<JsonObject> serial = new ArrayList<>();
        for (JsonObject b : ranked(gender, "hot", null)) {
            if (!"完结".equals(s(b, "BookStatus"))) serial.add(b);
        }
        blocks.add(obj("Category", s(t, "serial"), "Books", lites(serial, 8)));
        List<JsonObject> top = rankedLists(gender, "hot");
        if (!top.isEmpty()) {
            JsonObject l = top.get(0);
            blocks.add(obj("Category", s(t, "booklist"), "BookList", obj("ImgUrl", listCover(l), "ListId", s(l, "ListId"),
                    "Title", s(l, "Title"), "Description", s(l, "Description"))));
        }
        blocks.add(obj("Category", s(t, "finished"), "Books", lites(ranked(gender, "over", null), 7)));
        return blocks;
    }

    synchronized JsonArray banner(String gender) {
        JsonArray items = new JsonArray();
        for (JsonObject b : ranked(gender, "commend", null).subList(0, Math.min(2, ranked(gender, "commend", null).size()))) {
            items.add(obj("type", "book", "param", s(b, "Id"), "imgurl", "banner_" + s(b, "Id") + ".png"));
        }
        JsonObject l = rankedLists(gender, "hot").get(0);
        items.add(obj("type", "booklist", "param", s(l, "ListId"), "imgurl", "banner_list_" + s(l, "ListId") + ".png"));
        items.add(obj("type", "ad", "param", baseUrl + "/discover/" + gender + ".html", "imgurl", "banner_discover.png"));
        return items;
    }

    synchronized JsonObject rankOverview(String gender) {
        JsonObject o = new JsonObject();
        for (String order : new String[]{"hot", "over", "commend", "collect", "new", "vote"}) {
            o.add(order, lites(ranked(gender, order, null), 5));
        }
        return o;
    }

    synchronized JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonObject c : categories.values()) {
            out.add(obj("Id", s(c, "Id"), "Name", s(c, "Name"), "Image", baseUrl + "/BookFiles/BookImages/Category/" + s(c, "Id") + ".png",
                    "Count", ranked(null, "hot", s(c, "Id")).size()));
        }
        return out;
    }

    synchronized JsonArray hotBooks() {
        JsonArray out = new JsonArray();
        for (JsonObject b : ranked(null, "hot", null)) {
            out.add(obj("Id", s(b, "Id"), "Name", s(b, "Name"), "Author", s(b, "Author")));
        }
        return out;
    }

    synchronized JsonObject bookInfo(String id) {
        JsonObject b = books.get(id);
        if (b == null) return null;
        JsonObject o = book(b);
        o.add("BookVote", obj("BookId", id, "Score", score(b), "VoterCount", String.valueOf(n(b, "VoterCount")),
                "TotalScore", String.valueOf(n(b, "TotalScore"))));
        JsonArray sameUser = new JsonArray(), sameCategory = new JsonArray();
        for (JsonObject other : ranked(null, "hot", null)) {
            if (other == b) continue;
            if (s(other, "Author").equals(s(b, "Author"))) {
                JsonObject x = book(other);
                sameUser.add(obj("Id", s(x, "Id"), "Name", s(x, "Name"), "Img", s(x, "Img"), "Author", s(x, "Author"),
                        "LastChapterId", s(x, "LastChapterId"), "LastChapter", s(x, "LastChapter")));
            }
            if (s(other, "gender").equals(s(b, "gender"))) {
                sameCategory.add(obj("Id", s(other, "Id"), "Name", s(other, "Name"), "Img", s(other, "Img")));
            }
        }
        o.add("SameUserBooks", sameUser);
        o.add("SameCategoryBooks", sameCategory);
        return ok(o);
    }

    synchronized JsonObject chapterDir(String id) {
        JsonObject b = books.get(id);
        if (b == null) return null;
        JsonArray volumes = new JsonArray();
        for (JsonElement v : b.getAsJsonArray("volumes")) {
            JsonArray list = new JsonArray();
            for (JsonElement c : v.getAsJsonObject().getAsJsonArray("list")) {
                list.add(obj("id", s(c.getAsJsonObject(), "id"), "name", s(c.getAsJsonObject(), "name"), "hasContent", 1));
            }
            volumes.add(obj("name", s(v.getAsJsonObject(), "name"), "list", list));
        }
        return ok(obj("list", volumes));
    }

    private String paragraphs(JsonObject chapter, String separator) {
        List<String> lines = new ArrayList<>();
        for (JsonElement e : chapter.getAsJsonArray("text")) {
            lines.add(e.getAsString());
        }
        return String.join(separator, lines);
    }

    private JsonObject findChapter(String bookId, String chapterId) {
        JsonObject b = books.get(bookId);
        if (b != null) {
            for (JsonObject c : chapters(b)) {
                if (s(c, "id").equals(chapterId)) return c;
            }
        }
        return null;
    }

    synchronized JsonObject chapter(String bookId, String chapterId) {
        JsonObject c = findChapter(bookId, chapterId);
        if (c == null) return null;
        List<JsonObject> all = chapters(books.get(bookId));
        int i = all.indexOf(c);
        return ok(obj("content", paragraphs(c, "<br/>"), "hasContent", 1, "cname", s(c, "name"),
                "pid", i > 0 ? s(all.get(i - 1), "id") : "-1", "nid", i < all.size() - 1 ? s(all.get(i + 1), "id") : "-1"));
    }

    /** The change-source list for a book, author and chapter name, matched the way the app writes them into the path. */
    synchronized JsonObject sources(String name, String author, String chapterName) {
        JsonArray out = new JsonArray();
        for (JsonObject b : books.values()) {
            if (!s(b, "Name").replace(".", "").equals(name) || !s(b, "Author").replace(".", "").equals(author)) continue;
            for (JsonObject c : chapters(b)) {
                String cname = s(c, "name").replace(":", "：").replace("\"", " ").replace("?", "？").replace("|", "╎")
                        .replace("*", "﹡").replace(".", "");
                if (!cname.equals(chapterName)) continue;
                String path = baseUrl + "/source/" + s(b, "Id") + "/" + s(c, "id");
                out.add(obj("Url", path + ".zip", "WebName", "推荐源", "RegRule", "", "Replacement", "", "ReplaceValue", ""));
                out.add(obj("Url", path + ".html", "WebName", "备用站", "RegRule", s(site, "sourceRule"), "Replacement", "",
                        "ReplaceValue", ""));
            }
        }
        return ok(out);
    }

    synchronized String chapterHtml(String bookId, String chapterId) {
        JsonObject c = findChapter(bookId, chapterId);
        return c == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + s(c, "name") + "</title></head><body><h1>"
                + s(c, "name") + "</h1><div id=\"content\">" + paragraphs(c, "<br/>") + "</div></body></html>";
    }

    synchronized byte[] chapterZip(String bookId, String chapterId) throws Exception {
        JsonObject c = findChapter(bookId, chapterId);
        if (c == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(chapterId + ".txt"));
            zip.write((s(c, "name") + "\r\n" + paragraphs(c, "\r\n")).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A whole book as one text file, for the txt download site. */
    synchronized String bookText(String id) {
        JsonObject b = books.get(id);
        if (b == null) return null;
        StringBuilder text = new StringBuilder(s(b, "Name") + "\r\n作者：" + s(b, "Author") + "\r\n\r\n");
        for (JsonObject c : chapters(b)) {
            text.append(s(c, "name")).append("\r\n").append(paragraphs(c, "\r\n")).append("\r\n\r\n");
        }
        return text.toString();
    }

    synchronized String txtIndexHtml() {
        StringBuilder html = new StringBuilder("<ul>");
        for (JsonObject b : books.values()) {
            html.append("<li><a href=\"").append(baseUrl).append("/txt/").append(s(b, "Id")).append(".txt\">")
                    .append(s(b, "Name")).append(".txt</a></li>");
        }
        return html.append("</ul>").toString();
    }

    synchronized String discoverHtml(String gender) {
        StringBuilder html = new StringBuilder("<ul>");
        for (JsonObject b : ranked(gender, "new", null)) {
            html.append("<li>").append(s(b, "Name")).append(" · ").append(s(b, "Author")).append("<br/>").append(s(b, "Desc")).append("</li>");
        }
        return html.append("</ul>").toString();
    }

    /** A solid placeholder image; the colour follows the file name, so each cover keeps its own. */
    static byte[] placeholderPng(String name) throws Exception {
        BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.75f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The own (swl) ads of a zone, from data/ads.json; a zone without entries has none. */
    JsonElement ads(String zone) {
        JsonElement list = adZones.get(zone);
        return list == null ? new JsonArray() : fill(list, "man");
    }

    // ---- book lists ----

    private String listCover(JsonObject l) {
        return s(books.get(s(l.getAsJsonArray("books").get(0).getAsJsonObject(), "id")), "Img");
    }

    private List<JsonObject> rankedLists(String gender, String order) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : lists.values()) {
            if (gender == null || l.get("ForMan").getAsBoolean() == "man".equals(gender)) out.add(l);
        }
        if ("new".equals(order)) {
            out.sort(Comparator.comparing((JsonObject l) -> s(l, "AddTime")).reversed());
        } else {
            String key = "collect".equals(order) || "commend".equals(order) ? order : "hits";
            out.sort(Comparator.comparingInt(l -> -n(l, key)));
        }
        return out;
    }

    private JsonObject element(JsonObject l) {
        return obj("ListId", s(l, "ListId"), "Title", s(l, "Title"), "Description", s(l, "Description"), "Cover", listCover(l),
                "CommendImage", listCover(l), "BookCount", l.getAsJsonArray("books").size(), "UserName", s(l, "UserName"),
                "ForMan", l.get("ForMan").getAsBoolean(), "AddTime", s(l, "AddTime"), "UpdateTime", s(l, "UpdateTime"));
    }

    /** One page (from 1) of book lists; a page past the last is no file (null), as on the static site. */
    synchronized JsonObject bookLists(String gender, String order, String page) {
        List<JsonObject> all = rankedLists(gender, order);
        int p = Math.max(1, Integer.parseInt(page));
        if (p > 1 && (p - 1) * PAGE_SIZE >= all.size()) return null;
        JsonArray out = new JsonArray();
        for (int i = (p - 1) * PAGE_SIZE; i < all.size() && i < p * PAGE_SIZE; i++) {
            out.add(element(all.get(i)));
        }
        return data(out);
    }

    synchronized JsonObject bookListDetail(String listId) {
        JsonObject l = lists.get(listId);
        if (l == null) return null;
        JsonObject o = element(l);
        JsonArray items = new JsonArray();
        for (JsonElement e : l.getAsJsonArray("books")) {
            JsonObject b = books.get(s(e.getAsJsonObject(), "id"));
            items.add(obj("BookName", s(b, "Name"), "BookId", s(b, "Id"), "BookImage", s(b, "Img"), "Author", s(b, "Author"),
                    "CategoryName", categoryName(b), "Description", s(b, "Desc"), "Score", s(e.getAsJsonObject(), "Score")));
        }
        o.add("BookList", items);
        return ok(o);
    }

    synchronized JsonObject personalLists(String user) {
        if (user == null) return fail("请先登录");
        JsonArray pub = new JsonArray(), col = new JsonArray();
        for (JsonObject l : lists.values()) {
            if (user.equals(s(l, "UserName"))) pub.add(element(l));
        }
        for (JsonElement id : users.get(user).getAsJsonArray("collects")) {
            JsonObject l = lists.get(id.getAsString());
            if (l != null) col.add(element(l));
        }
        return ok(obj("pub", pub, "col", col));
    }

    synchronized JsonArray readEndRecommend(String gender) {
        JsonObject l = rankedLists(gender, "commend").get(0);
        JsonArray recommended = new JsonArray();
        for (JsonObject b : ranked(gender, "commend", null)) {
            recommended.add(book(b));
        }
        JsonArray out = new JsonArray();
        out.add(obj("BookList", obj("ListId", s(l, "ListId"), "Title", s(l, "Title"), "ImgUrl", listCover(l),
                "Description", s(l, "Description"))));
        out.add(obj("Books", recommended));
        return out;
    }

    synchronized JsonObject listAction(StandInServer.Request r, String user) {
        JsonObject l = lists.get(r.get("listid"));
        if (user == null) return fail("请先登录");
        if ("addlist".equals(r.get("action"))) return addList(r, user);
        if (l == null) return fail("书单不存在");
        JsonArray collects = users.get(user).getAsJsonArray("collects");
        JsonPrimitive id = new JsonPrimitive(r.get("listid"));
        String info;
        switch (r.get("action")) {
            case "addcollect":
                if (collects.contains(id)) return fail("已经收藏过了");
                collects.add(id);
                add(l, "collect", 1);
                info = "收藏成功";
                break;
            case "removecollect":
                if (!collects.remove(id)) return fail("还没有收藏");
                add(l, "collect", -1);
                info = "已取消收藏";
                break;
            case "addcommend":
                add(l, "commend", 1);
                info = "推荐成功";
                break;
            default:
                return fail("未知操作");
        }
        changed();
        return obj("status", 1, "info", info, "data", obj("result", 1));
    }

    /** Publishes a user's list: title, description and books ([{BookId, Intro}]) of known books; answers its new ListId. */
    private JsonObject addList(StandInServer.Request r, String user) {
        if (r.get("title").isEmpty()) return fail("书单名称不能为空");
        JsonArray items = new JsonArray();
        int men = 0;
        for (JsonElement e : new JsonParser().parse(r.get("books").isEmpty() ? "[]" : r.get("books")).getAsJsonArray()) {
            JsonObject b = books.get(s(e.getAsJsonObject(), "BookId"));
            if (b == null) continue;
            if ("man".equals(s(b, "gender"))) men++;
            items.add(obj("id", s(b, "Id"), "Score", String.valueOf(score(b)), "Intro", s(e.getAsJsonObject(), "Intro")));
        }
        if (items.size() == 0) return fail("书单里还没有书");
        int id = 501;
        while (lists.containsKey(String.valueOf(id))) id++;
        String time = now();
        lists.put(String.valueOf(id), obj("ListId", String.valueOf(id), "Title", r.get("title"), "Description", r.get("description"),
                "UserName", user, "ForMan", men * 2 >= items.size(), "AddTime", time, "UpdateTime", time, "hits", 0, "collect", 0,
                "commend", 0, "books", items));
        changed();
        return obj("status", 1, "info", "发布成功", "data", obj("ListId", String.valueOf(id)));
    }

    // ---- shelf, actions ----

    /** The user's shelf on the server: each book with the reading position last uploaded ("0" = none). */
    synchronized JsonObject shelf(String user) {
        if (user == null) return fail("请先登录");
        JsonArray out = new JsonArray();
        for (JsonElement e : users.get(user).getAsJsonArray("shelf")) {
            JsonObject mark = e.getAsJsonObject();
            JsonObject b = books.get(s(mark, "Id"));
            if (b == null) continue;
            JsonObject o = book(b);
            o.addProperty("ChapterId", s(mark, "ChapterId"));
            o.addProperty("ChapterName", s(mark, "ChapterName"));
            out.add(o);
        }
        return ok(out);
    }

    synchronized JsonObject bookAction(StandInServer.Request r, String user) {
        String bookId = r.get("bookid").isEmpty() ? r.get("bookId") : r.get("bookid");
        JsonObject b = books.get(bookId);
        JsonObject u = user == null ? null : users.get(user);
        switch (r.get("action")) {
            case "bookid":
                for (JsonObject x : books.values()) {
                    if (s(x, "Name").equals(r.get("bookname")) && (r.get("author").isEmpty() || s(x, "Author").equals(r.get("author")))) {
                        return ok(obj("bookid", s(x, "Id")));
                    }
                }
                return fail("没有找到这本书");
            case "addhit":
                if (b == null) return fail("书籍不存在");
                add(b, "hits", 1);
                break;
            case "addbookcommend":
                if (b == null) return fail("书籍不存在");
                if (u == null) return ok(obj("result", "-1"));
                if (n(u, "tickets") <= 0) return ok(obj("result", "0"));
                add(u, "tickets", -1);
                add(b, "commend", 1);
                // result: how many recommendations this user has given to this book
                add(u, "commend_" + bookId, 1);
                changed();
                return obj("status", 1, "info", "推荐成功", "data", obj("result", String.valueOf(n(u, "commend_" + bookId))));
            case "vote":
                int score = Math.max(0, Math.min(10, Integer.parseInt(r.get("score").isEmpty() ? "0" : r.get("score"))));
                if (b != null) {
                    add(b, "VoterCount", 1);
                    add(b, "TotalScore", score);
                }
                changed();
                return obj("status", 1, "info", "评分成功：" + score + "分", "data", obj("result", "1"));
            case "error":
                errorReports.add(bookId + "/" + r.get("chapterid"));
                return obj("status", 1, "info", "已收到反馈，我们会尽快处理", "data", obj("result", "1"));
            case "checkusername":
                if (r.get("username").isEmpty()) return fail("用户名不能为空");
                return ok(obj("result", users.containsKey(r.get("username")) ? 1 : 0));
            case "bookcaselimit":
                if (u == null) return fail("请先登录");
                int used = u.getAsJsonArray("shelf").size();
                return ok(obj("isclose", false, "canupload", used < n(u, "caselimit"), "caselimit", n(u, "caselimit"), "alreadyuse", used));
            case "addbookmark":
                if (u == null) return fail("请先登录");
                if (b == null) return fail("书籍不存在");
                return addBookmark(u, bookId, r.get("chapterid"), r.get("chaptername"));
            case "checkisvip":
                if (!r.get("pkname").equals(s(site, "package"))) return fail("未知应用");
                if (u == null) return ok(obj("result", -1));
                int vip = n(u, "VipLevel");
                String title = u.has("NoAdUntil") ? "免广告至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.get("NoAdUntil").getAsLong()))
                        : vip > 0 ? "VIP" + vip : "";
                return ok(obj("result", vip > 0 ? 1 : 0, "pem", publicKeyPem, "VipLevel", vip, "NoAdTitle", title,
                        "IsNoAd", vip > 0));
            default:
                return fail("未知操作");
        }
        changed();
        return obj("status", 1, "info", "", "data", obj("result", "1"));
    }

    private JsonObject addBookmark(JsonObject u, String bookId, String chapterId, String chapterName) {
        JsonArray shelf = u.getAsJsonArray("shelf");
        JsonObject mark = null;
        for (JsonElement e : shelf) {
            if (bookId.equals(s(e.getAsJsonObject(), "Id"))) mark = e.getAsJsonObject();
        }
        if (mark == null) {
            if (shelf.size() >= n(u, "caselimit")) return obj("status", 1, "info", "云书架已满", "data", obj("result", 0));
            mark = obj("Id", bookId);
            shelf.add(mark);
        }
        mark.addProperty("ChapterId", chapterId);
        mark.addProperty("ChapterName", chapterName);
        changed();
        return ok(obj("result", 1));
    }

    synchronized JsonObject payAction(StandInServer.Request r, String user) {
        JsonObject json = new JsonParser().parse(r.get("jsondata").isEmpty() ? "{}" : r.get("jsondata")).getAsJsonObject();
        if ("createbill".equals(r.get("action"))) {
            JsonObject product = null;
            for (JsonElement e : site.getAsJsonObject("dashang").getAsJsonArray("prolist")) {
                JsonObject p = e.getAsJsonObject();
                if (s(p, "words").equals(s(json, "proname")) && s(p, "money").equals(s(json, "money"))) product = p;
            }
            if (!s(json, "pkgname").equals(s(site, "package")) || product == null) return fail("订单信息不正确");
            String orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (orders.size() + 1);
            double money = Double.parseDouble(s(product, "money"));
            JsonObject order = obj("PcId", orders.size() + 1, "PmId", Integer.parseInt(s(json, "pmid")), "OrderId", orderId,
                    "PkgName", s(json, "pkgname"), "ProName", s(json, "proname"), "Money", money, "MoneyType", s(json, "money_type"),
                    "RealMoney", money, "PayStatus", 0, "Ip", "127.0.0.1", "Agent", s(json, "agent"), "CreateTime", now(),
                    "PayTime", "", "OsType", s(json, "ostype"), "Device", s(json, "device"));
            order.addProperty("days", s(product, "days"));
            order.addProperty("proid", s(product, "proid"));
            orders.put(orderId, order);
            changed();
            return ok(order);
        }
        if ("verifydata".equals(r.get("action"))) {
            Map<String, String> payload = new HashMap<>();
            for (String pair : s(json, "developerPayload").split("&")) {
                String[] kv = pair.split("=", 2);
                payload.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            JsonObject order = orders.get(payload.get("oid"));
            if (order == null || !signedByStore(r.get("jsondata"), r.get("sign")) || !s(order, "proid").equals(s(json, "productId"))) return fail("订单校验失败");
            if (n(order, "PayStatus") == 1) return fail("订单已处理");
            order.addProperty("PayStatus", 1);
            order.addProperty("PayTime", now());
            if (user != null) {
                JsonObject u = users.get(user);
                u.addProperty("VipLevel", Math.max(1, n(u, "VipLevel")));
                long from = Math.max(System.currentTimeMillis(), u.has("NoAdUntil") ? u.get("NoAdUntil").getAsLong() : 0);
                u.addProperty("NoAdUntil", from + Long.parseLong(s(order, "days")) * 24 * 60 * 60 * 1000);
            }
            changed();
            return obj("status", 1, "info", "打赏成功，感谢支持");
        }
        return fail("未知操作");
    }

    // ---- news, fonts, config pages ----

    synchronized JsonArray newsIndex() {
        JsonArray out = new JsonArray();
        for (JsonElement e : news) {
            JsonObject o = e.getAsJsonObject();
            out.add(obj("id", s(o, "id"), "title", s(o, "title"), "description", s(o, "description"),
                    "pubtime", s(o, "pubtime"), "type", s(o, "type")));
        }
        return out;
    }

    synchronized JsonObject news(String id) {
        for (JsonElement e : news) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "id").equals(id)) {
                return ok(obj("type", s(o, "type"), "content", s(o, "content").replace("{base}", baseUrl)));
            }
        }
        return null;
    }

    /** The releases of site.json "version", each with the md5 (lower-case hex) of the package that /download/ serves. */
    synchronized JsonArray versions() throws Exception {
        JsonArray out = site("version").getAsJsonArray();
        for (JsonElement e : out) {
            JsonObject v = e.getAsJsonObject();
            byte[] apk = apk(s(v, "file").substring(s(v, "file").lastIndexOf('/') + 1));
            StringBuilder md5 = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02x", b));
            v.addProperty("md5", md5.toString());
        }
        return out;
    }

    /** A release's package: a placeholder archive (a zip holding its release note), not a real app. */
    synchronized byte[] apk(String fileName) throws Exception {
        for (JsonElement e : site("version").getAsJsonArray()) {
            JsonObject v = e.getAsJsonObject();
            if (!s(v, "file").endsWith("/" + fileName)) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                ZipEntry entry = new ZipEntry("assets/release.txt");
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write((s(v, "appid") + " " + s(v, "new") + "\n" + s(v, "info")).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        }
        return null;
    }

    synchronized JsonObject reviewConf() {
        JsonObject o = site("reviewconf").getAsJsonObject();
        o.addProperty("status", 1);
        return o;
    }

    /** A font named in fonts.json, found under data/fonts or among the machine's fonts. */
    File fontFile(String name) {
        File local = new File(StandInServer.DATA_DIR, "fonts/" + name);
        return local.isFile() ? local : find(new File("/usr/share/fonts"), name);
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            File found = f.isDirectory() ? find(f, name) : f.getName().equals(name) ? f : null;
            if (found != null) return found;
        }
        return null;
    }

    synchronized JsonArray fonts() {
        JsonArray out = new JsonArray();
        for (JsonElement e : fill(fonts, "man").getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject();
            File file = fontFile(s(f, "file"));
            if (file == null) continue;
            out.add(obj("more", s(f, "more"), "fontname", s(f, "fontname"), "url", baseUrl + "/fonts/" + s(f, "file"),
                    "img", s(f, "img"), "size", String.format("%.1fM", file.length() / 1048576.0), "sort", s(f, "sort")));
        }
        return out;
    }

    // ---- comments ----

    /** Thread lookup by "ident:<book id>" (or "ident:**<list id>"): each identifier gets a thread id on first use. */
    synchronized JsonObject thread(String thread) {
        String ident = thread.startsWith("ident:") ? thread.substring(6) : thread;
        if (!threads.contains(ident)) threads.add(ident);
        return obj("code", 0, "response", obj("id", String.valueOf(threads.indexOf(ident) + 1), "identifiers", ident));
    }

    synchronized JsonObject posts(String threadId, String limit) {
        JsonArray out = new JsonArray();
        int index = threadId.matches("\\d+") ? Integer.parseInt(threadId) - 1 : -1;
        if (index >= 0 && index < threads.size() && comments.has(threads.get(index))) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : comments.getAsJsonArray(threads.get(index))) list.add(e.getAsJsonObject());
            list.sort(Comparator.comparingInt(c -> -n(c, "likes")));
            int max = limit.isEmpty() ? list.size() : Integer.parseInt(limit);
            for (int i = 0; i < list.size() && i < max; i++) {
                JsonObject c = list.get(i);
                out.add(obj("raw_message", s(c, "message"), "message", "<p>" + s(c, "message") + "</p>", "likes", n(c, "likes"),
                        "createdAt", s(c, "createdAt"), "author", obj("name", s(c, "name"),
                                "avatar", obj("permalink", baseUrl + "/BookFiles/BookImages/avatar_" + s(c, "name").hashCode() + ".png"))));
            }
        }
        return obj("code", 0, "response", out);
    }

    /** The comment page of a book: its comments, newest first, and a form that adds one. */
    synchronized String commentPage(String bookId, String name, String message) {
        if (!bookId.isEmpty() && !message.isEmpty()) {
            if (!comments.has(bookId)) comments.add(bookId, new JsonArray());
            comments.getAsJsonArray(bookId).add(obj("name", name.isEmpty() ? "书友" : name, "message", message, "likes", 0,
                    "createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
            changed();
        }
        StringBuilder html = new StringBuilder("<ul>");
        JsonArray list = comments.has(bookId) ? comments.getAsJsonArray(bookId) : new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject c = list.get(i).getAsJsonObject();
            html.append("<li><b>").append(s(c, "name")).append("</b>：").append(s(c, "message")).append("</li>");
        }
        return html.append("</ul><form method=\"post\" action=\"/disqus.html?bookid=").append(bookId)
                .append("\"><input name=\"name\" placeholder=\"昵称\"/><input name=\"message\" placeholder=\"说点什么\"/>")
                .append("<button type=\"submit\">发表</button></form>").toString();
    }
}

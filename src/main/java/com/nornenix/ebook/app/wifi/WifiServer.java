/*
 * Runs a minimal HTTP/1.1 server for WiFi book transfer. start binds the WifiConfig port and runs
 * an accept thread that hands each connection to a cached thread pool; stop closes the socket,
 * which ends that loop. handle reads one request per connection. For GET / it serves the upload
 * page; for POST /upload?name= it passes the body to receiveBook, which writes it into the wifi
 * directory, adds it to the shelf and posts the book name on the EventBus. The state is held in
 * static fields, so one server runs per process.
 */
package com.nornenix.ebook.app.wifi;

import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WiFi传书: 手机上的小型 HTTP 服务, 监听 WifiConfig 的端口.
 * GET / 返回上传页; 页面把选中的 TXT 文件逐个以 POST /upload?name=文件名 发来(请求体即文件内容).
 * 收到的文件存入 wifi 目录, 作为本地书(fileType 1, 路径在 icon)加入书架,
 * 再以 WIFI_TRANSFER_FILE_KEY 事件报告书名.
 */
public class WifiServer {

    /**
     * Read by other threads without the lock, hence volatile; it stays false when the port cannot
     * be bound.
     */
    public static volatile boolean isRunning;

    private static ServerSocket serverSocket;
    private static ExecutorService workers;

    private static final String UPLOAD_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>WiFi传书</title></head><body>"
            + "<h3>WiFi传书</h3><p>选择TXT文件，上传到手机书架</p>"
            + "<input type=\"file\" id=\"files\" accept=\".txt\" multiple> <button onclick=\"upload()\">上传</button>"
            + "<ul id=\"result\"></ul><script>"
            + "function upload(){var fs=document.getElementById('files').files;for(var i=0;i<fs.length;i++)send(fs[i]);}"
            + "function send(f){var li=document.createElement('li');li.textContent=f.name+' 上传中';"
            + "document.getElementById('result').appendChild(li);"
            + "fetch('/upload?name='+encodeURIComponent(f.name),{method:'POST',body:f})"
            + ".then(function(r){li.textContent=f.name+(r.ok?' 已加入书架':' 失败 '+r.status);})"
            + ".catch(function(){li.textContent=f.name+' 失败';});}"
            + "</script></body></html>";

    public static synchronized void start() {
        if (isRunning) {
            return;
        }
        try {
            serverSocket = new ServerSocket(WifiConfig.getPort());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        isRunning = true;
        workers = Executors.newCachedThreadPool();
        // The loop keeps its own socket and pool, so after stop clears the fields, or a later
        // start makes new ones, this thread still ends on the socket it was given.
        final ServerSocket server = serverSocket;
        final ExecutorService pool = workers;
        new Thread("WifiServer") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                    } catch (Exception e) {
                        // stop() closed the socket
                    }
                }
            }
        }.start();
    }

    public static synchronized void stop() {
        isRunning = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;
        if (workers != null) {
            // shutdown lets connections already handed over finish, while new tasks are rejected.
            workers.shutdown();
            workers = null;
        }
    }

    private static void handle(Socket socket) {
        try {
            // A read that blocks longer than 30 s throws and drops the connection; inside
            // receiveBook it also deletes the partial file.
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            // An empty request line splits into one empty string, so request[0] exists and the
            // request falls through to 404.
            String[] request = readLine(in).split(" ");
            long length = -1;
            String line;
            // Headers end at the blank line. readLine also returns an empty string at end of
            // stream, so a cut-off header block ends the loop too.
            while (!(line = readLine(in)).isEmpty()) {
                if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                    // 15 is the length of "content-length:". A value that is not a number throws,
                    // and the connection closes with no response.
                    length = Long.parseLong(line.substring(15).trim());
                }
            }
            String path = request.length > 1 ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            if ("GET".equals(request[0]) && "/".equals(path)) {
                respond(out, 200, "text/html", UPLOAD_PAGE);
            } else if ("POST".equals(request[0]) && path.startsWith("/upload?name=")) {
                // 13 skips "/upload?name=". getName keeps only the last path segment: a%2Fb.txt
                // decodes to a/b.txt and is saved as b.txt. URLDecoder also turns + into a space.
                String fileName = new File(URLDecoder.decode(path.substring(13), "UTF-8")).getName();
                // A missing Content-Length leaves length at -1 and is rejected, as is any name not
                // ending in .txt in any letter case.
                if (length < 0 || !fileName.toLowerCase(Locale.US).endsWith(".txt")) {
                    respond(out, 400, "text/plain", "only .txt files");
                } else if (receiveBook(in, fileName, length)) {
                    respond(out, 200, "text/plain", "OK");
                } else {
                    respond(out, 500, "text/plain", "not saved");
                }
            } else {
                respond(out, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 存下请求体并把书加入书架; 连接提前断开时删掉残缺的文件
     */
    private static boolean receiveBook(InputStream in, String fileName, long length) throws IOException {
        File file = new File(StorageHelper.getInstance().getDir("wifi"), fileName);
        OutputStream fileOut = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        long left = length;
        try {
            int read;
            // Reads no more than the declared length, so nothing past the body is consumed; for
            // example, length 20000 is read as 8192, 8192 and 3616 bytes.
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                fileOut.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            fileOut.close();
            // A positive left means the stream ended or a read failed before the whole body
            // arrived; the partial file is removed before returning false or rethrowing.
            if (left > 0) {
                file.delete();
            }
        }
        if (left > 0) {
            return false;
        }
        CollectBook book = createLocalBook(file);
        // When insertBook returns true, the upload answers 500 and posts no event, while the
        // written file stays in the wifi directory.
        if (new BookShelfManager().insertBook(AppContext.getInstance(), book)) {
            return false;
        }
        ValueHolder<String> holder = new ValueHolder<>();
        holder.setName("WIFI_TRANSFER_FILE_KEY");
        holder.setValue(book.getName());
        EventBus.getDefault().post(holder);
        return true;
    }

    private static CollectBook createLocalBook(File file) {
        CollectBook book = new CollectBook();
        // The id comes from the path string, so a later upload under the same name gives the same
        // id.
        book.setCollectId(String.valueOf(file.getPath().hashCode()));
        String name = file.getName();
        // handle has already checked the .txt ending, so the dot is always found: novel.txt
        // becomes novel.
        book.setName(name.substring(0, name.lastIndexOf(".")));
        book.setReadChapterId("");
        book.setReadChapterName("");
        book.setReadPage(1);
        book.setIcon(file.getAbsolutePath());
        book.setLastCapterName("");
        book.setLastCapterId("");
        book.setFirstChapterId("0");
        book.setLastUpdateTime(DateUtils.getCurrentTime());
        book.setSaveTime(String.valueOf(System.currentTimeMillis()));
        book.setStickTime("");
        book.setNew(false);
        book.setAuthor("");
        book.setDesc("");
        book.setBookType("本地导入");
        book.setLoginName("");
        book.setFileType(1);
        return book;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time so nothing past the line is consumed, and the body stays in the
        // stream for receiveBook. \r is dropped, and ISO-8859-1 maps each byte to one char.
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void respond(OutputStream out, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // Content-Length counts UTF-8 bytes, not characters, and Connection: close matches handle
        // closing the socket after one response. Any status other than 200 gets the reason Error.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }
}

/*
 * Gives the app a connected Wi-Fi on the loopback address, opens the Wi-Fi import screen from the
 * shelf menu and reads the address it displays, then talks to that address over real HTTP and,
 * once, a raw socket. The first test checks the page served at /, then uploads a txt file that
 * must appear as a shelf book with file type 1 whose file holds the sent bytes, and checks that
 * Back asks for confirmation while the server runs. The second test checks that a non-txt name
 * gets 400, that path parts in a name are dropped, and that an upload cut short leaves neither a
 * file nor a book. tearDown stops WifiServer before it stops the runner.
 */
package com.nornenix.ebook.app.jobs.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.ui.activity.WifiBookActivity;
import com.nornenix.ebook.app.wifi.WifiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J32: a book sent from this machine to the address the Wi-Fi screen shows lands on the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WifiTransferTest {

    private AppRunner runner;
    private String address;

    @Before
    public void setUp() throws Exception {
        // the phone's Wi-Fi connection; this machine reaches it on its loopback
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The connection info is set before the app starts and the screen opens, so the screen
        // finds this SSID and address.
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        runner = FilesJobs.startToMain();
        FilesJobs.tapShelfMore(runner, R.id.main_more_wifi_import_book);
        assertTrue(runner.runUntil(WifiBookActivity.class, 3000));
        address = ((TextView) runner.current().findViewById(R.id.wifi_book_connection_address_txt)).getText().toString();
    }

    @After
    public void tearDown() {
        WifiServer.stop();
        runner.stop();
    }

    /**
     * Sends one request, appends the decoded body to answer and returns the status code; the body
     * is written only when it is not null, and for codes of 400 and above the body comes from the
     * error stream, because getInputStream throws for those.
     */
    private int send(String method, String path, byte[] body, StringBuilder answer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        answer.append(bytes.toString("UTF-8"));
        return code;
    }

    /**
     * URL-encodes the name as UTF-8, so Chinese names arrive intact and slashes go as %2F; e.g.
     * "../../旧书.txt" becomes ..%2F..%2F followed by the encoded name.
     */
    private String upload(String name) throws Exception {
        return "/upload?name=" + URLEncoder.encode(name, "UTF-8");
    }

    @Test
    public void uploadedFileLandsOnTheShelfAndBackAsksWhileTheServerRuns() throws Exception {
        Activity screen = runner.current();
        assertTrue(((TextView) screen.findViewById(R.id.wifi_book_name_txt)).getText().toString().contains("HomeNet"));
        // The port is 12345, which the raw socket in the second test also connects to.
        assertEquals("http://127.0.0.1:12345", address);
        StringBuilder page = new StringBuilder();
        assertEquals(200, send("GET", "/", null, page));
        assertTrue(page.toString().contains("type=\"file\""));

        byte[] text = "第一章 夜航\r\n船在夜里离开港口，灯火一点一点远了。\r\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, send("POST", upload("夜航.txt"), text, new StringBuilder()));
        runner.run(500);
        // The book is found by the file name without .txt, and its icon field holds the path of
        // the stored file that is read back below.
        CollectBook book = DataSupport.where("name = ?", "夜航").findFirst(CollectBook.class);
        assertNotNull("the upload is a local book on the shelf", book);
        assertEquals(1, book.getFileType());
        assertEquals(new String(text, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(book.getIcon()).toPath()),
                StandardCharsets.UTF_8));

        // While the server runs, Back only shows a dialog; the screen finishes on the dialog's OK
        // button.
        screen.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue("Back asks while the server runs", ask.isShowing());
        assertFalse(screen.isFinishing());
        ask.findViewById(R.id.dialog_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onlyWholeTxtFilesAreKept() throws Exception {
        // The .jpg name alone makes the server answer 400, whatever the body.
        assertEquals(400, send("POST", upload("封面.jpg"), new byte[]{1, 2, 3}, new StringBuilder()));
        // a path in the name keeps only the file name
        assertEquals(200, send("POST", upload("../../旧书.txt"), "旧书的正文。".getBytes(StandardCharsets.UTF_8), new StringBuilder()));
        // Kept uploads go into the storage helper's "wifi" directory under their bare file name.
        File wifiDir = new File(StorageHelper.getInstance().getDir("wifi"));
        assertTrue(new File(wifiDir, "旧书.txt").exists());

        // a transfer cut off before its end leaves no file and no book
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 12345)) {
            OutputStream out = socket.getOutputStream();
            // Declares a 1000-byte body but sends only the 6 UTF-8 bytes of 半本 and then closes the
            // socket, so the request body ends early.
            out.write(("POST " + upload("半本.txt") + " HTTP/1.1\r\nHost: x\r\nContent-Length: 1000\r\n\r\n半本")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        runner.run(1000);
        assertFalse(new File(wifiDir, "半本.txt").exists());
        assertNull(DataSupport.where("name = ?", "半本").findFirst(CollectBook.class));
        // The shelf holds one book: the 旧书 upload; the refused jpg and the cut-off transfer add
        // none.
        assertEquals(1, new BookShelfManager().loadBooks().size());
    }
}

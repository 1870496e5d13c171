/*
 * Syncs the bookshelf between a LocalServer and the local store through BookshelfSyncManager.
 * Before each test a user logs in against the server's login answer, and book 2 is already on the
 * local shelf with last chapter 250, while the server's shelf lists book 1 with first chapter 101
 * and book 2 with last chapter 290. A fake CollectView records progress calls and keeps the list
 * handed to showBooks, whose arrival ends the wait. The two tests differ only in the dialog flag.
 */
package com.nornenix.ebook.app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.view.CollectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookshelfSyncManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BookShelfManager shelf = new BookShelfManager();
    private final List<String> calls = new ArrayList<>();
    private LocalServer server;
    private List<CollectBook> shown;

    /**
     * Only showProgress, dismissProgress and showBooks record anything; getContext gives the
     * presenter the Robolectric application.
     */
    private final CollectView view = new CollectView() {
        public void showBooks(List<CollectBook> books) { shown = books; }
        public void setEditMode(boolean isEdit) { }
        public void showError(String msg) { }
        public void showWarning(String msg) { }
        public void showMessage(String msg) { }
        public void showEmpty() { }
        public void showProgress(String msg) { calls.add("progress"); }
        public void updateProgress(String msg) { }
        public void dismissProgress() { calls.add("dismiss"); }
        public void setSyncHintVisible(boolean visible) { }
        public Context getContext() { return context; }
    };

    @Before
    public void loginWithAShelfOnTheServer() throws Exception {
        server = new LocalServer();
        // answer strips ServerUrls.getBaseUrl from each URL, so the server must already be created
        // and have pointed the app at itself.
        server.answer(ServerUrls.getLoginUrl(), "{\"status\":1,\"data\":{\"UserName\":\"reader\"}}");
        server.answer(ServerUrls.getBookshelfUrl(), "{\"data\":["
                + "{\"Id\":\"1\",\"Name\":\"甲\",\"FirstChapterId\":\"101\",\"LastChapterId\":\"150\"},"
                + "{\"Id\":\"2\",\"Name\":\"乙\",\"LastChapterId\":\"290\",\"LastChapter\":\"第290章\"}]}");
        Book known = new Book();
        known.setId("2");
        known.setName("乙");
        known.setFirstChapterId("201");
        known.setLastChapterId("250");
        // The known book 2 is stored locally before login, with last chapter 250 against the
        // server's 290.
        shelf.addBook(context, known, false);
        UserManager.getInstance().login("reader", "secret");
        // Login runs asynchronously; waitFor idles the main looper until isLogin turns true or the
        // wait runs out.
        LocalServer.waitFor(() -> UserManager.getInstance().isLogin());
    }

    @After
    public void logout() {
        // Stopping the server also clears the app's channel, so the next test starts against its
        // own server.
        UserManager.getInstance().logout(context);
        server.stop();
    }

    private boolean ownedByReader(String id) {
        // A book counts as owned when a CollectBook row has its collectId and the login name
        // "reader".
        return !DataSupport.where("collectId = ? and loginName = ?", id, "reader").find(CollectBook.class).isEmpty();
    }

    @Test
    public void aSyncWithTheDialogAddsNewBooksAtTheirStartAndOnlyClaimsKnownOnes() throws Exception {
        // With the dialog, progress is shown and then dismissed, once each.
        new BookshelfSyncManager(view).syncBookshelf(true);
        LocalServer.waitFor(() -> shown != null);

        assertEquals(2, shown.size());
        assertEquals("[progress, dismiss]", calls.toString());
        CollectBook added = shelf.findBook("1");
        // Book 1 is new on the local shelf, so it starts at its first chapter 101, page 1.
        assertEquals("101", added.getReadChapterId());
        assertEquals(1, added.getReadPage());
        // With the dialog the known book 2 keeps its local last chapter 250 and is not marked new,
        // while both books still end up owned by reader.
        assertEquals("250", shelf.findBook("2").getLastCapterId());
        assertFalse(shelf.findBook("2").isNew());
        assertTrue(ownedByReader("1") && ownedByReader("2"));
    }

    @Test
    public void aSilentSyncMarksBooksWithANewerLastChapter() throws Exception {
        // Without the dialog no progress calls are made, and the known book takes the server's
        // last chapter 290 and its name and is marked new.
        new BookshelfSyncManager(view).syncBookshelf(false);
        LocalServer.waitFor(() -> shown != null);

        CollectBook updated = shelf.findBook("2");
        assertEquals("290", updated.getLastCapterId());
        assertEquals("第290章", updated.getLastCapterName());
        assertTrue(updated.isNew());
        assertTrue(ownedByReader("1") && ownedByReader("2"));
        assertTrue(calls.isEmpty());
    }
}

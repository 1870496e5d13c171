/*
 * Checks ClassifyPresenter against a LocalServer. Category lists and category book pages fetched
 * by the presenter reach a fake ClassifyView that flattens every call into strings in the calls
 * list. Each test waits until that list is non-empty, so the first view call decides the outcome.
 */
package com.nornenix.ebook.app.presenter;

import static org.junit.Assert.assertEquals;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.view.ClassifyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassifyPresenterTest {
    private LocalServer server;
    private final List<String> calls = new ArrayList<>();

    /**
     * Categories are recorded as id:name:count, and books by name followed by more=hasMore, so one
     * string comparison checks both order and content.
     */
    private final ClassifyView view = new ClassifyView() {
        public void onLoadFailed() { calls.add("failed"); }
        public void showCategories(List<Classify> list) {
            for (Classify classify : list) {
                calls.add(classify.getId() + ":" + classify.getName() + ":" + classify.getCount());
            }
        }
        public void showBooks(List<Book> books, boolean hasMore) {
            for (Book book : books) {
                calls.add(book.getName());
            }
            calls.add("more=" + hasMore);
        }
    };

    @Before
    public void start() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void categoriesOfTheServerReachTheView() throws Exception {
        // Counts arrive as JSON numbers and show up as 12 and 5 in the recorded strings.
        server.answer(ServerUrls.getCategoryPageUrl(),
                "{\"status\":1,\"data\":[{\"Id\":\"3\",\"Name\":\"玄幻\",\"Count\":12},{\"Id\":\"4\",\"Name\":\"都市\",\"Count\":5}]}");

        new ClassifyPresenter(view).loadClassify();
        LocalServer.waitFor(() -> !calls.isEmpty());

        assertEquals("[3:玄幻:12, 4:都市:5]", calls.toString());
    }

    @Test
    public void anEmptyCategoryListIsAFailure() throws Exception {
        // Status 1 with an empty data array still ends in onLoadFailed, not in an empty
        // showCategories.
        server.answer(ServerUrls.getCategoryPageUrl(), "{\"status\":1,\"data\":[]}");

        new ClassifyPresenter(view).loadClassify();
        LocalServer.waitFor(() -> !calls.isEmpty());

        assertEquals("[failed]", calls.toString());
    }

    @Test
    public void ladyRankBooksComeFromTheLadyPageWithTheirNextPageFlag() throws Exception {
        Classify rank = new Classify();
        rank.setId("12");
        // A category of type 20 with id 12, asked for page 2, is answered only at the URL
        // getFemaleTopMoreUrl builds; LocalServer gives 404 on any other path.
        rank.setCategoryType(20);
        server.answer(ServerUrls.getFemaleTopMoreUrl("12", "2"),
                "{\"data\":{\"HasNext\":true,\"BookList\":[{\"Id\":\"5\",\"Name\":\"她\"}]}}");

        // The page number 2 goes into the request URL, and HasNext comes back as the hasMore flag.
        new ClassifyPresenter(view).loadClassBooks(rank, 2);
        LocalServer.waitFor(() -> !calls.isEmpty());

        assertEquals("[她, more=true]", calls.toString());
    }
}

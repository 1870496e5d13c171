/*
 * Lets the user pick books from their collected shelf and hands the picks back to the calling
 * screen. The caller may pass already chosen books in the "books" extra. These are keyed by id and
 * shared with the adapter, and shelf rows whose collect id is among them cannot be toggled. Row
 * and checkbox taps toggle selection in the adapter, and the count it returns is shown on the
 * finish button. Finish turns the adapter's selected CollectBook entries into Book objects and
 * returns them as a serializable list with RESULT_OK. Cancel only clears the adapter's selection
 * and stays open.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.CollectBookAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddBookFromShelfActivity extends BaseRVActivity<CollectBook> {

    private BookShelfManager repository;
    private EasyRecyclerView recyclerView;
    private CollectBookAdapter adapter;
    private Button finishButton;
    /**
     * Books already chosen by the caller, keyed by Book id, which is compared against CollectBook
     * collect ids. It is filled once in initData and never changed afterwards.
     */
    private Map<String,Book> selectedBooks = new HashMap<>();

    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.select_cancel_bt:
                    try {
                        // Resets only the adapter's own selection; the preselected map is left as
                        // it is, so the counter returns to 0.
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.select_finish_bt:
                    // The list is returned even if the conversion below throws part-way, so a
                    // failure can yield a shorter or empty result instead of no result.
                    List<Book> selectBooks = new ArrayList<>();
                    try {
                        // This local map shadows the field of the same name and holds only what
                        // the adapter reports as selected.
                        Map<String,CollectBook> selectedBooks = adapter.getSelectedBooks();
                        if(selectedBooks.size() > 0){
                            Iterator iterator = selectedBooks.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String,CollectBook> entry = (Map.Entry<String,CollectBook>) iterator.next();
                                CollectBook collectBook = entry.getValue();
                                Book book = new Book();
                                // The collect id becomes the Book id, which matches the key
                                // initData uses when this screen is opened again with the returned
                                // list.
                                book.setId(collectBook.getCollectId());
                                book.setName(collectBook.getName());
                                book.setImg(collectBook.getIcon());
                                book.setCName(collectBook.getBookType());
                                book.setAuthor(collectBook.getAuthor());
                                book.setDesc(collectBook.getDesc());
                                book.setLastChapter(collectBook.getLastCapterName());
                                book.setLastChapterId(collectBook.getLastCapterId());
                                book.setFirstChapterId(collectBook.getFirstChapterId());
                                selectBooks.add(book);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    // The cast works because the list is an ArrayList; the caller reads it back
                    // under the same "books" key.
                    intent.putExtra("books",(Serializable)selectBooks);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_shelf);
        initViews();
        initData();
    }

    private void initViews(){
        initTopBarOnlyTitle(R.id.add_book_shelf_actionbar, R.string.create_element_add_for_shelf_txt);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        View cancelButton = findViewById(R.id.select_cancel_bt);
        cancelButton.setOnClickListener(clickListener);
        finishButton = (Button) findViewById(R.id.select_finish_bt);
        finishButton.setOnClickListener(clickListener);
        // finishButton must already be found above this call, since updateSelectCount writes into
        // it.
        updateSelectCount(0);
    }

    private void initData() {
        repository = new BookShelfManager();
        // A missing extra gives null and leaves the map empty. If two books share an id, the later
        // one overwrites the earlier.
        List<Book> books = (List<Book>) getIntent().getSerializableExtra("books");
        if(books != null && books.size() > 0){
            for (Book book : books){
                selectedBooks.put(book.getId(),book);
            }
        }
        adapter = new CollectBookAdapter(this);
        adapter.addAll(repository.loadBooks());
        // Presumably lets the adapter mark the caller's books as already chosen when it draws
        // rows.
        adapter.setBookMap(selectedBooks);
        initAdapter(recyclerView,adapter,false,false);
        adapter.setOnItemClickListener(this);
        // Checkbox taps follow the same rule as onItemClick so both paths keep the same count.
        adapter.setOnInViewClickListener(R.id.cb_choose, new LoadMoreAdapter.ViewClickListener() {

            @Override
            public void onViewClick(View view, View parentView, Integer position) {
                try {
                    CollectBook collectBook = adapter.getItem(position);
                    // Preselected books are skipped, so they can't be unticked here and are not
                    // counted.
                    if(!selectedBooks.containsKey(collectBook.getCollectId())){
                        updateSelectCount(adapter.toggleSelection(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {}

    private void updateSelectCount(int count) {
        try {
            // The count is shown as a string inside the finish button's label; failures are only
            // logged.
            finishButton.setText(getString(R.string.main_select_count_batch, String.valueOf(count)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            CollectBook collectBook = adapter.getItem(position);
            // For example, if the book is preselected, nothing happens; otherwise toggleSelection
            // returns the new selected total shown on the button.
            if(!selectedBooks.containsKey(collectBook.getCollectId())){
                updateSelectCount(adapter.toggleSelection(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.CreateBookListAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CreateBookList;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.net.utils.GsonUtil;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建书单: 书名、简介, 从书架(AddBookFromShelfActivity)或搜索(BookSearchActivity 选择模式)
 * 挑选书籍并各写一句推荐语, 点一本书设为封面. 可存为草稿(CreateBookList 表, extra "draftId"
 * 重新打开), 或发布到服务器(发布后记为 my_release 书单). 两者都以 RESULT_OK 结束.
 */
public class CreateBookListActivity extends BaseActivity {

    private static final int REQUEST_SHELF = 1;
    private static final int REQUEST_SEARCH = 2;

    private EditText titleEt;
    private EditText introEt;
    private CreateBookListAdapter adapter;
    private String cover;
    /**
     * 正在编辑的草稿, 0 为新书单
     */
    private int draftId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_booklist);
        initTopBarOnlyTitle(R.id.create_booklist_actionbar, R.string.mybooklist_create_txt);
        titleEt = (EditText) findViewById(R.id.create_booklist_title_et);
        introEt = (EditText) findViewById(R.id.create_booklist_intro_et);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.create_booklist_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CreateBookListAdapter(this);
        adapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Book book = adapter.getItem(position);
                if (book != null) {
                    setCover(book.getImg());
                }
            }
        });
        adapter.setViewClickListener(R.id.item_create_cancel_input_image, new LoadMoreAdapter.ViewClickListener() {
            @Override
            public void onViewClick(View itemView, View v, Integer position) {
                Book book = adapter.getItem(position);
                if (book != null) {
                    adapter.setIntro(book.getId(), "");
                    adapter.notifyItemChanged(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        findViewById(R.id.create_booklist_add_shelf_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_booklist_add_search_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_booklist_save_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_booklist_publish_bt).setOnClickListener(clickListener);
        String draft = getIntent().getStringExtra("draftId");
        if (!TextUtils.isEmpty(draft)) {
            loadDraft(draft);
        }
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.create_booklist_add_shelf_bt: {
                    Intent intent = new Intent(CreateBookListActivity.this, AddBookFromShelfActivity.class);
                    intent.putExtra("books", (Serializable) new ArrayList<>(adapter.getData()));
                    startActivityForResult(intent, REQUEST_SHELF);
                }
                break;
                case R.id.create_booklist_add_search_bt: {
                    Intent intent = new Intent(CreateBookListActivity.this, BookSearchActivity.class);
                    intent.putExtra("sourceType", "createElement");
                    intent.putExtra("books", (Serializable) new ArrayList<>(adapter.getData()));
                    startActivityForResult(intent, REQUEST_SEARCH);
                }
                break;
                case R.id.create_booklist_save_bt:
                    if (TextUtils.isEmpty(getListTitle())) {
                        ToastUtils2.show(CreateBookListActivity.this, R.string.create_booklist_empty_txt);
                    } else {
                        saveDraft();
                        ToastUtils2.show(CreateBookListActivity.this, R.string.create_booklist_saved_txt);
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case R.id.create_booklist_publish_bt:
                    if (TextUtils.isEmpty(getListTitle()) || adapter.getDataSize() == 0) {
                        ToastUtils2.show(CreateBookListActivity.this, R.string.create_booklist_empty_txt);
                    } else {
                        publish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private String getListTitle() {
        return titleEt.getText().toString().trim();
    }

    private void setCover(String img) {
        cover = img;
        adapter.setKeyword(img);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_SHELF || requestCode == REQUEST_SEARCH) && resultCode == RESULT_OK && data != null) {
            List<Book> books = (List<Book>) data.getSerializableExtra("books");
            if (books != null) {
                addBooks(books);
            }
        }
    }

    /**
     * 追加还不在书单里的书; 没有封面时第一本书做封面
     */
    private void addBooks(List<Book> books) {
        Map<String, Book> added = new HashMap<>();
        for (Book book : adapter.getData()) {
            added.put(book.getId(), book);
        }
        for (Book book : books) {
            if (!added.containsKey(book.getId())) {
                added.put(book.getId(), book);
                adapter.add(book);
            }
        }
        if (TextUtils.isEmpty(cover) && adapter.getDataSize() > 0) {
            cover = adapter.getItem(0).getImg();
        }
        setCover(cover);
    }

    private void saveDraft() {
        JSONArray array = new JSONArray();
        try {
            for (Book book : adapter.getData()) {
                JSONObject item = new JSONObject();
                item.put("book", new JSONObject(GsonUtil.getGson().toJson(book)));
                item.put("intro", adapter.getIntro(book.getId()));
                array.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (draftId != 0) {
            DataSupport.deleteAll(CreateBookList.class, "bookListId = ?", String.valueOf(draftId));
        } else {
            draftId = (int) (System.currentTimeMillis() / 1000);
        }
        CreateBookList draft = new CreateBookList();
        draft.setBookListId(draftId);
        draft.setTitle(getListTitle());
        draft.setIntro(introEt.getText().toString().trim());
        draft.setBooks(array.length() > 0 ? array.toString() : "");
        draft.setCover(cover);
        draft.setBookCount(array.length());
        draft.setSaveTime(String.valueOf(System.currentTimeMillis()));
        draft.save();
    }

    private void loadDraft(String id) {
        CreateBookList draft = DataSupport.where("bookListId = ?", id).findFirst(CreateBookList.class);
        if (draft == null) {
            return;
        }
        draftId = draft.getBookListId();
        titleEt.setText(draft.getTitle());
        introEt.setText(draft.getIntro());
        cover = draft.getCover();
        List<Book> books = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(draft.getBooks())) {
                JSONArray array = new JSONArray(draft.getBooks());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Book book = GsonUtil.getGson().fromJson(item.getJSONObject("book").toString(), Book.class);
                    adapter.setIntro(book.getId(), item.optString("intro"));
                    books.add(book);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        addBooks(books);
    }

    /**
     * 发布: POST action=addlist, 书为 JSON 数组 [{BookId, Intro}]; 成功后记为 my_release 书单
     */
    private void publish() {
        final String title = getListTitle();
        final String intro = introEt.getText().toString().trim();
        final int count = adapter.getDataSize();
        JSONArray array = new JSONArray();
        try {
            for (Book book : adapter.getData()) {
                JSONObject item = new JSONObject();
                item.put("BookId", book.getId());
                item.put("Intro", adapter.getIntro(book.getId()));
                array.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "addlist");
        params.put("title", title);
        params.put("description", intro);
        params.put("cover", cover == null ? "" : cover);
        params.put("books", array.toString());
        HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post)
                .setUrl(ServerUrls.getUserBookListUrl())
                .setParams(params)
                .setShowDialog(true)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        JSONObject data = json.optJSONObject("data");
                        String time = DateUtils.formatTime(System.currentTimeMillis());
                        BookElement element = new BookElement();
                        element.setListId(data != null ? data.optString("ListId") : "");
                        element.setTitle(title);
                        element.setDescription(intro);
                        element.setCover(cover);
                        element.setBookCount(count);
                        element.setUserName(UserManager.getInstance().getLoginName());
                        element.setAddTime(time);
                        element.setUpdateTime(time);
                        element.setType("my_release");
                        element.save();
                        if (draftId != 0) {
                            DataSupport.deleteAll(CreateBookList.class, "bookListId = ?", String.valueOf(draftId));
                        }
                        ToastUtils2.show(CreateBookListActivity.this, R.string.create_booklist_published_txt);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils2.show(CreateBookListActivity.this, msg);
                    }
                });
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}

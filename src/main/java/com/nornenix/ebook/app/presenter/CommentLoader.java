/*
 * Loads comments for a book through two requests made inside a Runnable given to
 * ThreadTaskExecutor. The thread-details request maps the book id to a thread id, and the posts
 * request for that thread returns the comments. Each post becomes a CommentItem, and the list is
 * cut to its first maxComments entries before going to CommentView.showComments. The view is not
 * called when any step yields no data or throws.
 */
package com.nornenix.ebook.app.presenter;

import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.view.CommentView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentLoader {

    private CommentView view;
    /**
     * The largest number of comments passed to the view; the constructor sets it to 3.
     */
    private int maxComments;

    public CommentLoader(CommentView view) {
        this.view = view;
        maxComments = 3;
    }

    public void loadComments(String bookId, String title) {
        // Delegates with 1 as num.
        loadComments(bookId, title, 1);
    }

    public void loadComments(final String bookId, String title, int num) {
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String threadDetailUrl = ServerUrls.getDisqusThreadDetailUrl(bookId);
                JSONObject obj = HttpHelper.getJson(threadDetailUrl);
                // A null reply, a missing response object or an empty thread id stops the load
                // without calling the view.
                if (obj != null) {
                    JSONObject responseObj = obj.optJSONObject("response");
                    if (responseObj != null) {
                        String threadId = responseObj.optString("id");
                        if (!TextUtils.isEmpty(threadId)) {
                            List<CommentItem> list = new ArrayList<>();
                            try {
                                String threadCommentPostUrl = ServerUrls.getDisqusPostsUrl(threadId);
                                JSONObject threadPostObj = HttpHelper.getJson(threadCommentPostUrl);
                                if (threadPostObj != null) {
                                    JSONArray threadArray = threadPostObj.optJSONArray("response");
                                    if (threadArray != null && threadArray.length() > 0) {
                                        int count = threadArray.length();
                                        for (int i = 0; i < count; i++) {
                                            JSONObject item = threadArray.optJSONObject(i);
                                            if (item != null) {
                                                CommentItem commentItem = new CommentItem();
                                                // raw_message is preferred; message is used only
                                                // when raw_message is absent or empty, and an item
                                                // with neither gets no content.
                                                String content = item.optString("raw_message");
                                                if (TextUtils.isEmpty(content)) {
                                                    content = item.optString("message");
                                                }
                                                if (!TextUtils.isEmpty(content)) {
                                                    commentItem.setContent(content);
                                                }
                                                String likeNum = item.optString("likes");
                                                if (!TextUtils.isEmpty(likeNum)) {
                                                    commentItem.setLikeNum(likeNum);
                                                }
                                                String time = item.optString("createdAt");
                                                if (!TextUtils.isEmpty(time)) {
                                                    // The T between date and time becomes two spaces, so
                                                    // a value of the form dateTtime reads as date, two
                                                    // spaces, time.
                                                    time = time.replace("T", "  ");
                                                    commentItem.setTime(time);
                                                }
                                                JSONObject authorObj = item.optJSONObject("author");
                                                if (authorObj != null) {
                                                    String name = authorObj.optString("name");
                                                    if (!TextUtils.isEmpty(name)) {
                                                        commentItem.setName(name);
                                                    }
                                                    JSONObject avatarObj = authorObj.optJSONObject("avatar");
                                                    if (avatarObj != null) {
                                                        String avatar = avatarObj.optString("permalink");
                                                        if (!TextUtils.isEmpty(avatar)) {
                                                            commentItem.setAvatar(avatar);
                                                        }
                                                    }
                                                }
                                                // Items are added even when every field was empty,
                                                // so the list keeps the server's order and count.
                                                list.add(commentItem);
                                            }
                                        }
                                        if (list != null && list.size() > 0) {
                                            // Trims from the end: e.g. 5 comments with maxComments
                                            // 3 give k = 2, which removes indices 4 and then 3 and
                                            // keeps the first three in server order.
                                            if (list.size() > maxComments) {
                                                int k = list.size() - maxComments;
                                                for (int j = 0; j < k; j++) {
                                                    list.remove(list.size() - 1);
                                                }
                                            }
                                            if (view != null) {
                                                // Called from inside this Runnable, on whatever
                                                // thread ThreadTaskExecutor uses to run it.
                                                view.showComments(list);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An error while fetching or parsing the posts is printed, and no
                                // comments are shown.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }
}

/*
 * Shows a rating dialog for one book, with its title, its cover and a star bar whose mark is
 * doubled into a whole-number score that is shown live. On OK, a user who is not logged in is sent
 * to the login screen. Otherwise a non-zero score is posted as a form request to the book-action
 * URL. The success and failure callbacks each show a toast and dismiss the dialog. Cancel only
 * dismisses it. The book given to the constructor supplies the title, the cover and the id sent
 * with the vote.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookDetailDialog extends AppCompatDialog {
    
    /**
     * Read only when OK is pressed, so the score that is sent is the mark at that moment.
     */
    private StarBar starBar;
    /**
     * Updated by the star listener on every change, and set to "0" when the dialog is built.
     */
    private TextView scoreText;
    /**
     * Kept for submitScore, which sends its id as "bookid".
     */
    private Book book;
    
    /**
     * Shared by the OK and Cancel buttons, which are told apart by view id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.dialog_star_cancel:
                    dismiss();
                    break;
                case R.id.dialog_star_ok:
                    // Returns without dismissing, so after logging in the user comes back to the
                    // same open dialog and can press OK again.
                    if (!UserManager.getInstance().isLogin()) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        AppLauncher.getInstance().startActivity(getContext(), intent);
                        return;
                    }
                    float starMark = starBar.getStarMark();
                    // The cast truncates, so a mark of 3.5 gives 7 and a mark of 2.3 gives 4 (from
                    // 4.6).
                    int score = (int) (2 * starMark);
                    // A zero score means no star is set, so nothing is sent and the dialog stays
                    // open.
                    if (score != 0) {
                        submitScore(score);
                    }
                    break;
            }
        }
    };

    public BookDetailDialog(Context context, Book book) {
        super(context, R.style.signin_dialog_style);
        this.book = book;
        initViews(book);
    }

    private void initViews(Book book) {
        // Must come before the findViewById calls below, because they look up views inside this
        // layout.
        setContentView(R.layout.dialog_start_view);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        TextView titleView = (TextView) findViewById(R.id.dialog_star_title);
        BookImageView cover = (BookImageView) findViewById(R.id.dialog_star_image);
        scoreText = (TextView) findViewById(R.id.dialog_star_value);
        // Fills the score label before the user touches the star bar.
        scoreText.setText(ResourceUtils.getString(getContext(), R.string.book_detail_dialog_score_txt, "0"));
        starBar = (StarBar) findViewById(R.id.dialog_star_view);
        starBar.setOnStarChangeListener(new StarBar.OnStarChangeListener() {
            @Override
            public void onStarChange(float mark) {
                // Uses the same doubling as the OK handler, so the shown number matches what is
                // submitted.
                int score = (int) (2 * mark);
                scoreText.setText(ResourceUtils.getString(getContext(), R.string.book_detail_dialog_score_txt, String.valueOf(score)));
            }
        });
        titleView.setText(book.getName());
        BookImageLoader.displayCover(book.getImg(), cover);
        Button ok_btn = (Button) findViewById(R.id.dialog_star_ok);
        ok_btn.setSelected(true);
        ok_btn.setOnClickListener(clickListener);
        findViewById(R.id.dialog_star_cancel).setOnClickListener(clickListener);
    }

    /**
     * Builds a POST form with action "vote", the score and the book id, for example score=7 for
     * three and a half stars.
     */
    private void submitScore(int score) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "vote");
        params.put("score", String.valueOf(score));
        params.put("bookid", book.getId());
        HttpHelper.createFormRequest(getContext(), HttpHelper.RequestMethod.post)
                .setUrl(ServerUrls.getBookActionUrl()).setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        try {
                            // The toast text comes from the top-level "info" field, not from
                            // "data".
                            JSONObject data = object.optJSONObject("data");
                            data.optInt("result");
                            String info = object.optString("info");
                            ToastUtils2.show(getContext(), info);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Sits outside the try, so the dialog closes even when reading the
                        // response throws.
                        BookDetailDialog.this.dismiss();
                    }

                    @Override
                    public void onFailure(String error) {
                        // On failure a fixed message from resources is shown instead of any server
                        // text.
                        ToastUtils2.show(getContext(), ResourceUtils.getString(getContext(), R.string.book_detail_dialog_grade_failed_txt));
                        BookDetailDialog.this.dismiss();
                    }
                });
    }
}

/*
 * Checks AppHelper.shouldShowGradeDialog against three stored preferences: the time of the first
 * check, a refusal, and whether the user has rated. Each step writes one preference and asserts
 * the answer right after it, so the steps rely on the order shown.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate prompt's rule: six days after the first check, thirty after a refusal, never once rated. */
@RunWith(RobolectricTestRunner.class)
public class GradePromptTest {

    /**
     * Milliseconds per day, 86,400,000; as a long it keeps days * DAY from overflowing, since 30
     * days is about 2.6 billion ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private void firstCheckDaysAgo(int days) {
        // An extra minute is subtracted so the stored time lies just past the day mark, e.g. six
        // days and 60 seconds ago.
        SpUtils.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis() - days * DAY - 60000));
    }

    @Test
    public void thresholdsFollowTheUsersAnswers() {
        assertFalse("the first check only starts the clock", AppHelper.shouldShowGradeDialog());
        firstCheckDaysAgo(5);
        assertFalse(AppHelper.shouldShowGradeDialog());
        firstCheckDaysAgo(6);
        assertTrue(AppHelper.shouldShowGradeDialog());

        SpUtils.getInstance().putBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", true);
        assertFalse("after a refusal", AppHelper.shouldShowGradeDialog());
        firstCheckDaysAgo(30);
        assertTrue(AppHelper.shouldShowGradeDialog());

        SpUtils.getInstance().putBoolean("SP_IS_GRADE_KEY", true);
        assertFalse("once rated", AppHelper.shouldShowGradeDialog());
    }
}

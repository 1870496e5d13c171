package com.nornenix.ebook.app.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a chapter's text out of a web page with a source's rule.
 */
public class HtmlUtils {

    /**
     * Finds the first match of regRule in html and turns it into replacement ($1 and the like
     * refer to the rule's groups); with no replacement the first group, or the whole match, is
     * taken. Without a rule, or when it doesn't match, the whole page is used. The remaining tags
     * are removed.
     */
    public static String extractText(String html, String regRule, String replacement) {
        if (html == null) {
            return "";
        }
        String text = html;
        if (!TextUtils.isEmpty(regRule)) {
            Matcher matcher = Pattern.compile(regRule).matcher(html);
            if (matcher.find()) {
                if (TextUtils.isEmpty(replacement)) {
                    text = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                } else {
                    StringBuffer sb = new StringBuffer();
                    matcher.appendReplacement(sb, replacement);
                    text = sb.substring(matcher.start());
                }
            }
        }
        return text == null ? "" : text.replaceAll("<[^>]*>", "");
    }
}

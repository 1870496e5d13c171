/*
 * Bundles five strings for one chapter source: its URL, a site name, a regular-expression rule and
 * two replacement strings. Nothing is validated, and RegRule is neither compiled nor applied in
 * this class.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

public class ChapterSource implements Serializable {
    private String Url;
    private String WebName;
    private String RegRule;
    private String Replacement;
    private String ReplaceValue;

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public String getWebName() {
        return WebName;
    }

    public void setWebName(String WebName) {
        this.WebName = WebName;
    }

    public String getRegRule() {
        return RegRule;
    }

    /**
     * The parameter name is lower case, so this bare RegRule already refers to the field and needs
     * no this.
     */
    public void setRegRule(String regRule) {
        RegRule = regRule;
    }

    public String getReplacement() {
        return Replacement;
    }

    public void setReplacement(String replacement) {
        Replacement = replacement;
    }

    public String getReplaceValue() {
        return ReplaceValue;
    }

    public void setReplaceValue(String ReplaceValue) {
        this.ReplaceValue = ReplaceValue;
    }
}

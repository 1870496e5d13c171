/*
 * Callback interface that passes text, alone or with an integer position.
 */
package com.nornenix.ebook.app.listener;

public interface StringListener {
    void onText(String text);

    void onTextAt(String text, int i);
}

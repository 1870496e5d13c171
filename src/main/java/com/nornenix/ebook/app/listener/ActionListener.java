/*
 * Callback interface with a single no-argument completion method.
 */
package com.nornenix.ebook.app.listener;

public interface ActionListener {
    void onDone();
}

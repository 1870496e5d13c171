/*
 * Callback interface that passes one untyped object to its receiver.
 */
package com.nornenix.ebook.app.listener;

public interface ObjectListener {
    void onObject(Object object);
}

/*
 * Receives a FormRequest's outcome: the parsed JSON on success, or a message.
 */
package com.nornenix.ebook.app.net.client;

import org.json.JSONObject;

public interface JsonCallback {
    void onFailure(String message);

    void onSuccess(JSONObject json);
}

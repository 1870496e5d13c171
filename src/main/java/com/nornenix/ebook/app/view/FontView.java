/*
 * Callback that redraws a list of reading fonts, plus a Context for the caller.
 */
package com.nornenix.ebook.app.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.ReadFont;

import java.util.List;

public interface FontView {

	void refreshFontsView(List<ReadFont> fonts);
	
	Context getContext();
}

package com.nornenix.ebook.app.view;

import com.nornenix.ebook.app.bean.Footprint;

import java.util.List;

/**
 * A screen listing the books the user has browsed.
 */
public interface FootprintView {

	void onFootprintsLoaded(List<Footprint> footprints);

}

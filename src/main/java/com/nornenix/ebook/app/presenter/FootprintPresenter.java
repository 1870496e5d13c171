/*
 * Passes reading footprints from ReadingRecordStore to a FootprintView; loadFootprints skips the
 * view when the store returns null, and clearFootprints does not notify it.
 */
package com.nornenix.ebook.app.presenter;

import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.model.ReadingRecordStore;
import com.nornenix.ebook.app.view.FootprintView;

import java.util.List;

public class FootprintPresenter {

	private ReadingRecordStore model = new ReadingRecordStore();
	private FootprintView view;

	public FootprintPresenter(FootprintView view) {
		this.view = view;
	}

	public void clearFootprints() {
		model.clearFootprints();
	}

	public void loadFootprints() {
		List<Footprint> footprints = model.getFootprints();
		if (footprints != null)
			view.onFootprintsLoaded(footprints);
	}
}

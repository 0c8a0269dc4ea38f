/*
 * Bounds two independent number pickers to firstPage..lastPage, starts them at the full range, and
 * on OK hands the ordered range to the subclass's pageRangeSelected before closing.
 */
package com.fendabex.peltevex.activity;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.fendabex.peltevex.R;

/**
 * Lets the user pick a page range between firstPage and lastPage and reports it.
 */
public abstract class PageRangePopupWindow extends PopupWindow {

	public PageRangePopupWindow(View contentView, int width, int height, boolean focusable, int firstPage, int lastPage) {
		super(contentView, width, height, focusable);

		final NumberPicker fromPicker = (NumberPicker) contentView.findViewById(R.id.pageRangeFrom);
		final NumberPicker toPicker = (NumberPicker) contentView.findViewById(R.id.pageRangeTo);
		for (NumberPicker picker : new NumberPicker[] { fromPicker, toPicker }) {
			picker.setMinValue(firstPage);
			picker.setMaxValue(lastPage);
		}
		fromPicker.setValue(firstPage);
		toPicker.setValue(lastPage);

		contentView.findViewById(R.id.pageRangeOkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int from = fromPicker.getValue();
				int to = toPicker.getValue();
				// The pickers don't constrain each other, so from may exceed to; for example, from
				// 7 and to 3 reports 3 to 7.
				pageRangeSelected(Math.min(from, to), Math.max(from, to));
				dismiss();
			}
		});
	}

	public abstract void pageRangeSelected(int from, int to);
}

package com.fendabex.peltevex.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fendabex.peltevex.R;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;

/**
 * Shows an activity's sections with framework means, as a pager would: a button a section, every
 * section stays added to the container, the one that comes into view gets setUserVisibleHint(true). A section that
 * listens for server config changes stays registered while the activity lives.
 */
public abstract class SectionsAdapter {

	private final Activity activity;
	private final Fragment[] placed;
	private int current = 0;
	private Fragment primary;

	public SectionsAdapter(Activity activity, int... titleIds) {
		this.activity = activity;
		this.placed = new Fragment[titleIds.length];

		LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.sectionTabs);
		for (int i = 0; i < titleIds.length; i++) {
			final int position = i;
			Button tab = new Button(activity);
			tab.setText(titleIds[i]);
			tab.setAllCaps(false);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					show(position);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public abstract Fragment getItem(int position);

	public void notifyDataSetChanged() {
		show(current);
	}

	public void show(int position) {
		current = position;
		FragmentManager fm = activity.getFragmentManager();
		fm.executePendingTransactions();

		FragmentTransaction transaction = fm.beginTransaction();
		for (int i = 0; i < placed.length; i++) {
			Fragment item = getItem(i);
			if (placed[i] != item) {
				if (placed[i] != null && placed[i].isAdded())
					transaction.remove(placed[i]);
				transaction.add(R.id.sectionContainer, item);
				placed[i] = item;
				if (item instanceof IServerConfigChangedListener)
					EventHandler.get().registerServerChangedListener((IServerConfigChangedListener) item);
			}
			if (i == position)
				transaction.show(item);
			else
				transaction.hide(item);
		}
		transaction.commitNow();

		// As a pager: the hint changes when the section shown changes.
		for (int i = 0; i < placed.length; i++) {
			if (i == position ? placed[i] != primary : placed[i].getUserVisibleHint())
				placed[i].setUserVisibleHint(i == position);
		}
		primary = placed[position];
	}

	public void unregisterSections() {
		for (Fragment item : placed) {
			if (item instanceof IServerConfigChangedListener)
				EventHandler.get().unregisterServerChangedListener((IServerConfigChangedListener) item);
		}
	}
}

// Stand-in for foound's amazing-listview AmazingAdapter: a sectioned adapter whose rows show their section's
// header when they start a section, and which tells an AmazingListView how to show its pinned header.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	public AmazingAdapter() {
	}

	// Paging is not driven by this stand-in; the app's adapters leave it empty.
	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, isFirstInSection(position));
		return view;
	}

	// GONE when there is no section at the top, PUSHED_UP when the top row is the last of its section
	// (the next section's header is about to push the pinned one away), VISIBLE otherwise.
	public int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount() || getSectionForPosition(position) < 0) {
			return PINNED_HEADER_GONE;
		}
		if (position + 1 < getCount() && getSectionForPosition(position + 1) != getSectionForPosition(position)) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	private boolean isFirstInSection(int position) {
		int section = getSectionForPosition(position);
		return section >= 0 && (position == 0 || getSectionForPosition(position - 1) != section);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView) {
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}

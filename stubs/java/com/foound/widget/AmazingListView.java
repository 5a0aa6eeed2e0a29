// Stand-in for foound's amazing-listview AmazingListView: a ListView over an AmazingAdapter that draws the
// current section's header pinned at its top, pushed up and faded as the next section arrives.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

	private View mHeaderView;
	// Public: the app hides the pinned header itself before dropping it.
	public boolean mHeaderViewVisible;
	private AmazingAdapter mAdapter;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// A null view turns the pinned header off.
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		if (view != null) {
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			setFadingEdgeLength(0);
		} else {
			mHeaderViewVisible = false;
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter != null && !(adapter instanceof AmazingAdapter)) {
			throw new IllegalArgumentException("AmazingListView needs an AmazingAdapter, not " + adapter.getClass().getName());
		}
		mAdapter = (AmazingAdapter) adapter;
		setOnScrollListener(mAdapter);
		super.setAdapter(adapter);
	}

	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			mHeaderViewVisible = false;
			return;
		}
		int top = 0;
		int alpha = 255;
		switch (mAdapter.getPinnedHeaderState(position)) {
			case AmazingAdapter.PINNED_HEADER_GONE:
				mHeaderViewVisible = false;
				return;
			case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
				View firstRow = getChildAt(0);
				int height = mHeaderView.getHeight();
				if (firstRow != null && height > 0 && firstRow.getBottom() < height) {
					top = firstRow.getBottom() - height;
					alpha = 255 * firstRow.getBottom() / height;
				}
				break;
			default:
				break;
		}
		mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		if (mHeaderView.getTop() != top) {
			mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(), top + mHeaderView.getMeasuredHeight());
		}
		mHeaderViewVisible = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible && mHeaderView != null) {
			canvas.save();
			canvas.translate(mHeaderView.getLeft(), mHeaderView.getTop());
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}
}

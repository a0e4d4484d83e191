/*
 * Pins the current section's header at the top of a sectioned list. Right after the second visible
 * row is drawn, the header of the first visible entry's section is fetched from the adapter, laid
 * out once at full width and drawn over the top. It is pushed up as the next section header
 * arrives.
 */
package com.obnonor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FloatingSectionListView extends SectionListView {
	private View mSectionView;

	public FloatingSectionListView(Context context) {
		super(context);
	}

	public FloatingSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingSectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean dr = super.drawChild(canvas, child, drawingTime);

		SectionListAdapter adapter = getSectionAdapter();
		if (adapter == null) {
			return dr;
		}

		List<Entry> entries = adapter.getEntries();
		if (entries.size() == 0) {
			return dr;
		}

		// Only child index 1 triggers this, so the header is painted once per frame, and that
		// child matches the entry after the first visible position.
		if (getChildCount() < 2 || child != getChildAt(1)) {
			return dr;
		}

		int pos = getFirstVisiblePosition();
		Entry firstEntry = entries.get(pos);
		Entry nextEntry = entries.get(pos + 1);

		mSectionView = adapter.getSectionView(firstEntry.section, mSectionView, this);
		initSectionView();

		if (!nextEntry.isSection) {
			mSectionView.draw(canvas);
		} else if (!firstEntry.isSection) {
			// push the floating header up as the next section header reaches it
			int dy = mSectionView.getHeight() - child.getTop();
			// Example: a header height of 60 with the next header's top at 40 gives dy 20, so the
			// header is drawn 20 px higher; a top of 70 gives -10, which is clamped to 0.
			if (dy > 0) {
				dy = -dy;
			} else {
				dy = 0;
			}
			canvas.translate(0, dy);
			mSectionView.draw(canvas);
			canvas.translate(0, -dy);
		}

		return dr;
	}

	private void initSectionView() {
		if (mSectionView.getWidth() != 0) {
			return;
		}
		
		ViewGroup.LayoutParams lp = generateDefaultLayoutParams();
		int wSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		mSectionView.setLayoutParams(lp);
		mSectionView.measure(wSpec, hSpec);
		mSectionView.layout(0, 0, getWidth(), mSectionView.getMeasuredHeight());
	}
}

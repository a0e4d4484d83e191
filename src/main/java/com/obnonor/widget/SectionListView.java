package com.obnonor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView over a SectionListAdapter, whose rows are flattened as each section's header row
 * followed by its children.
 */
public class SectionListView extends ListView {
	private SectionListAdapter mAdapter = null;
	private OnSectionItemClickListener mOnItemClick;
	/**
	 * Turns a flat row position into section and child and forwards it to mOnItemClick.
	 */
	private final OnItemClickListener mOnItemClickListenerInternal;

	public SectionListView(Context context) {
		super(context);
		mOnItemClickListenerInternal = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnItemClick == null) {
					return;
				}
				
				// Needs a SectionListAdapter set; positions index mEntries directly.
				Entry e = mAdapter.getEntries().get(position);
				
				if (e.isSection) {
					mOnItemClick.onSectionItemClick(parent, view, e.section,
							mAdapter.getSectionItemId(e.section));
				} else {
					// Child clicks also receive the section's id, not the child's.
					mOnItemClick.onChildItemClick(parent, view, e.section, e.position,
							mAdapter.getSectionItemId(e.section));
				}
			}
		};
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOnItemClickListenerInternal = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnItemClick == null) {
					return;
				}
				
				Entry e = mAdapter.getEntries().get(position);

				if (e.isSection) {
					mOnItemClick.onSectionItemClick(parent, view, e.section,
							mAdapter.getSectionItemId(e.section));
				} else {
					mOnItemClick.onChildItemClick(parent, view, e.section, e.position,
							mAdapter.getSectionItemId(e.section));
				}
			}
		};
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOnItemClickListenerInternal = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnItemClick == null) {
					return;
				}

				Entry e = mAdapter.getEntries().get(position);
				
				if (e.isSection) {
					mOnItemClick.onSectionItemClick(parent, view, e.section,
							mAdapter.getSectionItemId(e.section));
				} else {
					mOnItemClick.onChildItemClick(parent, view, e.section, e.position,
							mAdapter.getSectionItemId(e.section));
				}
			}
		};
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Other adapters are shown, but mAdapter keeps its earlier value.
		if (adapter instanceof SectionListAdapter) {
			mAdapter = (SectionListAdapter) adapter;
		}
	}

	public void setOnItemClickListener(OnSectionItemClickListener listener) {
		mOnItemClick = listener;
		// Replaces any plain OnItemClickListener set before.
		setOnItemClickListener(mOnItemClickListenerInternal);
	}

	protected SectionListAdapter getSectionAdapter() {
		return mAdapter;
	}

	/**
	 * One flat row; position is -1 for a section header.
	 */
	static class Entry {
		final int section;
		final int position;
		final boolean isSection;

		public Entry(int section, int position, boolean isSection) {
			this.section = section;
			this.position = position;
			this.isSection = isSection;
		}
	}

	public static interface OnSectionItemClickListener {
		/**
		 * Callback method to be invoked when a section in this view has been
		 * clicked.
		 *
		 * @param parent   The AdapterView where the click happened.
		 * @param view     The view within the AdapterView that was clicked (this
		 *                 will be a view provided by the adapter)
		 * @param section  The section index in this list
		 * @param id       The row id of the section
		 */
		void onSectionItemClick(AdapterView<?> parent, View view, int section, long id);

		/**
		 * Callback method to be invoked when a child item in this view has been
		 * clicked.
		 *
		 * @param parent   The AdapterView where the click happened.
		 * @param view     The view within the AdapterView that was clicked (this
		 *                 will be a view provided by the adapter)
		 * @param section  The section index in this list
		 * @param position The child position within the section
		 * @param id       The row id of the section
		 */
		void onChildItemClick(AdapterView<?> parent, View view, int section, int position, long id);
	}

	public static abstract class SectionListAdapter extends BaseAdapter {
		/**
		 * Set after the first build and never cleared; getCount rebuilds anyway.
		 */
		private boolean mValid = false;
		private final List<Entry> mEntries = new ArrayList<Entry>();
		private Class<?> mSectionViewClass;
		private Class<?> mChildViewClass;

		/**
		 * Example: sections with 2 and 0 children give S0, C0.0, C0.1, S1, four rows. An empty
		 * section still gets its header row.
		 */
		private void update() {
			mEntries.clear();

			int sc = getSectionCount();

			for (int s = 0; s < sc; ++s) {
				mEntries.add(new Entry(s, -1, true));

				int c = getChildCount(s);
				for (int i = 0; i < c; ++i) {
					mEntries.add(new Entry(s, i, false));
				}
			}

			mValid = true;
		}

		public abstract int getSectionCount();

		/**
		 * @param section The index of section
		 *
		 * @return The number of children
		 */
		public abstract int getChildCount(int section);

		/**
		 * @param section The index of section
		 *
		 * @return The data corresponding to the specified section
		 */
		public abstract Object getSectionItem(int section);

		/**
		 * @param section The index of section
		 * @param childPosition The index of child
		 *
		 * @return The data corresponding to the specified child in the specified section
		 */
		public abstract Object getChildItem(int section, int childPosition);

		/**
		 * Get the row id associated with the specified section.
		 *
		 * @param section The index of the section for which to retrieve the row id
		 * @return The id of the section at the specified position
		 */
		public abstract long getSectionItemId(int section);

		/**
		 * Get the row id associated with the specified child.
		 *
		 * @param section The index of section
		 * @param childPosition The index of child
		 * @return The id of the child at the specified child position
		 */
		public abstract long getChildItemId(int section, int childPosition);

		/**
		 * Return a section view from the data set
		 *
		 * @param section The index of the section of the item whose view we want.
		 * @param convertView The old view to reuse, if possible. Note: You should check that this
		 *        view is non-null and of an appropriate type before using. If it is not possible
		 *        to convert this view to display the correct data, this method can create a new
		 *        view.
		 * @param parent The parent that this view will eventually be attached to
		 *
		 * @return A View corresponding to the data at the specified section
		 */
		public abstract View getSectionView(int section, View convertView, ViewGroup parent);

		/**
		 * Return a child view from the data set
		 *
		 * @param section The index of section in the specified group
		 * @param childPosition The index of the child within the specified section whose data we
		 *                      want
		 * @param convertView The old view to reuse, if possible. Note: You should check that this
		 *        view is non-null and of an appropriate type before using. If it is not possible
		 *        to convert this view to display the correct data, this method can create a new
		 *        view.
		 * @param parent The parent that this view will eventually be attached to
		 *
		 * @return A View corresponding to the data at the specified child of the specified section
		 */
		public abstract View getChildView(int section, int childPosition, View convertView, ViewGroup parent);

		@Override
		public final int getCount() {
			// Rebuilt on every call. ListView asks for the count after notifyDataSetChanged, so
			// rows follow data changes without other invalidation.
			update();
			return mEntries.size();
		}

		@Override
		public final Object getItem(int position) {
			if (!mValid) {
				// Builds only if never built; otherwise uses the rows from the last getCount.
				update();
			}

			Entry e = mEntries.get(position);

			if (e.isSection) {
				return getSectionItem(e.section);
			} else {
				return getChildItem(e.section, e.position);
			}
		}

		@Override
		public final long getItemId(int position) {
			if (!mValid) {
				update();
			}

			Entry e = mEntries.get(position);

			if (e.isSection) {
				return getSectionItemId(e.section);
			} else {
				return getChildItemId(e.section, e.position);
			}
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (!mValid) {
				update();
			}

			Entry e = mEntries.get(position);

			if (e.isSection) {
				View v;

				// The view type count is not overridden, so ListView may hand over a view of the
				// other row kind. It is passed on only when its class matches this kind; otherwise
				// getSectionView gets null.
				if (convertView == null || convertView.getClass().equals(mSectionViewClass)) {
					v = convertView;
				} else {
					v = null;
				}

				return getSectionView(e.section, v, parent);
			} else {
				View v;

				if (convertView == null || convertView.getClass().equals(mChildViewClass)) {
					v = convertView;
				} else {
					v = null;
				}

				return getChildView(e.section, e.position, v, parent);
			}
		}

		@Override
		public boolean isEnabled(int position) {
			if (!mValid) {
				update();
			}

			Entry e = mEntries.get(position);

			if (e.isSection) {
				return isSectionEnabled(e.section);
			} else {
				return isChildEnabled(e.section, e.position);
			}
		}

		/**
		 * Whether the specified section is selectable and clickable.
		 *
		 * @param section The index of the section of the item
		 * @return True if the section is enabled, false otherwise.
		 */
		public boolean isSectionEnabled(int section) {
			// Headers are disabled by default, so ListView sends no clicks for them; override this
			// to get onSectionItemClick.
			return false;
		}

		/**
		 * Whether the specified child is selectable and clickable.
		 *
		 * @param section The index of the section in the specified group.
		 * @param childPosition The index of the child within the specified section whose data we
		 *                      want
		 *
		 * @return True if this position is selectable, false otherwise.
		 */
		public boolean isChildEnabled(int section, int childPosition) {
			return true;
		}

		List<Entry> getEntries() {
			// The live list, not a copy. FloatingSectionListView reads it while drawing, and it
			// changes on every getCount.
			return mEntries;
		}
	}
}

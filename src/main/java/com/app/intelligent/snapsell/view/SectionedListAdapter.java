/*
 * Base for ListView adapters that show sections as one flat run of rows, where each section is a
 * header row followed by its children. Subclasses supply the counts and both kinds of view.
 * getSectionIndex turns a flat position into a section and an index, with index -1 marking a
 * header, and getView and getItemViewType both dispatch on that result.
 */
package com.app.intelligent.snapsell.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.app.intelligent.snapsell.misc.SectionedIndex;

public abstract class SectionedListAdapter extends BaseAdapter {
	
	public abstract int getSectionCount();
	public abstract int getChildCount(int section);
	
	public abstract View getSectionView(
            int section,
            View convertView,
            ViewGroup parent);

	public abstract View getChildView(
            int section,
            int child,
            View convertView,
            ViewGroup parent);

	@Override
	public int getCount() {
		int total = 0;
		int ei = getSectionCount();
		for (int i = 0; i < ei; ++i) {
			// Each section adds its header row to its children, so child counts 2 and 3 give 7
			// rows.
			total += getChildCount(i) + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		SectionedIndex si = getSectionIndex(position);
		return getItemViewType(si);
	}
	
	public int getItemViewType(SectionedIndex si) {
		return si.index == -1 ? 0 : 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionedIndex si = getSectionIndex(position);
		return si.index == -1 ?
				getSectionView(si.section, convertView, parent) :
					getChildView(si.section, si.index, convertView, parent);
	}
	
	public SectionedIndex getSectionIndex(int position) {
		int section = 0;
		int index = -1;
		
		int sum = 0;
		int ei = getSectionCount();
		for (int i = 0; i < ei; ++i) {
			int nSum = sum + getChildCount(i) + 1;
			if (position < nSum) {
				section = i;
				// Subtracts the section's starting row and its header. With counts 2 and 3,
				// position 4 gives nSum 7 and 4 - 3 - 1 = 0, the first child of section 1;
				// position 3 gives -1, the header of section 1. A position at or past the end
				// keeps section 0 with index -1.
				index = position - (nSum - (getChildCount(i) + 1)) - 1;
				break;
			}
			sum = nSum;
		}
		return new SectionedIndex(section, index);
	}
	
}

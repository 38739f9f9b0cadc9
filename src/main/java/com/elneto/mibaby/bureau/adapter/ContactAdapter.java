/*
 * Binds Users rows into a list with letter headers and serves a side index. getView shows a row's
 * header only when it differs from the header of the row above. The three SectionIndexer methods
 * all rebuild the sections from the current items, so they stay right after the data changes. Both
 * depend on equal headers lying next to each other.
 */
package com.elneto.mibaby.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.Users;
import com.elneto.mibaby.bureau.utils.AvatarUtil;
import com.elneto.mibaby.bureau.views.Sidebar;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表适配器: rows sorted by header, each header shown above the first row that has it. The
 * sections are the headers in list order, for the side index.
 */
public class ContactAdapter extends ArrayAdapter<Users> implements SectionIndexer {

	private LayoutInflater layoutInflater;
	private int res;
	private List<String> sections = new ArrayList<String>();
	private List<Integer> sectionPositions = new ArrayList<Integer>();

	public ContactAdapter(Context context, int resource, List<Users> objects, Sidebar sidebar) {
		super(context, resource, objects);
		this.res = resource;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, parent, false);
		}
		TextView header = (TextView) convertView.findViewById(R.id.header);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		Users user = getItem(position);
		String head = user.getHeader();
		// Comparing with the row above, instead of storing a flag, keeps recycled views right:
		// headers A, A, B show A on row 0, hide it on row 1 and show B on row 2.
		if (position == 0 || !head.equals(getItem(position - 1).getHeader())) {
			header.setVisibility(View.VISIBLE);
			header.setText(head);
		} else {
			header.setVisibility(View.GONE);
		}
		name.setText(user.getUserName());
		AvatarUtil.setBureauAvatar(user, avatar);
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// The two lists are parallel: sectionPositions.get(k) is the first row of sections.get(k).
		// Headers A, A, B, D give [A, B, D] and [0, 2, 3].
		sections.clear();
		sectionPositions.clear();
		for (int i = 0; i < getCount(); i++) {
			String head = getItem(i).getHeader();
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(head)) {
				sections.add(head);
				sectionPositions.add(i);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		getSections();
		if (sectionPositions.isEmpty()) {
			return 0;
		}
		// The index is clamped to the known sections. With starts [0, 2, 3], section 5 gives row 3
		// and section -1 gives row 0. With no items the answer is 0.
		return sectionPositions.get(Math.max(0, Math.min(section, sectionPositions.size() - 1)));
	}

	@Override
	public int getSectionForPosition(int position) {
		getSections();
		int section = 0;
		// Keeps the last section that starts at or before the row. With starts [0, 2, 3], row 1
		// gives 0 and row 2 gives 1. An empty list gives 0.
		for (int i = 0; i < sectionPositions.size() && sectionPositions.get(i) <= position; i++) {
			section = i;
		}
		return section;
	}
}

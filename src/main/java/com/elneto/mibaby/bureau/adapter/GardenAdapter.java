/*
 * Shows a list of schools, each row with a name and a checkbox whose state comes from a map of
 * list position to checked flag. The map is static, so every instance shares it, and each new
 * adapter replaces it with every position unchecked. Code that toggles a box must write to this
 * map for getView to show the change.
 */
package com.elneto.mibaby.bureau.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.bean.HolderForCheckboxList;
import com.elneto.mibaby.bureau.bean.School;

import java.util.HashMap;
import java.util.List;

/**
 * 幼儿园选择适配器
 */
public class GardenAdapter extends BaseAdapter{

	private Context mContext;
	private List<School> schoolsList;
	/**
	 * Keyed by list position. getView unboxes the value, so every shown position needs an entry.
	 */
	public static HashMap<Integer, Boolean> isSelected;
	
	public GardenAdapter(Context context, List<School> object) {
		mContext = context;
		schoolsList = object;
		isSelected = new HashMap<Integer, Boolean>();
		initDate();
	}

	@Override
	public int getCount() {
		return schoolsList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return schoolsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Looks up the school id by list position, the same key the selection map uses.
	 */
	public String getSchoolId(int position){
		return schoolsList.get(position).getId();
	}

	@Override
	public View getView(final int position, View converView, ViewGroup arg2) {
		View view = converView;
		HolderForCheckboxList holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.garden_list_item, null);
			holder = new HolderForCheckboxList();
			holder.gardenName = (TextView) view.findViewById(R.id.garden_name);
			holder.gardenBox = (CheckBox) view.findViewById(R.id.garden_box);
			view.setTag(holder);
		}else{
			holder = (HolderForCheckboxList) view.getTag();
		}
		School school = schoolsList.get(position);
		holder.gardenName.setText(school.getName());
		// The box is set from the map on every bind, so a recycled row does not keep the previous
		// row's state.
		holder.gardenBox.setChecked(getIsSelected().get(position));
		return view;
	}

	private void initDate(){
        for(int i=0; i<getCount(); i++) {
            getIsSelected().put(i, false);
        }
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * Replacing the map changes the selection for every instance.
	 */
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		GardenAdapter.isSelected = isSelected;
	}
}

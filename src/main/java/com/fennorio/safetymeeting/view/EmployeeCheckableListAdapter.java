/*
 * Backs an expandable list in which each group name maps to a list of employees, and each employee
 * row carries a checkbox. Children come from the group name at a position looked up in the
 * name-to-list map. Check marks are kept per group position in boolean arrays indexed by child
 * position. Each array is created the first time a row of that group is bound, or when setChecked
 * is first called for it. A checkbox listener writes into those arrays, clearing every mark first
 * in single-selection mode. getCheckedItems and getUncheckedItems read the arrays back, taking
 * group 0 from the favourites list and any other group from the others list.
 */
package com.fennorio.safetymeeting.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.model.Employee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmployeeCheckableListAdapter extends BaseExpandableListAdapter {

	private Context mContext = null;
	private ArrayList<Employee> mFavorites = null;
	private ArrayList<Employee> mOthers = null;
	private ArrayList<String> mGroupNames = null;
	private HashMap<String, List<Employee>> mMapGroupEmployees = null;
	/**
	 * Keyed by group position; each array has one slot per child, at the child's position, and
	 * true means checked.
	 */
	private HashMap<Integer, boolean[]> mChildCheckStates = null;

	private GroupViewHolder groupViewHolder;
	private ChildViewHolder childViewHolder;
	private String groupText;
	private String childText;

	/**
	 * When true, checking a box clears every other mark in every group, so at most one stays
	 * checked.
	 */
	private boolean m_isSingleSelection;
	/**
	 * When false, each bound checkbox is disabled.
	 */
	private boolean mCanEdit;

	public EmployeeCheckableListAdapter(	Context ctx, 
									ArrayList<Employee> favs, 
									ArrayList<Employee> others, 
									ArrayList<String> groupNames, 
									HashMap<String, List<Employee>> mapEmployees,
									boolean isSingleSelection,
									boolean canEdit) {

		mContext = ctx;

		mFavorites = favs;
		mOthers = others;
		mGroupNames = groupNames;
		mMapGroupEmployees = mapEmployees;
		m_isSingleSelection = isSingleSelection;
		mChildCheckStates = new HashMap<>();
		mCanEdit = canEdit;
	}

	public EmployeeCheckableListAdapter(	Context ctx, 
									ArrayList<Employee> favs, 
									ArrayList<Employee> others, 
									ArrayList<String> groupNames, 
									HashMap<String, List<Employee>> mapEmployees,
									boolean isSingleSelection) {
		
			// Delegates with editing enabled.
			this(ctx, favs, others, groupNames, mapEmployees,isSingleSelection, true);
	}

	public final class GroupViewHolder {
		TextView mGroupText;
	}

	public final class ChildViewHolder {
		CheckBox mCheckBox;
		TextView mChildText;
	}

	@Override
	public int getGroupCount() {		
		return mGroupNames.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group name must be a key in the map, or the lookup returns null and the call
		// fails.
		return mMapGroupEmployees.get(mGroupNames.get(groupPosition)).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroupNames.get(groupPosition);
	}

	@Override
	public Employee getChild(int groupPosition, int childPosition) {
		return mMapGroupEmployees.get(mGroupNames.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change when the lists change, which hasStableIds
		// reports.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {

		groupText = getGroup(groupPosition);
		// A recycled view already holds its holder as its tag, so only new views are inflated.
		if (convertView == null) {

			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expandable_group, null);

			groupViewHolder = new GroupViewHolder();

			groupViewHolder.mGroupText = (TextView) convertView.findViewById(R.id.expandableGroupName);		
			convertView.setTag(groupViewHolder);
		} else {

			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}

		groupViewHolder.mGroupText.setText(groupText);		

		return convertView;
	}

	private void clearSelection() {
		Set<Map.Entry<Integer, boolean[]>> entries = mChildCheckStates.entrySet();
		for(Map.Entry<Integer, boolean[]> entry : entries) {
			Integer groupPosition = entry.getKey();
			boolean[] selected = entry.getValue();
			Arrays.fill(selected, false);
			mChildCheckStates.put(groupPosition,selected);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getChildView(final int mGroupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		childText = getChild(mGroupPosition, childPosition).getDisplayName();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			childViewHolder = new ChildViewHolder();

			convertView = inflater.inflate(R.layout.list_item_checkable, null);
			// Stored under the layout id as key, and read back with the same key below.
			convertView.setTag(R.layout.list_item_checkable, childViewHolder);

		} else {

			childViewHolder = (ChildViewHolder) convertView.getTag(R.layout.list_item_checkable);

		}

		childViewHolder.mChildText = (TextView) convertView.findViewById(android.R.id.text1);		
		childViewHolder.mChildText.setText(childText);

		childViewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);

		// Detaching the old listener first stops setChecked, when it restores a recycled row's
		// state, from writing that mark into the previous row's group and position.
		childViewHolder.mCheckBox.setOnCheckedChangeListener(null);

		if (mChildCheckStates.containsKey(mGroupPosition)) {
			boolean getChecked = mChildCheckStates.get(mGroupPosition)[childPosition];
			Boolean checked = getChecked;

			childViewHolder.mCheckBox.setChecked(checked);
		} else {
			// The first bind of a group allocates an all-false array sized to its child count, so
			// every row in the group then has a slot.
			boolean getChecked[] = new boolean[getChildrenCount(mGroupPosition)];
			mChildCheckStates.put(mGroupPosition, getChecked);
			childViewHolder.mCheckBox.setChecked(false);
		}
		
		if(!mCanEdit)
			childViewHolder.mCheckBox.setEnabled(false);

		childViewHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// For example, with A checked in group 0, checking B in group 1 first zeroes every
				// array, then sets B's slot, so getCheckedItems returns only B.
				if(isChecked && m_isSingleSelection)
					clearSelection();
				setChecked(mGroupPosition, childPosition, isChecked);
			}
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows cannot be selected by a click; choices are made only through the checkboxes.
		return false;
	}

	public Employee getCheckedItem(){
		List<Employee> items = getCheckedItems();
		// Returns the first checked employee in the map's iteration order, or null when nothing is
		// checked.
		return (items != null && items.size() > 0 ? items.get(0) : null);
	}
	
	public void setChecked(int groupPosition, int childPosition, boolean checked) {
		
		// The list only sizes a new array when this group has no entry yet; an existing array is
		// updated in place.
		ArrayList<Employee> employeeList = (groupPosition == 0) ? mFavorites : mOthers;
		boolean getChecked[] = (mChildCheckStates.containsKey(groupPosition)) ?
				mChildCheckStates.get(groupPosition) : new boolean[employeeList.size()];
		getChecked[childPosition] = checked;
		mChildCheckStates.put(groupPosition, getChecked);
	}

	public List<Employee> getCheckedItems() {
		List<Employee> items = new ArrayList<>();
		Set<Map.Entry<Integer,boolean []>> entries = mChildCheckStates.entrySet();
		for (Map.Entry<Integer, boolean[]> entry : entries) {
			Integer groupIndex = entry.getKey();
			boolean[] selected = entry.getValue();
			for (int i = 0; i < selected.length; i++) {
				if (!selected[i]) continue;
				else {
					// The slot index is used directly as a position in the favourites list for
					// group 0, and in the others list for every other group.
					if (groupIndex == 0) items.add(mFavorites.get(i));
					else items.add(mOthers.get(i));
				}
			}
		}

		return items;
	}

	public List<Employee> getUncheckedItems() {
		List<Employee> items = new ArrayList<>();
		Set<Map.Entry<Integer,boolean []>> entries = mChildCheckStates.entrySet();
		for (Map.Entry<Integer, boolean[]> entry : entries) {
			Integer groupIndex = entry.getKey();
			boolean[] selected = entry.getValue();
			// Only groups that already have an array are covered, so employees in groups never
			// bound or set are not listed.
			for (int i = 0; i < selected.length; i++) {
				if (!selected[i]) {
					if (groupIndex == 0) items.add(mFavorites.get(i));
					else items.add(mOthers.get(i));
				}
			}
		}

		return items;
	}
}

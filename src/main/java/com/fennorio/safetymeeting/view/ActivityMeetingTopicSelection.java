package com.fennorio.safetymeeting.view;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.TopicSummary;
import com.fennorio.safetymeeting.model.TopicSummaryList;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user select the topic for the meeting, with favorites listed
 * first and a search by topic name.
 *
 */
public class ActivityMeetingTopicSelection extends AppCompatActivity
		implements View.OnClickListener {

	private final int SELECT_TRADES_REQUEST = 0;
	private final int VIEW_TOPIC_REQUEST = 1;

	protected final String GROUP_NAME_FAVORITE = "Favorite";
	protected final String GROUP_NAME_OTHER = "Other";

	ExpandableListView m_list;
	TopicSummaryList m_topicSummaryList;
	TopicSummaryList m_topicSummaryListFavorites;
	TopicSummaryList m_topicSummaryListOthers;
	TopicSummaryCheckableListAdapter m_adapter;
	ArrayList<TopicSummary> m_filteredList;
	SearchView m_searchView;
	private String m_searchTerm;
	int m_topicIdent = -1;
	boolean m_did_comeFromMeeting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_topic_selection);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Save");

		Button btnAdminTrades = (Button) findViewById(R.id.meetingTopicManageTrades);
		btnAdminTrades.setOnClickListener(this);

		Intent data = this.getIntent();
		m_topicIdent = data.getIntExtra("topic_ident", -1);
		m_did_comeFromMeeting = data.getBooleanExtra("did_comeFromMeeting", false);

        m_list = (ExpandableListView) findViewById(R.id.meetingTopicSelectionList);
        m_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				TopicSummaryList listToUse;
				// Group 1 is "Other" and every other group is "Favorite", matching the order that
				// updateDisplay adds the group names in.
				if (groupPosition == 1)
					listToUse = m_topicSummaryListOthers;
				else
					listToUse = m_topicSummaryListFavorites;
				
				TopicSummary topicSummary =  listToUse.getTopicSummaryList().get(childPosition);
					        		
                if(topicSummary != null){
	        		
                  // First, we'll need to click the checkbox so that the adapter will update it's
                  // checkbox state.
                  CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                  if (cb != null) {
                    cb.performClick();      
                  }
                  
                  Intent topic = new Intent(ActivityMeetingTopicSelection.this, ActivityMeetingTopic.class);
                  if (m_did_comeFromMeeting) {
                	  topic.putExtra("did_comeFromMeeting", true);
                  }
                  
                  topic.putExtra(ActivityMeetingTopic.PARAM_TOPIC_IDENT, topicSummary.getIdent());
                  topic.putExtra(ActivityMeetingTopic.PARAM_TOPIC_NAME, topicSummary.getName());
                  topic.putExtra(ActivityMeetingTopic.PARAM_TOPIC_FAVORITE, topicSummary.getFavorite());
                  
                  // The reply arrives in onActivityResult under VIEW_TOPIC_REQUEST, where the
                  // topic's favorite flag is read back.
                  ActivityMeetingTopicSelection.this.startActivityForResult(topic, VIEW_TOPIC_REQUEST);
                }

	        	
	        	// Returning true marks the click as handled.
	        	return true;
			}
		});
        
        
        m_filteredList = new ArrayList<TopicSummary>();

        m_searchTerm = null;

        refreshTopicList();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.topic_selection_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.topic_selection_search);

		m_searchView = (SearchView) searchItem.getActionView();

		m_searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		m_searchView.setQueryHint("Search meeting topics");

		m_searchView.setOnQueryTextListener(
				new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String s) {
						m_searchTerm = s;
						// Submit and every keystroke both re-filter immediately, so the list
						// always follows the current query text.
						searchTopics(s);
						return true;
					}

					@Override
					public boolean onQueryTextChange(String s) {
						m_searchTerm = s;
						searchTopics(s);
						return true;
					}
				});

		m_searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Clearing the term makes onActivityResult repartition the full list instead of
				// re-running a search.
				m_searchTerm = null;
				updateDisplay();
				return true;
			}
		});

		return true;
	}

    private void searchTopics(String searchTerm) {

		// This always filters the full downloaded list, not the current partition, so both
		// narrowing and widening the query work.
		ArrayList<TopicSummary> summaryList = m_topicSummaryList.getTopicSummaryList();

		// The filtered list can be reused because partitionTopicList copies its entries into new
		// lists, so clearing it leaves the displayed lists untouched.
		if (!m_filteredList.isEmpty())
			m_filteredList.clear();

		// Matching is a case-insensitive substring test. An empty query matches every topic.
		String searchTermLower = searchTerm.toLowerCase();

		for (int i = 0; i < summaryList.size(); i++) {
			String topicName = summaryList.get(i).getName().toLowerCase();
			if(topicName.contains(searchTermLower))
				m_filteredList.add(summaryList.get(i));
		}

    	partitionTopicList(m_filteredList);
    	updateDisplay();

	}

	
	/**
	 * Both lists are replaced on every call, so any existing adapter keeps the old lists until
	 * updateDisplay builds a new one. The input list is not modified.
	 */
	private void partitionTopicList(ArrayList<TopicSummary> topicList) {
		m_topicSummaryListFavorites = new TopicSummaryList();
		m_topicSummaryListOthers = new TopicSummaryList();
		
		for (int i=0; i<topicList.size(); i++) {
			TopicSummary topic = topicList.get(i);
			
			if (topic.getFavorite())
				m_topicSummaryListFavorites.getTopicSummaryList().add(topic);
			else
				m_topicSummaryListOthers.getTopicSummaryList().add(topic);
		}
		
		m_topicSummaryListFavorites.sortByTitle();
		m_topicSummaryListOthers.sortByTitle();
	}
	
	/**
	 * The map keys must equal the group names used in updateDisplay, because the adapter looks up
	 * children by group name.
	 */
	private HashMap createChildMap() {
		HashMap<String, List<TopicSummary>> childMap = new HashMap();
		
		List<TopicSummary> favorites = new ArrayList<TopicSummary>();
		List<TopicSummary> others = new ArrayList<TopicSummary>();
	  
	  	ArrayList<TopicSummary> topicListFavorites = m_topicSummaryListFavorites.getTopicSummaryList();
	  	ArrayList<TopicSummary> topicListOthers = m_topicSummaryListOthers.getTopicSummaryList();
	  	
	  	int favoritesLength = topicListFavorites.size();
	  	int othersLength = topicListOthers.size();
	  	
		for (int i=0; i<favoritesLength; i++) {
			favorites.add(topicListFavorites.get(i));
		}
		for (int i=0; i<othersLength; i++) {
			others.add(topicListOthers.get(i));
		}
		
		childMap.put(GROUP_NAME_FAVORITE, favorites);
		childMap.put(GROUP_NAME_OTHER, others);

		return childMap;
	}
	
	private void refreshTopicList() {
		String includeTopicIdentString = "";
		
		// The ident is added only when the user arrived from a meeting with a real topic. For
		// example, ident 12 adds "&includeTopicIdent=12".
		if (m_did_comeFromMeeting && m_topicIdent > -1) {
			includeTopicIdentString = "&includeTopicIdent=" + m_topicIdent;
		}
		Context context = getApplication();
		String url = ((SafetyMeeting) context).generateURL("read.php",
				"topicSummaryList", includeTopicIdentString);

		//Execute the network task. The callback passed as the second
		//parameter parses the topic list and redraws it on the screen.
			new NetworkReadTask(ActivityMeetingTopicSelection.this,
					parseTopicSummaryList,
					"Retrieving topics...", url).execute();
	}

	private CallbackFunction parseTopicSummaryList=new CallbackFunction() {
		public void fn(int result, String response) {
			// On a non-200 result the previous list is kept and redrawn. An empty 200 body gives
			// an empty list, leaving both groups empty.
			if(result == 200){
				m_topicSummaryList = new TopicSummaryList();
				if(response != null && !TextUtils.isEmpty(response))
					m_topicSummaryList.fromXML(response);
			}
			partitionTopicList(m_topicSummaryList.getTopicSummaryList());
			
			updateDisplay();
		}
	};
	
	
	/**
	 * A new adapter is built on each call, so all check states reset. The selection is restored
	 * below from m_topicIdent.
	 */
	private void updateDisplay(){
		ExpandableListView list = m_list;
		
	  	ArrayList<String> groups = new ArrayList<String>();
		groups.add(GROUP_NAME_FAVORITE);
		groups.add(GROUP_NAME_OTHER);
	  	
		m_adapter =  new TopicSummaryCheckableListAdapter(this,
			  m_topicSummaryListFavorites.getTopicSummaryList(),
			  m_topicSummaryListOthers.getTopicSummaryList(), groups,
			  createChildMap(), true);
		
	    list.setAdapter(m_adapter);
	    list.expandGroup(0);
	    list.expandGroup(1);
	    
	    
	    ArrayList<TopicSummary> topicListFavorites = m_topicSummaryListFavorites.getTopicSummaryList();
	  	ArrayList<TopicSummary> topicListOthers = m_topicSummaryListOthers.getTopicSummaryList();
	  	
	  	int favoritesLength = topicListFavorites.size();
	  	int othersLength = topicListOthers.size();

	    int itemIndex = -1;
	    int itemGroup = -1;
	    
		// There is no break, so if an ident appears twice, the last match wins.
		for (int i=0; i<favoritesLength; i++) {
        	if (topicListFavorites.get(i).getIdent() == m_topicIdent) {
        		// Favorite topic found
        		itemIndex = i;
        		itemGroup = 0;
        	}
		}
		
        // The Other group is searched only when no favorite matched, so a favorite match takes
        // priority.
        if (itemIndex == -1) {
			for (int i=0; i<othersLength; i++) {
	        	if (topicListOthers.get(i).getIdent() == m_topicIdent) {
	        		// Other topic found
	        		itemIndex = i;
	        		itemGroup = 1;
	        	}
			}
        }
        // Both groups are always expanded, so flat positions run: Favorite header, favorites,
        // Other header, others. With 3 favorites, the Other topic at index 2 sits at 3 + 2 + 2 =
        // 7.
        if (itemIndex != -1) {
        	// This sets only the adapter's stored state and fires no checkbox listener; the row
        	// shows it as checked when it is next drawn.
        	m_adapter.setChecked(itemGroup, itemIndex, true);
        	
        	if (itemGroup == 0) {
            	m_list.smoothScrollToPositionFromTop(itemIndex, 0);

        	} else {
            	// needs to scroll past both group titles, plus number of favorites
            	m_list.smoothScrollToPositionFromTop(favoritesLength + itemIndex + 2, 0);
        	}
        }
		
	}
	
	
	private void setActivityResult() {
    	// Return the topic the user has selected
		TopicSummary checkedItem;
		String topicName = "";
		int topicIdent = -1;
		
	    // Before the first download finishes there is no adapter, so the result carries ident -1
	    // and an empty name.
	    if (m_adapter != null)
	    	checkedItem = m_adapter.getCheckedItem();
	    else
	    	checkedItem = null;
	    
	    if (checkedItem != null) {
	    	topicIdent = checkedItem.getIdent();
	    	topicName = checkedItem.getName();
	    	
	    }
	    
		Intent i = new Intent();
		// Ident -1 with an empty name means no topic is checked.
		i.putExtra("topic_ident", topicIdent);
		i.putExtra("topicName", topicName);
		setResult(RESULT_OK, i);
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity. Otherwise the caller gets
		// RESULT_CANCELED.
		setActivityResult();
		super.onBackPressed();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Going to manually handle back button and set activity result
            	setActivityResult();

                // Force the activity to terminate
                finish();
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.meetingTopicManageTrades:
				Intent i = new Intent(this, ActivityAdminCompany.class);
				startActivityForResult(i, SELECT_TRADES_REQUEST);
				break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Changing trades can change which topics exist, so the list is downloaded again.
		if(requestCode == SELECT_TRADES_REQUEST){
			//returned from choosing trades. Update list of topics for new trades.
			refreshTopicList();
		} else if (requestCode == VIEW_TOPIC_REQUEST) {	// Returned from viewing a topic
			int topicIdent = data.getIntExtra(ActivityMeetingTopic.PARAM_TOPIC_IDENT, -1);
			boolean topicFavorite = data.getBooleanExtra(ActivityMeetingTopic.PARAM_TOPIC_FAVORITE, false);
			TopicSummary topicSummary;
			ArrayList<TopicSummary> summaryList;
			int numSummaries;
			
			// Update the favorite status in the topic summary and redisplay the list
			if (m_topicSummaryList != null)
				numSummaries = m_topicSummaryList.getTopicSummaryList().size();
			else
				numSummaries = 0;
			
			if (m_topicSummaryList != null)
				summaryList = m_topicSummaryList.getTopicSummaryList();
			else
				summaryList = null;
			
			for(int i=0; i<numSummaries; i++){
				topicSummary = summaryList.get(i);
				if(topicSummary != null && topicSummary.getIdent() == topicIdent){
					// If the flag is unchanged, nothing is redrawn, so the checked state and
					// scroll position are kept.
					if(topicSummary.getFavorite() != topicFavorite) {
						topicSummary.setFavorite(topicFavorite);
						// With an active search, re-filtering keeps the moved topic inside the
						// filtered view and puts it in its new group.
						if(!TextUtils.isEmpty(m_searchTerm))
							searchTopics(m_searchTerm);
						else{
							//instead of explicitly removing and adding the topic, just repartition the entire list.
							partitionTopicList(summaryList);
							updateDisplay();
						}
					}
					// Only the first summary with a matching ident is updated.
					break;
				}
			}
		}
	}
	
	/**
	 * A multi group, multi selectable custom ListAdapter. This class extends the
	 * BaseExpandableListAdapter and holds an associative Map data structure to
	 * hold the data and the checked status of the Children.
	 * 
	 * @see android.widget.BaseExpandableListAdapter
	 * 
	 * 
	 */
	public class TopicSummaryCheckableListAdapter extends BaseExpandableListAdapter {

		/**
		 * These lists are read by index in setChecked and getCheckedItems. They must match the
		 * child-map lists in order, as updateDisplay builds both from the same sorted lists.
		 */
		private ArrayList<TopicSummary> mFavorites;
		private ArrayList<TopicSummary> mOthers;

		/** Activity context where our ExpandableList view will appear **/

		private Context mContext;

		/**
		 * Our Expandable List Groups which holds the names of our Expandable
		 * List
		 **/
		private ArrayList<String> mGroupNames;

		/**
		 * Associative Map data structure which holds the child data of our
		 * Expandable List
		 **/
		private HashMap<String, List<TopicSummary>> mMapGroupTopics;

		/**
		 * Map data structure that hold our child checkable state. The key is an
		 * Integer which is the expanded group position the value is a boolean[]
		 * (implicitly generic to Boolean[]) to match the number of children in
		 * the group.
		 */
		private HashMap<Integer, boolean[]> mChildCheckStates;

		/**
		 * Single selection mode. When single selection mode is on, only one
		 * child may be checked at a time.
		 */
		private boolean m_isSingleSelection;

		/**
		 * Inner class implements ViewHolder design pattern, which is used to
		 * reduce expensive findViewById() method calls.
		 */
		private GroupViewHolder groupViewHolder;

		/**
		 * A ViewHolder that holds references to the expandable group child's
		 * views. This is the ViewHolder for the children views specified in the
		 * layout XML file.
		 */
		private ChildViewHolder childViewHolder;

		/**
		 * Constructor that initializes our TopicSummaryCheckableListAdapter
		 * 
		 * @param groups
		 *            A List of names of our expandable groups in our list
		 * @param children
		 *            An associative HashMap which holds as it keys the Groups
		 *            and its values being a List of topics which are the
		 *            children of each Group.
		 * @param single
		 *            Boolean flag which determines whether only a single
		 *            child can be selected
		 */
		public TopicSummaryCheckableListAdapter(Context context, ArrayList<TopicSummary> favorites, ArrayList<TopicSummary> others, ArrayList<String> groups,
				HashMap<String, List<TopicSummary>> children, boolean single) {
			mContext = context;

			mFavorites = favorites;
			mOthers = others;

			mGroupNames = groups;
			mMapGroupTopics = children;
			m_isSingleSelection = single;
			mChildCheckStates = new HashMap<Integer, boolean[]>();
		}

		/** 
		 * Return the number of groups 
		 * */
		public int getGroupCount() {
			return mGroupNames.size();
		}

		/**
		 * Return the name of the group specified by group position.
		 */
		public String getGroup(int groupPosition) {
			return mGroupNames.get(groupPosition);
		}

		/**
		 * @return The ID of the specified Group, which is its position.
		 */
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Unchecks every child in every group and refreshes the list.
		 */
		private void clearSelection() {
			// The arrays are filled in place, and notifyDataSetChanged redraws every visible row
			// as unchecked.
			for (Map.Entry<Integer, boolean[]> entry : mChildCheckStates.entrySet()) {

				Integer key = entry.getKey();
				boolean[] valArray = entry.getValue();
				// set all values to false;
				Arrays.fill(valArray, false);
				mChildCheckStates.put(key, valArray);
			}

			notifyDataSetChanged();
		}

		/**
		 * Override the default implementation to fill in your Child view(s)
		 */
		public View getChildView(final int mGroupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			/** Get the Child title for this childPosition */
			childText = getChild(mGroupPosition, childPosition).getName();
			// Rows are recycled, and the holder is stored under the layout id as its tag key.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				childViewHolder = new ChildViewHolder();
				convertView = inflater.inflate(R.layout.list_item_checkable, null);
				convertView.setTag(R.layout.list_item_checkable, childViewHolder);

			} else {

				childViewHolder = (ChildViewHolder) convertView.getTag(R.layout.list_item_checkable);

			}

			// Let the list itself handle clicks on the row.
			convertView.setClickable(false);

			childViewHolder.mChildText = (TextView) convertView.findViewById(android.R.id.text1);
			childViewHolder.mChildText.setText(childText);

			childViewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);

			// Set this to null so the
			// onCheckedChangeListener()
			// will not be activated while
			// the Android system recycles
			// this view.
			childViewHolder.mCheckBox.setOnCheckedChangeListener(null);

			// A group's state array is created on its first bind, sized to the group's child count
			// at that time.
			if (mChildCheckStates.containsKey(mGroupPosition)) {
				/**
				 * if the hash map contains the corresponding group position
				 * retrieve the boolean array of check states for that group ,
				 * set the checkbox childPosition to the correct state
				 * */
				Boolean getChecked = mChildCheckStates.get(mGroupPosition)[childPosition];
				childViewHolder.mCheckBox.setChecked(getChecked);

			} else {

				/**
				 * if the hash map doesn't contain the group position then
				 * create a new boolean array for that group with all values
				 * set to false, and uncheck the checkbox
				 * */
				boolean[] getCheckedArray = new boolean[getChildrenCount(mGroupPosition)];
				mChildCheckStates.put(mGroupPosition, getCheckedArray);
				childViewHolder.mCheckBox.setChecked(false);
			}

			// A new listener is attached on every bind, so a recycled row reports the group and
			// child it currently shows.
			childViewHolder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// In single mode, checking a row clears all others first. Unchecking changes
					// only this row.
					if (isChecked && m_isSingleSelection) {
						// one checkbox has been checked, clear all selections.
						clearSelection();
					}

					TopicSummaryCheckableListAdapter.this.setChecked(mGroupPosition, childPosition, isChecked);
					
					TopicSummary topicSummary = getChild(mGroupPosition, childPosition);
					// The remembered ident survives the adapter rebuild in updateDisplay, which
					// checks that topic again.
					m_topicIdent = topicSummary.getIdent();
				}
			});

			return convertView;
		}

		/**
		 * Returns the number of children in the specified group.
		 */
		public int getChildrenCount(int groupPosition) {
			return mMapGroupTopics.get(mGroupNames.get(groupPosition)).size();
		}

		/**
		 * Returns the child of a specified group.
		 */
		public TopicSummary getChild(int groupPosition, int childPosition) {
			return mMapGroupTopics.get(mGroupNames.get(groupPosition)).get(childPosition);
		}

		/**
		 * Return the child id by its group and childPosition
		 * 
		 * @return the child view id
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Override the default groupView implementation to use our
		 * ViewHolder
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			/** Get the Group title for this groupPosition */
			groupText = getGroup(groupPosition);

			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.expandable_group, null);

				groupViewHolder = new GroupViewHolder();

				groupViewHolder.mGroupText = (TextView) convertView.findViewById(R.id.expandableGroupName);

				convertView.setTag(groupViewHolder);

			} else {

				groupViewHolder = (GroupViewHolder) convertView.getTag();

			}

			groupViewHolder.mGroupText.setText(groupText);

			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Set the childPosition's checked status within a group.
		 * 
		 * @param groupPosition
		 *            the group of the item
		 * @param childPosition
		 *            the childPosition of the item within the group
		 * @param isChecked
		 *            the item's checked status
		 */
		public void setChecked(int groupPosition, int childPosition, boolean isChecked) {
			/**
			 * If the element isn't in the array yet, add it then set it's
			 * status
			 */
			boolean[] mGetChecked;

			// Group 0 is sized from the favorites and any other group from the others.
			// childPosition must be below that size.
			if (mChildCheckStates.containsKey(groupPosition)) {
				mGetChecked = mChildCheckStates.get(groupPosition);
			} else {
				ArrayList<TopicSummary> list;
				
				if (groupPosition == 0)
					list = mFavorites;
				else
					list = mOthers;
				
				mGetChecked = new boolean[list.size()];
			}

			mGetChecked[childPosition] = isChecked;

			/**
			 * Add the modified boolean array to the childPositionTracker, this
			 * adds the group and its boolean array of checked children
			 */
			mChildCheckStates.put(groupPosition, mGetChecked);

		}

		/**
		 * Gets the first checked topic or returns null if no selection
		 * 
		 * @return the first checked topic, otherwise null
		 */
		public TopicSummary getCheckedItem() {

			// In single mode the checkbox listener leaves at most one item checked, so the first
			// item is the selection.
			List<TopicSummary> checkedTopics = this.getCheckedItems();

			if (checkedTopics != null && checkedTopics.size() > 0) {
				return checkedTopics.get(0); // return the first returned
			} else {
				return null;
			}
		}

		/**
		 * Get the list of the topics that have been selected
		 * 
		 * @return the list of the topics that have been selected
		 */
		public List<TopicSummary> getCheckedItems() {
			ArrayList<TopicSummary> checkedItems = new ArrayList<TopicSummary>();

			for (Map.Entry<Integer, boolean[]> entry : mChildCheckStates.entrySet()) {

				Integer key = entry.getKey();
				boolean[] valArray = entry.getValue();

				// add all selected values
				for (int i = 0; i < valArray.length; i++) {
					if (valArray[i]) {
						// Key 0 reads favorites and any other key reads others, matching
						// setChecked.
						if (key == 0)
							checkedItems.add(mFavorites.get(i));
						else
							checkedItems.add(mOthers.get(i));
					}
				}
			}

			return checkedItems;
		}

		/** The text for each Group */
		private String groupText;

		/** The text for each child */
		private String childText;

		/***
		 * 
		 * A ViewHolder that holds references to the expandable group child's
		 * views. This is the ViewHolder for the children views specified in the
		 * layout XML file, meaning list_item_checkable. The ViewHolder is
		 * used to reduce the number of redundant inflation of Layouts.
		 */
		public final class ChildViewHolder {

			/** A checkbox for the children */
			CheckBox mCheckBox;

			/** A TextView for the children */
			TextView mChildText;
		}

		/**
		 * Inner class implements ViewHolder design pattern, which is used to
		 * reduce expensive findViewById() method calls.This is the ViewHolder
		 * for the groups views specified in the layout XML file.
		 */
		public final class GroupViewHolder {
			/** The TextView representing the group expandable toggle */
			TextView mGroupText;
		}
	}
}

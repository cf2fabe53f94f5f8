/*
 * Loads every meeting topic summary from the server and splits it into favorite and other topics,
 * each sorted by title. Both groups are shown expanded in an ExpandableListView. Typing in the
 * search view filters the master list by case-insensitive name match and splits the matches again.
 * Tapping a topic opens ActivityMeetingTopic for a result; the favorite flag it returns is written
 * into the master list, and the groups are rebuilt, re-applying any search term. The manage-trades
 * button opens ActivityAdminCompany, and the list is reloaded when that activity returns.
 */
package com.fennorio.safetymeeting.view;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.TopicSummary;
import com.fennorio.safetymeeting.model.TopicSummaryList;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMeetingTopicList extends AppCompatActivity implements View.OnClickListener
{
	ExpandableListView     m_list;
	SearchView				  m_searchView;
	private String 			  m_searchTerm;

	/**
	 * Displayed partitions, rebuilt by partitionTopicList; child click positions index straight
	 * into these lists.
	 */
	TopicSummaryList       m_topicListFavorites;
   TopicSummaryList       m_topicListOthers;
   /**
    * Reused buffer for search matches, cleared at the start of each search.
    */
   ArrayList<TopicSummary> m_filteredList;

	/**
	 * Request codes that onActivityResult uses to tell the trades screen from the topic screen.
	 */
	private final int SELECT_TRADES_REQUEST = 0;
	private final int VIEW_TOPIC_REQUEST = 1;
	/**
	 * Group header prefixes; the topic count is added after each one.
	 */
	protected final String GROUP_NAME_FAVORITE = "Favorite Topics";
	protected final String GROUP_NAME_OTHER = "Other Topics";

	public void onCreate(Bundle savedInstanceState)
	{
      super.onCreate(savedInstanceState);
      setContentView(R.layout.meeting_topic_list);

		// Turn on the Up caret toward the app icon
		// (the activity's the hierarchical parent specified in the manifest)
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle("Topics");

		Button tradeDefaultBtn = (Button) findViewById(R.id.meetingTopicManageTrades);
		tradeDefaultBtn.setOnClickListener(this);

		m_list = (ExpandableListView)findViewById(android.R.id.list);   

      m_list.setItemsCanFocus(false);
      m_list.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);

      // Listener for list item clicks
      m_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
      {
         @Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
         {
            TopicSummary item = null;

            // Group 1 is Others and group 0 is Favorites, matching the order in which
            // createGroupList and createChildList build them.
            if(groupPosition == 1)
               item = m_topicListOthers.getTopicSummaryList().get(childPosition);
            else
               item = m_topicListFavorites.getTopicSummaryList().get(childPosition);
				
				if(item != null)
				{
					//if direct hit, flip the checkbox programmatically
					CheckBox favCheck = (CheckBox) v.findViewById(R.id.list_checkbox);
					
					// If the tapped row has a checkbox, performClick toggles it as if it had been
					// tapped directly.
					if(favCheck != null)
						favCheck.performClick();
					
               Intent topicIntent = new Intent(ActivityMeetingTopicList.this, ActivityMeetingTopic.class);
               topicIntent.putExtra(ActivityMeetingTopic.PARAM_TOPIC_IDENT, item.getIdent());
               topicIntent.putExtra(ActivityMeetingTopic.PARAM_TOPIC_NAME, item.getName());
					topicIntent.putExtra(ActivityMeetingTopic.PARAM_TOPIC_FAVORITE, item.getFavorite());
               // Started for a result so a favorite change made on the topic screen comes back to
               // onActivityResult.
               startActivityForResult(topicIntent, VIEW_TOPIC_REQUEST);
				}
				
            return (true);
         }
      });

		// The filter buffer must exist before any search can run.
		m_filteredList = new ArrayList<TopicSummary>();
		m_searchTerm = null;
      // The partitions stay null until the network callback fills them, so the list is first drawn
      // there.
      refreshTopicList();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu _menu) 
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.topic_list_menu, _menu);

		//wire up the search view
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = _menu.findItem(R.id.topic_search);
		m_searchView = (SearchView) searchMenuItem.getActionView();

		// The search view is tied to this activity's searchable configuration from the
		// SearchManager.
		m_searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		m_searchView.setQueryHint("Search meeting topics");
		m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String _query)
			{
				// The term is kept so onActivityResult can re-apply the same filter after a
				// favorite change.
				m_searchTerm = _query;
				searchTopics(_query);
				return (true);
			}

			@Override
			public boolean onQueryTextChange(String _newText)
			{
				// Every keystroke filters again, so matches update as the user types.
				m_searchTerm = _newText;
				searchTopics(_newText);
				return (true);
			}
		});

		// When the close button is clicked.
		m_searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				// Clears the stored term and redraws from the current partitions; no new filtering
				// happens here.
				m_searchTerm = null;
				updateDisplay();
				return true;
			}
		});

		return true;
	}

	/**
	 * Needs the master list to be loaded already, since it reads m_topicSummaryList directly.
	 */
	private void searchTopics(String searchTerm)
	{
		// Search through the list of topics.
		ArrayList<TopicSummary> allTopics = m_topicSummaryList.getTopicSummaryList();

		// Clear out our filtered array list.
		if(m_filteredList.isEmpty() == false)
			m_filteredList.clear();

		// Both sides are lowercased. Example: "Lad" matches "Ladder Safety" and "Step ladders". An
		// empty term matches every name, because every string contains the empty string.
		searchTerm = searchTerm.toLowerCase();

		// Filter based on name.
		for(int i = 0; i < allTopics.size(); i++)
		{
			if(allTopics.get(i).getName().toLowerCase().contains(searchTerm))
			{
				m_filteredList.add(allTopics.get(i));
			}
		}

		// Only the matches are split, so both groups and their counts show just the search
		// results.
		partitionTopicList(m_filteredList);
		updateDisplay();
	}

//////////////////
	private CallbackFunction parseTopicSummaryList = new CallbackFunction()
   {
      // On status 200 the master list is replaced, and an empty body gives an empty list; on any
      // other status the list is left as it was before being split and redrawn.
      public void fn(int _result, String _xml)
      {
         if(_result == 200)
         {
            m_topicSummaryList = new TopicSummaryList();

            if(_xml != null && !TextUtils.isEmpty(_xml))
            {
               m_topicSummaryList.fromXML(_xml);
            }
         }

			partitionTopicList(m_topicSummaryList.getTopicSummaryList());
			updateDisplay();
      }
   };

   private void refreshTopicList()
   {
      // includeAll=1 is sent with the read request for the summary list.
      String readSummaryURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "topicSummaryList",
			    "&includeAll=1");
      NetworkReadTask nrtask = new NetworkReadTask(this, parseTopicSummaryList, "Retrieving topics...", readSummaryURL);
      nrtask.execute();
   }

//////////
	private List createGroupList()
	{
		// One header map per group, keyed "Group". Example: three favorites give "Favorite Topics
		// (3)".
		ArrayList result = new ArrayList();

		//first group is favorite
		HashMap m = new HashMap();
		m.put("Group", GROUP_NAME_FAVORITE + " (" + m_topicListFavorites.getTopicSummaryList().size() + ")");
		result.add(m);

		//second group is others
		m = new HashMap();
		m.put("Group", GROUP_NAME_OTHER + " (" + m_topicListOthers.getTopicSummaryList().size() + ")");
		result.add(m);

		return result;
	}

	/**
	 * Builds one list of row maps per group, each keyed "Topic" with the topic name, in the same
	 * favorites-then-others order as the headers.
	 */
	private List createChildList()
	{
		ArrayList result = new ArrayList();

		//first add the favorites
		ArrayList secList = new ArrayList();

		ArrayList<TopicSummary> topicList = m_topicListFavorites.getTopicSummaryList();

		int ftcount = topicList.size();

		for(int n = 0; n < ftcount; n++)
		{
			TopicSummary topic = topicList.get(n);

			HashMap child = new HashMap();
			child.put("Topic", topic.getName());
			secList.add(child);
		}

		ArrayList secList2 = new ArrayList();

		// now add Others
		topicList = m_topicListOthers.getTopicSummaryList();

		ftcount = topicList.size();

		for(int n = 0; n < ftcount; n++)
		{
			TopicSummary topic = topicList.get(n);

			HashMap child = new HashMap();
			child.put("Topic", topic.getName());
			secList2.add(child);
		}

		result.add(secList);
		result.add(secList2);

		return result;
	}

	private void updateDisplay()
	{
		// A new adapter is built on every redraw from the current partitions.
		SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
				this,
				createGroupList(),                // groupData describes the first-level entries
				R.layout.expandable_group,        // Layout for first-level entries
				new String[] {"Group"},           // Key in groupData that maps to the first-level entry name
				new int[] {R.id.expandableGroupName},          // Data under "Group" key goes into this TextView
				createChildList(),                // childData describes second-level entries
				R.layout.expandable_child,        // Layout for second-level entries
				new String[] {"Topic"},        // Keys in childData maps
				new int[] {R.id.expandableChildName}           // Data under the keys above go into these TextViews
		);
		m_list.setAdapter(mAdapter);       // setAdapter

		//lastly, expand the groups
		m_list.expandGroup(0);
		m_list.expandGroup(1);
	}

	/**
	 * New partition lists are built on every call, but they hold the same TopicSummary objects as
	 * the list passed in. Example: A (favorite), B, C (favorite) give favorites [A, C] and others
	 * [B].
	 */
	private void partitionTopicList(ArrayList<TopicSummary> _topicList)
	{
		m_topicListFavorites = new TopicSummaryList();
		m_topicListOthers = new TopicSummaryList();

		for(int n = 0; n < _topicList.size(); n++)
		{
			TopicSummary topic = _topicList.get(n);

			if(topic.getFavorite())
				m_topicListFavorites.getTopicSummaryList().add(topic);
			else
				m_topicListOthers.getTopicSummaryList().add(topic);
		}

		// Each group is sorted by title after partitioning, so input order does not affect the
		// display.
		m_topicListFavorites.sortByTitle();
		m_topicListOthers.sortByTitle();
	}
//////////////////

	@Override
	public void onBackPressed()
	{
		// While the search view is open, back collapses it and redraws the list instead of leaving
		// the screen.
		if(m_searchView.isIconified() == false)
      {
			m_searchView.onActionViewCollapsed();
			updateDisplay();
      }
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// If the "up" button was pressed, close the search or leave the list
			case android.R.id.home:
				// Up behaves like back: it closes an open search first and only finishes when
				// search is collapsed.
				if(m_searchView.isIconified() == false)
            {
					m_searchView.onActionViewCollapsed();
					updateDisplay();
            }
				else
					finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();

		if(id == R.id.meetingTopicManageTrades)
		{
			//go to the admin list view
			Intent adminListIntent = new Intent(this, ActivityAdminCompany.class);
			// Its return always triggers a full reload in onActivityResult.
			startActivityForResult(adminListIntent, SELECT_TRADES_REQUEST);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The topics are reloaded whatever result code the trades screen returns.
		if(requestCode == SELECT_TRADES_REQUEST)
		{
			refreshTopicList();
		}
		else if(requestCode == VIEW_TOPIC_REQUEST)
		{
			//did the user change the favorite field?
         int topicIdent = data.getIntExtra(ActivityMeetingTopic.PARAM_TOPIC_IDENT, -1);
        	// These values come from ActivityMeetingTopic's saveTopicFavoriteAndFinish.
        	boolean topicIsFavorite = data.getBooleanExtra(ActivityMeetingTopic.PARAM_TOPIC_FAVORITE, false);

			//go through our summary list, find this topic and update it
			//also toggle the section as needed
			int stcount = (m_topicSummaryList != null) ? m_topicSummaryList.getTopicSummaryList().size() : 0;

			ArrayList<TopicSummary> masterTopicList = (m_topicSummaryList != null) ? m_topicSummaryList.getTopicSummaryList() : null;

			for(int n = 0; n < stcount; n++)
         {
				TopicSummary topic = masterTopicList.get(n);
				
				if(topic != null && topic.getIdent() == topicIdent)
				{
					if(topic.getFavorite() != topicIsFavorite)
					{
						// The object is changed in place in the master list, which the partitions
						// also hold.
						topic.setFavorite(topicIsFavorite);

						// With a search active, filtering again from the master list keeps only
						// matches shown; otherwise the whole master list is split again.
						if(!TextUtils.isEmpty(m_searchTerm))
						{
							searchTopics(m_searchTerm);
						}
						else
						{
							partitionTopicList(masterTopicList);
							updateDisplay();
						}
					}
         		// Stops at the first matching ident whether or not the flag changed.
         		break;
         	}
         }
      }
   }

	/**
	 * Master list of every loaded topic, replaced on each successful load and read by search,
	 * result handling and the load callback.
	 */
	TopicSummaryList m_topicSummaryList;
}

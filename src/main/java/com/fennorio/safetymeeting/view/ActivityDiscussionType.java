/*
 * Shows the discussion types fetched from the server as a single-choice list and returns the
 * picked type to the caller. onCreate reads the preselected ident and canEdit flag, binds an empty
 * list and starts the download. parseDiscussionTypes fills m_typeList, and updateDisplay rebinds
 * the adapter and checks the preselected row. On Back or the home arrow, saveActivityResult puts
 * the checked type's ident and title into the result before the activity closes. When canEdit is
 * false, the list and its rows are disabled, so the incoming choice is only shown.
 */
package com.fennorio.safetymeeting.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.DiscussionType;
import com.fennorio.safetymeeting.model.DiscussionTypeList;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.util.ArrayList;

public class ActivityDiscussionType extends AppCompatActivity {

    /**
     * Replaced on each successful download; the adapter is built over its inner list.
     */
    private DiscussionTypeList m_typeList;
    /**
     * Ident to check on the first display that contains it; reset to -1 once applied.
     */
    private int m_initialSelectedIdent;
    private DiscussionTypeListAdapter m_adapter;
    private boolean m_canEdit;

    private ListView m_listView;

    private CallbackFunction parseDiscussionTypes = new CallbackFunction() {
    	public void fn(int result, String response) {
    		// On a non-200 result the previous list stays, but the display is still rebuilt.
    		if (result == 200) {
        		m_typeList = new DiscussionTypeList();
        		
        		// An empty response leaves an empty list instead of being parsed.
        		if ((response != null) && (!TextUtils.isEmpty(response))) {
        			m_typeList.fromXML(response);
        		}
    		}

    		updateDisplay();
    	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_type_selection_single);
        
  		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  		
  		Intent intent = getIntent();
  		Bundle extras = intent.getExtras();
  		// getExtras returns null when the intent carries no extras, so callers must supply them.
  		m_initialSelectedIdent = (extras.getInt("discussionType_ident", -1));
  		m_canEdit = extras.getBoolean("canEdit", false);
  		
  		String typeTitle =  m_canEdit ? "Save" : "Back";
  		getSupportActionBar().setTitle(typeTitle);
  		
  		// Starts with an empty list so the view is bound before the download finishes.
  		m_typeList = new DiscussionTypeList();
  		m_adapter = new DiscussionTypeListAdapter(ActivityDiscussionType.this, R.layout.list_item_plain,
  				m_typeList.getDiscussionTypeList());
  				
  		m_listView = (ListView)findViewById(R.id.typeSelectionSingleList);
  		m_listView.setItemsCanFocus(false);
  		m_listView.setEnabled(m_canEdit);
  		m_listView.setAdapter(m_adapter);
  		
  		refreshDiscussionTypeList();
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

    private void refreshDiscussionTypeList() {
    	
    	String discussionTypeListURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "discussionTypeList", "");

    	// Get the list of discussion types from the server
    	NetworkReadTask discussionTypeListTask = new NetworkReadTask(this, parseDiscussionTypes, "Retrieving discussion types...", discussionTypeListURL);
    	discussionTypeListTask.execute();
    }
    
    /**
     * Rebuilds the adapter over the current list and sets single-choice mode, which onCreate does
     * not set, so rows become checkable only after the first callback.
     */
    private void updateDisplay() {
    	// Load new data into the ArrayAdapter

		m_adapter = new DiscussionTypeListAdapter(ActivityDiscussionType.this, R.layout.list_item_plain, m_typeList.getDiscussionTypeList());
		
		m_listView = (ListView)findViewById(R.id.typeSelectionSingleList);
		m_listView.setItemsCanFocus(false);
		m_listView.setEnabled(m_canEdit);
		m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_listView.setAdapter(m_adapter);
		
		int selectedIndex = -1;
		// Example: with idents 4, 7 and 9 and m_initialSelectedIdent 7, selectedIndex becomes 1.
		// If 7 is absent, no row is checked and the ident is kept for a later refresh.
		for (int i = 0; i < m_typeList.getDiscussionTypeList().size(); i++) {
			DiscussionType dt = m_typeList.getDiscussionTypeList().get(i);
			
			if (dt.getIdent() == m_initialSelectedIdent) {
				selectedIndex = i;
				break;
			}
		}
		
		if (selectedIndex != -1) {
			m_listView.setItemChecked(selectedIndex, true);
			m_listView.setSelection(selectedIndex);

			// Only initialize state the first time
			m_initialSelectedIdent = -1;
		}
    }
    
    /**
     * With nothing checked, getCheckedItemPosition returns -1, and the result carries ident -1 and
     * an empty title.
     */
    private void saveActivityResult() {
    	DiscussionType selectedDt = null;
    	String selectedDtTitle = "";
		int selectedDtIdent = -1;
    	
    	// Look for a selected discussionType
    	if (m_listView != null) {
    		int selectedIndex = m_listView.getCheckedItemPosition();
    		
    		if (selectedIndex > -1) {
    			selectedDt = (DiscussionType)m_listView.getItemAtPosition(selectedIndex);
    		}
    	}
    	if (selectedDt != null) {
    		selectedDtIdent = selectedDt.getIdent();
    		selectedDtTitle = selectedDt.getTitle();
    	}

        // Return the selected discussion type back to the caller
    	Intent data = new Intent();
        data.putExtra("discussionType_ident", selectedDtIdent);
        data.putExtra("discussionTypeTitle", selectedDtTitle);
        setResult(RESULT_OK, data);	
    }
    
    @Override
    public void onBackPressed() {
    	// The result must be set before super.onBackPressed finishes the activity, or the caller
    	// would not receive it.
    	saveActivityResult();
    	super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	saveActivityResult();
            	finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Draws each type as a single-choice row whatever layout id is passed, reusing recycled views.
     * The ListView sets the check mark on each row's CheckedTextView.
     */
    private class DiscussionTypeListAdapter extends ArrayAdapter<DiscussionType> {

    	private ArrayList<DiscussionType> mItems;  
    	private LayoutInflater mInflater;
    	 
    	public DiscussionTypeListAdapter(Context context, int textViewResourceId, ArrayList<DiscussionType> items) {
    		super(context, textViewResourceId, items);
    		
    		this.mItems = items;
    		this.mInflater = LayoutInflater.from(context);
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) { 
			View view;
			
			if (convertView == null) { 			
				view = mInflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			} 
			else {
				view = convertView;
			}
			
			DiscussionType o = mItems.get(position);
	
			CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
	     
			tv.setText(o.getTitle());
			// Greys out the text when the list is read-only.
			tv.setEnabled(m_canEdit);

			return view; 
    	}
    }
}

/*
 * Lets the user pick one meeting leader from the employee list fetched from the server, then
 * returns that employee's identifier and display name to the calling screen. onCreate reads the
 * incoming "leader" id and starts a network read. Its callback parses the XML, splits employees
 * into favorites and others, and builds a new adapter that shows them as two groups that stay
 * expanded. Searching filters the full list by first or last name and goes through the same
 * split-and-display path, so m_leader carries the checked employee across each rebuilt adapter.
 * The result is set when the user leaves by back or by the up button, and returning from the
 * manage-employees screen reloads the list.
 */
package com.fennorio.safetymeeting.view;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Employee;
import com.fennorio.safetymeeting.model.EmployeeList;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityMeetingLeader extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Request code for the manage-employees screen; onActivityResult matches it to trigger a
	 * reload.
	 */
	private final int MANAGE_EMPLOYEES_REQUEST = 0;
	
	/**
	 * These names are both the adapter's group labels and the keys of the child map; updateDisplay
	 * adds Favorite first, which makes favorites group 0 and others group 1, the indices its
	 * setChecked call relies on.
	 */
	protected final String GROUP_NAME_FAVORITE =	"Favorite";
	protected final String GROUP_NAME_OTHER =	"Other";
	
	private ExpandableListView m_list;
	/**
	 * Full list from the last successful fetch; searches filter this list and leave it unchanged,
	 * while the two group lists below are rebuilt each time.
	 */
	private EmployeeList m_employeeList = new EmployeeList();
	private EmployeeList m_employeeListFavorites = new EmployeeList();
	private EmployeeList m_employeeListOthers = new EmployeeList();
	private EmployeeCheckableListAdapter m_adapter = null;
	/**
	 * Identifier of the employee to check; -1 is the default when the caller passes none and is
	 * also what setActivityResult returns when nothing is checked.
	 */
	private int m_leader = -1;
	
	SearchView m_searchView;
	/**
	 * Reused buffer of search matches, emptied at the start of every search.
	 */
	ArrayList<Employee> m_filteredEmployeeList;
	
	private String m_searchTerm;
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.employee_selection_single);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Save");
		
		Button tempManageEmployees = findViewById(R.id.employeeSelectionSingleManageEmployees);
		tempManageEmployees.setOnClickListener(this);

		Intent tempIntent = getIntent();
		Bundle tempExtras = tempIntent.getExtras();
		// A missing "leader" key gives -1, so the first display checks a row only if some employee
		// has that identifier.
		m_leader = tempExtras.getInt("leader", -1);
		
		m_list =	findViewById(R.id.employeeSelectionSingleList);
		m_list.setGroupIndicator(null);
		// Groups always stay expanded; swallow group clicks.
		m_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
		}});
		
		m_filteredEmployeeList = new ArrayList<Employee>();
		m_searchTerm = null;
		
		refreshEmployeeList();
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
	
	private void refreshEmployeeList() {
		String tempURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "employeeList", "");
		// parseEmployees runs when the read completes and is the only path that replaces
		// m_employeeList.
		NetworkReadTask tempNetworkTask = new NetworkReadTask(this, parseEmployees, "Retrieving employees...", tempURL);
		tempNetworkTask.execute();
	}
	
	private CallbackFunction			parseEmployees = new CallbackFunction(){
		@Override
		public void fn(int statusCode, String responseData) {
			if (statusCode == 200){
				// Code 200 indicates success.
				// If employee list is present, parse it. If not, then that's okay
				// since the employee list may just be empty.
				m_employeeList = new EmployeeList();
				if (responseData != null && !TextUtils.isEmpty(responseData)) {
					m_employeeList.fromXML(responseData);
				}
			}
			
			// This runs for any status code, so after a failed read the previous full list is
			// shown again and any active search filter is dropped.
			partitionEmployees(m_employeeList.getEmployeeList());
			updateDisplay();
		}
	};

	/**
	 * Input order is kept within each group, e.g. [A favorite, B, C favorite] gives favorites [A,
	 * C] and others [B].
	 */
	private void partitionEmployees(ArrayList<Employee> inEmployeeList) {
		m_employeeListFavorites = new EmployeeList();
		m_employeeListOthers = new EmployeeList();

		int tempCount = inEmployeeList.size();
		for (int i = 0; i < tempCount; i++){
			Employee tempEmployee = inEmployeeList.get(i);
			if (tempEmployee.getFavorite()){
				m_employeeListFavorites.getEmployeeList().add(tempEmployee);
			} else {
				m_employeeListOthers.getEmployeeList().add(tempEmployee);
			}
		}
	}

	private void updateDisplay() {
		// Create the adapter.
		ExpandableListView tempList = m_list;
		ArrayList<String> tempGroupList = new ArrayList<String>();
		tempGroupList.add(GROUP_NAME_FAVORITE);
		tempGroupList.add(GROUP_NAME_OTHER);
		// A new adapter is built on every refresh and search, so the earlier check state is
		// dropped. The check is restored below from m_leader: the value passed in, or the employee
		// the user checked in the previous adapter.
		if (m_adapter != null && m_adapter.getCheckedItem() != null) {
			m_leader = m_adapter.getCheckedItem().getIdent();
		}
		m_adapter = new EmployeeCheckableListAdapter(this,
					m_employeeListFavorites.getEmployeeList(), m_employeeListOthers.getEmployeeList(),
					tempGroupList, createChildMap(), true);
		tempList.setAdapter(m_adapter);
		// Both groups are expanded here because the group indicator is hidden and group clicks are
		// swallowed, so the user has no other way to expand them.
		tempList.expandGroup(0);
		tempList.expandGroup(1);
		
		int tempGroupIndex = -1;
		int tempIndex = -1;
		
		// find the employee matching the leader's identifier.
		int tempCount = m_employeeListFavorites.getEmployeeList().size();
		// The loop doesn't break, so if an identifier appears twice the last match wins; favorites
		// are searched first, and others only when no favorite matched.
		for (int i = 0; i < tempCount; i++){
			Employee tempEmployee =	m_employeeListFavorites.getEmployeeList().get(i);
			if (tempEmployee.getIdent() == m_leader){
				tempIndex = i;
				tempGroupIndex = 0;
			}
		}
		
		if (tempIndex == -1){
			tempCount = m_employeeListOthers.getEmployeeList().size();
			for (int i = 0; i < tempCount; i++){
				Employee tempEmployee =	m_employeeListOthers.getEmployeeList().get(i);
				if (tempEmployee.getIdent() == m_leader){
					tempIndex = i;
					tempGroupIndex = 1;
				}
			}
		}
		
		// When the leader is not shown (for example, filtered out by a search), no row is checked
		// but m_leader is kept, so a later rebuild that shows that employee checks them again.
		if (tempIndex != -1){
			m_adapter.setChecked(tempGroupIndex, tempIndex, true);
		}
	}
	
	/**
	 * Case-insensitive substring match on first or last name; "an" matches both "Dana" and
	 * "Anderson", and an empty term matches every employee.
	 */
	private void searchEmployees(String inSearchTerm) {
		ArrayList<Employee> tempEmployees = m_employeeList.getEmployeeList();
		int tempCount = tempEmployees.size();
		
		if (!m_filteredEmployeeList.isEmpty()){
			m_filteredEmployeeList.clear();
		}
		
		inSearchTerm = inSearchTerm.toLowerCase();
		
		for (int i = 0; i < tempCount; i++) {
			if (tempEmployees.get(i).getNameFirst().toLowerCase().contains(inSearchTerm) || tempEmployees.get(i).getNameLast().toLowerCase().contains(inSearchTerm)) {
				m_filteredEmployeeList.add(tempEmployees.get(i));
			}
		}
		
		// Goes through the same split-and-display path as a fetch, so the checked leader is
		// carried over from the previous adapter.
		partitionEmployees(m_filteredEmployeeList);
		updateDisplay();
	}
	
	/**
	 * Creates a map that associates groups with the list of employees that belong to them.
	 */
	private HashMap<String, List<Employee>> createChildMap(){
		// Copies both group lists into new ArrayLists, keyed by the same group names passed to the
		// adapter.
		HashMap<String, List<Employee>> tempChildMap = new HashMap<String, List<Employee>>();
		
		// Create two ArrayLists, each holding employees for their group.
		ArrayList<Employee> tempFavoriteEmployees = new ArrayList<Employee>();
		ArrayList<Employee> tempOtherEmployees = new ArrayList<Employee>();
		
		int tempCount = m_employeeListFavorites.getEmployeeList().size();
		for (int i = 0; i < tempCount; i++){
			tempFavoriteEmployees.add(m_employeeListFavorites.getEmployeeList().get(i));
		}
		
		tempCount = m_employeeListOthers.getEmployeeList().size();
		for (int i = 0; i < tempCount; i++){
			tempOtherEmployees.add(m_employeeListOthers.getEmployeeList().get(i));
		}
		
		// Push each ArrayList into the hashmap with a corresponding group name.
		tempChildMap.put(GROUP_NAME_FAVORITE, tempFavoriteEmployees);
		tempChildMap.put(GROUP_NAME_OTHER, tempOtherEmployees);
		
		return tempChildMap;
	}
	
	
	/**
	 * With no adapter or no checked row the caller gets -1 and an empty name; the result code is
	 * RESULT_OK in every case.
	 */
	private void setActivityResult() {
		// Retrieve checked employee and return it to the calling activity.
		Employee tempSelectedEmployee = null;
		int tempEmployeeID = -1;
		String tempEmployeeName = "";
		if (m_adapter != null){
			tempSelectedEmployee = m_adapter.getCheckedItem();
		}
		if (tempSelectedEmployee != null){
			tempEmployeeID = tempSelectedEmployee.getIdent();
			tempEmployeeName = tempSelectedEmployee.getDisplayName();
		}
		
		Intent tempIntent = new Intent();
		tempIntent.putExtra("leader", tempEmployeeID);
		tempIntent.putExtra("leaderName", tempEmployeeName);
	
		setResult(RESULT_OK, tempIntent);
	}
	
	public void onBackPressed() {
		// The result has to be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setActivityResult();
		super.onBackPressed();
	}
	
	/**
	 * Creates the menu for the employee selection activity.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.meeting_leader_menu, menu);
		
		SearchManager tempSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		m_searchView = (SearchView) menu.findItem(R.id.meeting_leader_search).getActionView();
		m_searchView.setSearchableInfo(tempSearchManager.getSearchableInfo(getComponentName()));
		m_searchView.setQueryHint("Search employees");
		// Integer.MAX_VALUE removes the width cap so the expanded search field can use the full
		// action bar width.
		m_searchView.setMaxWidth(Integer.MAX_VALUE);
		
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
	        public boolean onQueryTextSubmit(String query) {
	        	m_searchTerm = query;
	            searchEmployees(query);
	            return true;
	        }

	        public boolean onQueryTextChange(String newText) {
	        	m_searchTerm = newText;
	        	// Each keystroke reruns the filter and builds a new adapter.
	        	searchEmployees(newText);
	            return true;
	        }
	    };
	    
	    m_searchView.setOnQueryTextListener(queryTextListener);
	    
	    SearchView.OnCloseListener searchClosedListener = new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				m_searchTerm = null;
				updateDisplay();
				// Returning false lets the SearchView carry out its default close behavior.
				return false;
			}
	    };
	    
	    m_searchView.setOnCloseListener(searchClosedListener);
		
		return true;
	}
	
	/**
	 * Handles selection of items from the options menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean tempEventProcessed = false;
		int tempItemID = item.getItemId();
		
		switch(tempItemID){
			case android.R.id.home:
				// The up button returns the same result as back before finishing.
				setActivityResult();
				finish();
				tempEventProcessed = true;
			break;
		}
		
		if (!tempEventProcessed){
			tempEventProcessed = super.onOptionsItemSelected(item);
		}

		return tempEventProcessed;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.employeeSelectionSingleManageEmployees:
				Intent tempIntent = new Intent(this, ActivityAdminEmployeeSelection.class);
				// Whatever that screen returns, onActivityResult reloads the employees from the
				// server.
				startActivityForResult(tempIntent, MANAGE_EMPLOYEES_REQUEST);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Don't do anything, just refresh the employees.
		switch(requestCode){
			case MANAGE_EMPLOYEES_REQUEST:
				refreshEmployeeList();
				break;
		}
	}
}

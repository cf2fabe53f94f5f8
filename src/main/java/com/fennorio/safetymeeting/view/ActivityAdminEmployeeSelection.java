package com.fennorio.safetymeeting.view;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.ActionBar;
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
import java.util.Objects;

/**
 * Default activity for this part of the app, this fetches a list of employees and
 * displays them as a drilldown list.
 */
public class ActivityAdminEmployeeSelection extends AppCompatActivity {
    // Members
    private ExpandableListView m_list;
    /**
     * Reused across searches. It is cleared and refilled by filterEmployees(), then split into the
     * three group lists.
     */
    ArrayList<Employee> m_filteredEmployeeList;
    private String m_searchTerm;
    SearchView m_searchView;
    private boolean m_canEdit;

    /**
     * Lets onActivityResult() recognise the return from the employee screen.
     */
    private final int EMPLOYEE_EDIT_REQUEST = 0;    // The request code.

    /**
     * Full server list. The three lists below are rebuilt from the filtered subset on every filter
     * pass.
     */
    private EmployeeList m_employeeList = new EmployeeList();
    private EmployeeList m_employeeListFavorites = new EmployeeList();
    private EmployeeList m_employeeListOthers = new EmployeeList();
    private EmployeeList m_employeeListInactive = new EmployeeList();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_employee_selection);
        ActionBar actionBar = this.getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Will host the list object.
        m_list = findViewById(R.id.employee_list);

        // Listener for a tap on the actual item.
        m_list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Logs which group and child position was tapped.
            Log.i("onChildClick", "Inside onChildClick at groupPosition = " + groupPosition + " Child clicked at position " + childPosition);

            // The employee clicked.
            Employee employee;

            // Find that child within the group array that holds it.
            EmployeeList groupArray = m_employeeListFavorites;
            // Group positions follow createGroupList(): 0 favorites, 1 others, 2 inactive. Any
            // other position falls back to favorites.
            if(groupPosition == 1) {
                groupArray = m_employeeListOthers;
            }
            else if(groupPosition == 2) {
                groupArray = m_employeeListInactive;
            }
            // childPosition indexes the group's list in the same order createChildList() used for
            // the rows.
            employee = groupArray.getEmployeeList().get(childPosition);

            // Begin the activity for the employee.
            Intent employeeDetailIntent = new Intent(ActivityAdminEmployeeSelection.this, ActivityAdminEmployee.class);
            employeeDetailIntent.putExtra("employee_ident", employee.getIdent());
            // ActivityAdminEmployee takes its edit flag from the fetched employee, not from this
            // extra.
            employeeDetailIntent.putExtra("canEdit", m_canEdit);

            // Launch the employee activity.
            startActivityForResult(employeeDetailIntent, EMPLOYEE_EDIT_REQUEST);

            return true;
        });

        // Must be set before refreshEmployeeList(). Its callback calls filterEmployees(), which
        // clears this list and lowercases m_searchTerm.
        m_filteredEmployeeList = new ArrayList<Employee>();
        m_searchTerm = "";

        // Execute a read operation on the employees.
        refreshEmployeeList();

        // Determine if permissions allow this activity to modify employees.
        m_canEdit = ((SafetyMeeting) this.getApplication()).getAccount().getCanEditEmployees();

        // Determine the proper action.
        updateActionBar();
    } // end onCreate()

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

    private void updateActionBar() {
        if (m_canEdit) {
            Objects.requireNonNull(getSupportActionBar()).setTitle("Save");
        } else {            // Let the user back out.
            Objects.requireNonNull(getSupportActionBar()).setTitle("Back");
        }
    } // end updateActionBar()

    /** refreshEmployeeList()
     * Creates a read operation and sends it on by kicking off the async thread.
     */
    private void refreshEmployeeList() {
        // Let's read the employees from the server, in the background.
        String fullPath = ((SafetyMeeting) this.getApplication()).generateURL("read.php", "employeeList", "&includeInactive=1");
        NetworkReadTask nrt = new NetworkReadTask(ActivityAdminEmployeeSelection.this,
                parseEmployees,
                "Retrieving employees...",
                fullPath);
        nrt.execute();
    } // end refreshEmployeeList()

    /**
     * Inflate the search and add-employee actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the basic menu from XML.
        getMenuInflater().inflate(R.menu.employee_selection_menu, menu);

        // Grab a reference to a search manager, configure the search view.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.employee_selection_search);
        m_searchView = (SearchView) searchMenuItem.getActionView();
        m_searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        m_searchView.setQueryHint("Search employees");
        // Integer.MAX_VALUE lets the expanded search view take the whole bar width.
        m_searchView.setMaxWidth(Integer.MAX_VALUE);

        // Filter the list whenever the query is changed or submitted.
        m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting re-runs the same filter that typing already applied.
                m_searchTerm = query;

                // Filter the list of items before displaying.
                filterEmployees();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters and rebuilds the list.
                m_searchTerm = newText;

                // Filter the list of items before displaying.
                filterEmployees();
                return true;
            }
        });

        // Reset and rebind on close.
        m_searchView.setOnCloseListener(() -> {
            // An empty term matches everyone, because contains("") is true for any name.
            m_searchTerm = "";
            filterEmployees();

            // If we return "false" here, it will perform its own default action.
            return false;
        });

        return true;
    } // end onCreateOptionsMenu


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // removeItem() does nothing if the item is already gone, so repeated calls are harmless.
        if(false == m_canEdit) {
            // Can't add employees without edit permission.
            menu.removeItem(R.id.add_employee);
        }

        return true;
    } // end onPrepareOptionsMenu()

    /**
     * Called when an option is chosen from the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Initialize.
        boolean eventConsumed = false;

        // Home closes the list. add_employee opens the detail screen with no employee.
        switch (item.getItemId()) {
            // User hit back on the action bar.
            case android.R.id.home:
                eventConsumed = true;
                finish();
                break;

            // User chose to add an employee.
            case R.id.add_employee:
                eventConsumed = true;

                // Create a new employee!
                Intent employeeDetailIntent = new Intent(ActivityAdminEmployeeSelection.this, ActivityAdminEmployee.class);

                // Inform the subview that there's no employee.
                employeeDetailIntent.putExtra("employee_ident", -1);

                // Launch the view.
                startActivityForResult(employeeDetailIntent, EMPLOYEE_EDIT_REQUEST);

                break;

            default:
                break;
        }

        return eventConsumed;
    } // end onOptionsItemSelected()


    /**
     * Refresh the list when returning from the employee screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == EMPLOYEE_EDIT_REQUEST) {
            // Happens whether you edited, saved, or did nothing. Just grab the latest list.
            refreshEmployeeList();
        }

        // Runs after the request code check, so the list refresh is started for edit returns.
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult()

    /** partitionEmployees()
     * Given an arrayList<Employee> which probably represents a filtered list, divide the employees into
     * inactive, favorites and others.
     * @param emps  The employees to divide.
     */
    private void partitionEmployees(ArrayList<Employee> emps) {

        // Initialize.
        m_employeeListFavorites = new EmployeeList();
        // New lists each pass, so entries from an earlier search do not linger.
        m_employeeListOthers = new EmployeeList();
        m_employeeListInactive = new EmployeeList();

        // Parse the list of employees and group them.
        Employee emp;
        for(int i = 0; i < emps.size(); i++) {
            emp = emps.get(i);

            // Inactive is checked first, so an inactive favorite lands in Inactive, not Favorite.
            if(false == emp.getActive()) {
                // Always add an inactive employee to that list.
                m_employeeListInactive.getEmployeeList().add(emp);
            }
            else if(emp.getFavorite()) {
                m_employeeListFavorites.getEmployeeList().add(emp);
            }
            else {
                m_employeeListOthers.getEmployeeList().add(emp);
            }
        }
    } // end partitionEmployees()

    /** updateDisplay()
     * Rebuild the expandable list from the partitioned employees, keeping each group's expansion state.
     */
    private void updateDisplay() {
        // Determine if we should be carrying forward the "expansion" state of any of the three groups.
        boolean isFavToExpand = false;
        // A new adapter starts with every group collapsed. The old state is read here and
        // reapplied after setAdapter().
        boolean isOthersToExpand = false;
        boolean isInactiveToExpand = false;
        if((m_list != null) &&
                (m_list.getExpandableListAdapter() != null) &&
                (m_list.getExpandableListAdapter().getGroupCount() >= 2)) {
            // If we're here, it looks like we have an expandable list and three groups. See if we need to expand any.
            isFavToExpand = m_list.isGroupExpanded(0);
            isOthersToExpand = m_list.isGroupExpanded(1);
            isInactiveToExpand = m_list.isGroupExpanded(2);
        }

        // Create a list of the three groups of employees to display- Favorites, Others, Inactive.
        SimpleExpandableListAdapter expListAdapter = new SimpleExpandableListAdapter(
                this,
                createGroupList(),              // groupData describes the first-level entries
                R.layout.expandable_group,      // Layout for the first-level entries
                new String[] {"Group"},         // Key in the groupData maps to display
                new int[] {R.id.expandableGroupName},      // Data under "Group" key goes into this TextView
                createChildList(),              // childData describes second-level entries
                R.layout.expandable_child,      // Layout for second-level entries
                new String[] {"Employee"},      // Keys in childData maps to display
                new int[] {R.id.expandableChildName}       // Data under the keys above go into these TextViews
        );
        // Replaces the adapter with one built from the current partitions.
        Objects.requireNonNull(m_list).setAdapter( expListAdapter );

        // Use the flags above to maintain the previous setting of the groups.
        if(isFavToExpand) {
            m_list.expandGroup(0);
        }
        if(isOthersToExpand) {
            m_list.expandGroup(1);
        }
        if(isInactiveToExpand) {
            m_list.expandGroup(2);
        }
    } // end updateDisplay()

    /** filterEmployees()
     * Scan through our main EmployeeList and generate a list of employees that are matched by the
     * chosen search term.
     * Refresh the UI.
     */
    private void filterEmployees() {
        // Convenience.
        String searchTerm = m_searchTerm;
        // The live list from m_employeeList, not a copy.
        ArrayList<Employee> filterable = m_employeeList.getEmployeeList();

        // Initialize.
        if(!m_filteredEmployeeList.isEmpty()) {
            m_filteredEmployeeList.clear();
        }
        // Case-insensitive substring match on first or last name. For example, "jo" matches both
        // "John" and "Jones".
        String searchTermLower = searchTerm.toLowerCase();
        for(int i = 0; i < filterable.size(); i++) {
            /* Empty string will match everything. */
            if( searchTerm == ""
                    ||
                    (filterable.get(i).getNameFirst().toLowerCase().contains(searchTermLower)) ||
                    (filterable.get(i).getNameLast().toLowerCase().contains(searchTermLower)) ) {
                m_filteredEmployeeList.add(filterable.get(i));
            }
        } // end for(loop through filterable candidates)

        // Separate the user's picks.
        partitionEmployees(m_filteredEmployeeList);

        // Group counts, rows and restored expansion all reflect the new filter.
        updateDisplay();

    } // end filterEmployees()

    /** createGroupList()
     * Build the three groups of employees- Favorites, Others, Inactive.
     * @return the group data, one map per group
     */
    private List createGroupList()
    {
        // Group order must match createChildList() and the groupPosition mapping in the click
        // listener.
        List result = new ArrayList();
        HashMap m;

        // Favorites.
        m = new HashMap();
        // Label shows the group size, e.g. three favorites give "Favorite (3)".
        m.put( "Group", "Favorite (" + m_employeeListFavorites.getEmployeeList().size() + ")");
        result.add( m );

        // Others.
        m = new HashMap();
        m.put( "Group", "Other (" + m_employeeListOthers.getEmployeeList().size() + ")");
        result.add( m );

        m = new HashMap();
        m.put( "Group", "Inactive (" + m_employeeListInactive.getEmployeeList().size() + ")");
        result.add( m );

        return( result );
    } // end createGroupList()

    /** createChildList()
     * Build up the child data - one list of employee display names for each group.
     * @return the child data, one list per group
     */
    private List createChildList()
    {
        // One row list per group, in the same favorites, others, inactive order as the groups.
        ArrayList result = new ArrayList();
        ArrayList favoritesLevel = new ArrayList();
        ArrayList othersLevel = new ArrayList();
        ArrayList inactiveLevel = new ArrayList();

        // The employee being added.
        Employee currEmployee;

        // Favorites.
        for(int j = 0; j < m_employeeListFavorites.getEmployeeList().size(); j++) {
            currEmployee = m_employeeListFavorites.getEmployeeList().get(j);

            // Each Entry is for an employee with a unique name.
            HashMap entry = new HashMap();
            // The "Employee" key must match the child "from" key given to the adapter in
            // updateDisplay().
            entry.put( "Employee", currEmployee.getDisplayName());
            favoritesLevel.add( entry );
        }

        // Others.
        for(int j = 0; j < m_employeeListOthers.getEmployeeList().size(); j++) {
            currEmployee = m_employeeListOthers.getEmployeeList().get(j);

            // Each Entry is for an employee with a unique name.
            HashMap entry = new HashMap();
            entry.put( "Employee", currEmployee.getDisplayName());
            othersLevel.add( entry );
        }

        // Inactive.
        for(int j = 0; j < m_employeeListInactive.getEmployeeList().size(); j++) {
            currEmployee = m_employeeListInactive.getEmployeeList().get(j);

            // Each Entry is for an employee with a unique name.
            HashMap entry = new HashMap();
            entry.put( "Employee", currEmployee.getDisplayName());
            inactiveLevel.add( entry );
        }

        // Add what we've got to the array.
        result.add( favoritesLevel );
        result.add( othersLevel );
        result.add( inactiveLevel );

        return( result );
    } // end createChildList()

    /** parseEmployees()
     * Convert an XML response with Employee list into a local array.
     * This function simply refreshes the list, the data and the display.
     */
    private final CallbackFunction parseEmployees = new CallbackFunction() {
        // Only a 200 reply replaces the list. Any other status keeps the previous list and just
        // redisplays it.
        @Override
        public void fn(int status, String data) {

            // Update the global array ONLY if we receive a good response.
            if((status == 200)) {

                // Initialize.
                m_employeeList = new EmployeeList();

                // If the data is non-null and non-empty, parse it into the list.
                if ((null != data) && (!TextUtils.isEmpty(data))) {
                    // A 200 reply with empty data leaves the list empty, so all three groups show
                    // zero.
                    m_employeeList.fromXML(data);
                }
            }

            // Filter down to the selected items, and display them.
            filterEmployees();
        }
    }; // end parseEmployees{}

} // end class ActivityAdminEmployeeSelection

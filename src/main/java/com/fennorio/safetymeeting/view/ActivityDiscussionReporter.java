/*
 * Lets the user pick one employee from a server-loaded list and returns that choice to the calling
 * screen as result extras. The employee list is fetched with NetworkReadTask, and its callback
 * parses the XML into m_employeeList. filterEmployees then narrows that list by the search term,
 * partitionEmployees splits the matches into favorites and others, and updateDisplay rebuilds the
 * expandable list with the previously chosen employee checked. Search typing, closing the search
 * and returning from employee management each re-run parts of this chain, while back and up store
 * the result before leaving.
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
import java.util.Objects;

public class ActivityDiscussionReporter extends AppCompatActivity implements View.OnClickListener {

    /**
     * Ident of the employee to show as checked, or -1 for none. It is read from the launching
     * intent and updated from the adapter before each rebuild.
     */
    private int m_reporterIdent;
    // The extras that carry the chosen employee in and out; the injured-employee picker renames them.
    protected String m_identExtra = "reporter_ident";
    protected String m_nameExtra = "reporterName";
    private ExpandableListView m_list;
    private EmployeeList m_employeeList;
    private EmployeeList m_employeeListFavorites;
    private EmployeeList m_employeeListOthers;
    private EmployeeCheckableListAdapter m_adapter;
    SearchView m_searchView;
    private String m_searchTerm;

    /**
     * Reused between filter passes: it is cleared and refilled each time, keeping the server order
     * of the matching employees.
     */
    ArrayList<Employee> m_filteredEmployeeList;

    /**
     * Request code for the employee-management screen; returning from it reloads the list.
     */
    private final int MANAGE_EMPLOYEES_REQUEST = 0;

    /**
     * These names label the two groups and also key the child map, so group 0 is favorites and
     * group 1 is others, matching the expandGroup and setChecked indices.
     */
    protected final String GROUP_NAME_FAVORITE = "Favorite";
    protected final String GROUP_NAME_OTHER = "Other";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_selection_single);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Save");
        Button manageEmployees = findViewById(R.id.employeeSelectionSingleManageEmployees);
        manageEmployees.setOnClickListener(this);


        // The launching intent must carry extras, or requireNonNull throws; a missing ident key
        // gives -1, so no row starts checked.
        Bundle extras = Objects.requireNonNull(getIntent().getExtras());
        this.m_reporterIdent = extras.getInt(m_identExtra, -1);

        m_list = findViewById(R.id.employeeSelectionSingleList);
        m_list.setItemsCanFocus(false);

        // initialize filtered list
        m_filteredEmployeeList = new ArrayList<>();

        // initialize search term
        m_searchTerm = "";

        // Loading is asynchronous; the list is only drawn once the parseEmployees callback runs.
        refreshEmployeeList();
    }

    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void refreshEmployeeList() {
        SafetyMeeting app = (SafetyMeeting) getApplication();
        String url = app.generateURL("read.php", "employeeList", "");
        NetworkReadTask task = new NetworkReadTask(this, parseEmployees, "Retrieving employees...", url);
        task.execute();
    }

    /**
     * On status 200 the old list is replaced by a fresh one, filled from XML only when the body is
     * non-empty; for any other status the previous list is kept. In both cases the current filter
     * is reapplied and the display rebuilt.
     */
    private final CallbackFunction parseEmployees = new CallbackFunction() {
        @Override
        public void fn(int statusCode, String data) {
            if (statusCode == 200) {
                m_employeeList = new EmployeeList();
                if (data != null && !TextUtils.isEmpty(data)) {
                    m_employeeList.fromXML(data);
                }
            }
            filterEmployees();
        }
    };

    /**
     * Fresh lists are built on every call, so earlier partitions are dropped; order within each
     * group follows the input order.
     */
    private void partitionEmployees(ArrayList<Employee> employees) {
        m_employeeListFavorites = new EmployeeList();
        m_employeeListOthers = new EmployeeList();
        for (int i = 0; i < employees.size(); i++) {
            Employee emp = employees.get(i);
            if (emp.getFavorite())
                m_employeeListFavorites.getEmployeeList().add(emp);
            else
                m_employeeListOthers.getEmployeeList().add(emp);
        }
    }

    private void updateDisplay() {
        ExpandableListView view = m_list;
        // the employee the user checked stays checked in the rebuilt list
        if (m_adapter != null && m_adapter.getCheckedItem() != null) {
            // Must run before m_adapter is replaced, or the user's latest pick would be lost.
            // m_reporterIdent only changes when a checked item is reported, so a pick hidden by
            // the filter keeps its ident.
            m_reporterIdent = m_adapter.getCheckedItem().getIdent();
        }
        // prepare the list of all employees
        ArrayList<String> groupNames = new ArrayList<>();
        groupNames.add(GROUP_NAME_FAVORITE);
        groupNames.add(GROUP_NAME_OTHER);
        // Set up our adapter
        m_adapter = new EmployeeCheckableListAdapter(this, m_employeeListFavorites.getEmployeeList(),
                m_employeeListOthers.getEmployeeList(), groupNames, createChildMap(), true);
        view.setAdapter(m_adapter);

        // Both groups are expanded so that a checked row is visible without a tap.
        view.expandGroup(0);
        view.expandGroup(1);

        // highlight the currently selected
        int groupIndex = -1;
        int checkedIndex = -1;
        // Favorites are searched first and others only if nothing matched. For example, ident 7 at
        // index 2 of favorites leads to setChecked(0, 2, true).
        for (int i = 0; i < m_employeeListFavorites.getEmployeeList().size(); i++) {
            if (m_employeeListFavorites.getEmployeeList().get(i).getIdent() == m_reporterIdent) {
                groupIndex = 0;
                checkedIndex = i;
            }
        }
        if (checkedIndex == -1) {
            for (int i = 0; i < m_employeeListOthers.getEmployeeList().size(); i++) {
                if (m_employeeListOthers.getEmployeeList().get(i).getIdent() == m_reporterIdent) {
                    groupIndex = 1;
                    checkedIndex = i;
                }
            }
        }
        // When the chosen employee is filtered out, no row is checked.
        if (checkedIndex != -1) {
            m_adapter.setChecked(groupIndex, checkedIndex, true);
        }
    }

    /**
     * Each group name maps to a new ArrayList copied from the current partition.
     */
    private HashMap createChildMap() {
        HashMap map = new HashMap();

        ArrayList<Employee> favoriteEmployees = new ArrayList<Employee>(m_employeeListFavorites.getEmployeeList());
        ArrayList<Employee> otherEmployees = new ArrayList<Employee>(m_employeeListOthers.getEmployeeList());

        map.put(GROUP_NAME_FAVORITE, favoriteEmployees);
        map.put(GROUP_NAME_OTHER, otherEmployees);

        return map;
    }

    /**
     * The result is the checked employee's ident and display name, or -1 and an empty name when
     * nothing is checked or no adapter exists yet. Both the back and the up paths call this before
     * the activity finishes.
     */
    private void saveActivityResult() {
        Employee reporter = (this.m_adapter != null ? this.m_adapter.getCheckedItem() : null);
        int ident = -1;
        String reporterName = "";
        if (reporter != null) {
            ident = reporter.getIdent();
            reporterName = reporter.getDisplayName();
        }
        Intent data = new Intent();
        data.putExtra(m_identExtra, ident);
        data.putExtra(m_nameExtra, reporterName);
        setResult(RESULT_OK, data);
    }

    public void onBackPressed() {
        saveActivityResult();

        // The result is set before super so that it is in place when the activity finishes.
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.discussion_employee_menu, menu);

        // Add search jive in
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.discussion_employee_search);
        this.m_searchView = (SearchView) item.getActionView();

        this.m_searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        this.m_searchView.setQueryHint("Search employees");
        // SearchView itself seems to handle max width, but it doesn't seem to work
        // so set to max int
        this.m_searchView.setMaxWidth(Integer.MAX_VALUE);

        this.m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting and typing both re-filter at once, so the list follows every
                // keystroke.
                m_searchTerm = s;
                filterEmployees();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                m_searchTerm = s;
                filterEmployees();
                return true;
            }
        });

        // Closing the search clears the term and shows everyone; returning false leaves the
        // SearchView's own close handling in place.
        this.m_searchView.setOnCloseListener(() -> {
            m_searchTerm = "";
            filterEmployees();
            return false;
        });

        return true;
    }

    /**
     * Matching is a case-insensitive substring test on first or last name: the term "an" keeps
     * both "Dana" (first name) and "Hanson" (last name).
     */
    private void filterEmployees()
    {
        String filterString = this.m_searchTerm;

        // get full list
        ArrayList<Employee> fullList = m_employeeList.getEmployeeList();
        // clear filtered list
        if (!this.m_filteredEmployeeList.isEmpty()) {
            this.m_filteredEmployeeList.clear();
        }
        // build filtered list
        String matchString = filterString.toLowerCase();
        // pull out only the Employees that match the filterText,
        // no filter text means everybody gets in!
        for (int i=0; i<fullList.size(); i++) {
            if (filterString.equals("") || fullList.get(i).getNameFirst().toLowerCase().contains(matchString) || fullList.get(i).getNameLast().toLowerCase().contains(matchString) ) {
                this.m_filteredEmployeeList.add(fullList.get(i));
            }
        }
        // Partitioning and redrawing follow every filter pass, so both groups always reflect the
        // current term.
        partitionEmployees(this.m_filteredEmployeeList);

        updateDisplay();
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // Up behaves like back: the result is stored, then the activity finishes.
            case android.R.id.home:
                saveActivityResult();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.employeeSelectionSingleManageEmployees) {
            Intent intent = new Intent(this, ActivityAdminEmployeeSelection.class);
            this.startActivityForResult(intent, MANAGE_EMPLOYEES_REQUEST);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_EMPLOYEES_REQUEST) {
            // The list is reloaded whatever result the management screen returned.
            refreshEmployeeList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}

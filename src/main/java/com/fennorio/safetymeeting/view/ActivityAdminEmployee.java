package com.fennorio.safetymeeting.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Employee;
import com.fennorio.safetymeeting.network.NetworkCreateTask;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.network.NetworkUpdateTask;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.util.Arrays;
import java.util.List;

/**
 * Shows a single employee and lets the user edit an existing one or create a new one.
 */
public class ActivityAdminEmployee extends AppCompatActivity {
    // Members
    private Employee m_employee = new Employee();
    /**
     * Stays false until updateDisplay() copies the flag from a loaded or fresh employee; it
     * decides the action bar title.
     */
    private boolean m_canEdit = false;
    private Spinner m_employmentStatusSpinner;
    private List<String> m_spinnerOptions;
    private ArrayAdapter<CharSequence> m_spinnerAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_employee);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Initialize the spinner.
        m_employmentStatusSpinner = findViewById(R.id.employmentStatusSpinner);
        // The position in this list is the employment status value: save stores
        // getSelectedItemPosition() and display calls setSelection() with the stored value.
        m_spinnerOptions = Arrays.asList(getResources().getStringArray(R.array.employmentStatusOptions));
        m_spinnerAdapter = new ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                m_spinnerOptions);
        m_employmentStatusSpinner.setAdapter(m_spinnerAdapter);

        // Retrieve the employee ident from the caller.
        Bundle extras = getIntent().getExtras();
        // -1 when the caller passes no ident. That, like an explicit -1, leads to the create path
        // below.
        int employee_ident = extras.getInt("employee_ident", -1);

        // Fetch the employee from the server if we were given an ident.
        if(employee_ident > -1) {
            // Let's read the employee data from the server, in the background.
            String fullPath = ((SafetyMeeting) this.getApplication()).generateURL("read.php", "employee", "&ident=" + employee_ident);
            // parseEmployee runs when the read completes and fills the form then. Until that
            // happens the form shows the layout defaults.
            NetworkReadTask nrt = new NetworkReadTask(ActivityAdminEmployee.this,
                    parseEmployee,
                    "Retrieving employee...",
                    fullPath);
            nrt.execute();
        }
        else {
            // Show the fresh empty employee object.
            updateDisplay();
        }

        // Determine the proper action.
        updateActionBar();
    } // end onCreate()

    /**
     * Starts the analytics session for this screen; onStop() ends it.
     */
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

    /**
     * Runs once from onCreate(), before any fetched employee has set m_canEdit.
     */
    private void updateActionBar() {
        if(m_canEdit) {
            getSupportActionBar().setTitle("Save");
        }
        else
        { // Let the user back out.
            getSupportActionBar().setTitle("Back");
        }
    } // end updateActionBar()

    /**
     * The save closes the screen itself, except when its missing-name dialog keeps the form.
     */
    @Override
    public void onBackPressed() {
        // Save the data.
        saveEmployeeAndFinish();
    } // end onBackPressed()

    // Handle a click on the upper left icon.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home are reported as unhandled.
        boolean handled = false;
        switch (item.getItemId()) {

            //  User hit back on the action bar.
            case android.R.id.home:
                handled = true;
                // Save the data.
                saveEmployeeAndFinish();
                break;
        }

        return handled;
    } // end onOptionsItemSelected()

    /**
     * Collect the values from the form and send the employee to the server, updating an existing
     * one or creating a new one, then call finish().
     */
    private void saveEmployeeAndFinish() {
        // Get the UI elements, and their values.
        EditText employeeFirstName = findViewById(R.id.employeeFirstName);
        // Every field is copied back into m_employee, whether or not updateDisplay() disabled it.
        String employeeFirstNameString = employeeFirstName.getText().toString();
        m_employee.setNameFirst(employeeFirstNameString);

        EditText employeeLastName = findViewById(R.id.employeeLastName);
        String employeeLastNameString = employeeLastName.getText().toString();
        m_employee.setNameLast(employeeLastNameString);

        EditText jobTitleEditText = findViewById(R.id.employeeJobTitle);
        String jobTitleEditTextString = jobTitleEditText.getText().toString();
        m_employee.setJobTitle(jobTitleEditTextString);

        EditText companyNameEditText = findViewById(R.id.employeeCompany);
        String companyNameEditTextString = companyNameEditText.getText().toString();
        m_employee.setCompanyName(companyNameEditTextString);

        CheckBox activeCheckBox = findViewById(R.id.employeeActive);
        m_employee.setActive(activeCheckBox.isChecked());

        CheckBox favoriteCheckBox = findViewById(R.id.employeeFavorite);
        m_employee.setFavorite(favoriteCheckBox.isChecked());

        EditText employeeNotes = findViewById(R.id.employeeNotes);
        String employeeNotesString = employeeNotes.getText().toString();
        m_employee.setNotes(employeeNotesString);

        // getSelectedItemPosition() returns -1 when nothing is selected, so this falls back to the
        // first option, status 0.
        int employmentStatus = m_employmentStatusSpinner.getSelectedItemPosition() < 0 ? 0 : m_employmentStatusSpinner.getSelectedItemPosition();
        m_employee.setEmploymentStatus(employmentStatus);

        // If the employee is already in the system, do an update.
        if(m_employee.getIdent() != -1) {
            // Call NetworkUpdateTask to update the employee, sending content and using given URL.
            String fullPath = ((SafetyMeeting) this.getApplication()).generateURL("update.php", "employee", "&ident=" + m_employee.getIdent());
            // An ident other than -1 means the employee came from the server, so the serialized
            // object goes to update.php for that ident.
            String content = m_employee.toString();
            // No callback and no progress text. finish() below runs right after execute() without
            // waiting for the reply.
            NetworkUpdateTask nut = new NetworkUpdateTask(ActivityAdminEmployee.this,
                    null,
                    null,
                    fullPath,
                    content);
            android.util.Log.i("ActivityAdminEmployee", "Updating employee with content:  " + content);
            nut.execute();

            // Regardless of what happened or whether it reached the server, finish up here.
            finish();
        }
        // Else the employee is new to the system, call create.
        else
        {
            // Verify that the user contributed at least a first name and last name.
            // If we don't pass those, show an alert to let the user add that information.
            if(!TextUtils.isEmpty(m_employee.getNameFirst()) && !TextUtils.isEmpty(m_employee.getNameLast())) {
                // Call NetworkCreateTask and send the new employee to the server.
                CallbackFunction callback = new CallbackFunction() {
                    // Runs when the create request returns. The status is not checked, so the
                    // screen closes on any outcome.
                    @Override
                    public void fn(int status, String data) {
                        // Now that the employee is created, finish this activity.
                        finish();
                    }
                };
                // No ident parameter, because a new employee has none yet.
                String fullPath = ((SafetyMeeting) this.getApplication()).generateURL("create.php", "employee", "");
                CharSequence content = m_employee.toString();
                NetworkCreateTask nct = new NetworkCreateTask(ActivityAdminEmployee.this,
                        callback,
                        "Creating employee...",
                        fullPath,
                        (String) content);
                android.util.Log.i("ActivityAdminEmployee", "Creating employee with content:  " + content);
                nct.execute();
            }
            else
            { // We will display an alert. If the user clicks "Try again", just close the dialog.
                // If the user chooses to discard information, simply finish()
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user must pick a button. "Cancel" discards the input and
                // closes the screen. "Try again" only closes the dialog and leaves the form as
                // typed.
                builder.setMessage("First and last name are required.")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Leaves the activity and its fields untouched so the names can be
                                // added.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    } // end saveEmployeeAndFinish()


    // The callback function to parse the employee we fetched from the server, then update the display.
    private CallbackFunction parseEmployee = new CallbackFunction() {
        // Starts from a fresh Employee, so a null or empty reply shows an empty form. The status
        // is ignored.
        @Override
        public void fn(int status, String data) {

            // Initialize.
            m_employee = new Employee();

            // If the data is non-null and non-empty, parse it into the employee.
            if ((null != data) && (!TextUtils.isEmpty(data))) {
                m_employee.fromXML(data);
            }

            // Also sets m_canEdit from the parsed employee and locks the fields if needed.
            updateDisplay();

        } // end fn()
    }; // end parseEmployee{}


    /** updateDisplay()
     * m_employee should be up to date - could be empty or filled.
     * Populate the display elements and disable them if the employee can't be edited.
     */
    private void updateDisplay() {

        // Fill in TextFields.
        EditText et = findViewById(R.id.employeeFirstName);
        et.setText(m_employee.getNameFirst());
        et = findViewById(R.id.employeeLastName);
        et.setText(m_employee.getNameLast());
        et = findViewById(R.id.employeeJobTitle);
        et.setText(m_employee.getJobTitle());
        et = findViewById(R.id.employeeCompany);
        et.setText(m_employee.getCompanyName());

        CheckBox cb = findViewById(R.id.employeeActive);
        cb.setChecked(m_employee.getActive());

        cb = findViewById(R.id.employeeFavorite);
        cb.setChecked(m_employee.getFavorite());

        et = findViewById(R.id.employeeNotes);
        et.setText(m_employee.getNotes());

        // A negative stored status is shown as the first option, so setSelection() never gets a
        // negative index.
        int employmentStatus = m_employee.getEmploymentStatus() < 0 ? 0 : m_employee.getEmploymentStatus();
        m_employmentStatusSpinner.setSelection(employmentStatus);

        // Remember whether this employee may be edited.
        m_canEdit = m_employee.getCanEdit();

        // Disable the text areas as appropriate.
        if(!m_canEdit) {
            // Disable all fields visible at the top.
            EditText employeeFirstName = findViewById(R.id.employeeFirstName);
            // The favorite checkbox is not in this list and stays enabled.
            employeeFirstName.setEnabled(false);
            EditText employeeLastName = findViewById(R.id.employeeLastName);
            employeeLastName.setEnabled(false);
            EditText jobTitleEditText = findViewById(R.id.employeeJobTitle);
            jobTitleEditText.setEnabled(false);
            EditText companyNameEditText = findViewById(R.id.employeeCompany);
            companyNameEditText.setEnabled(false);

            // And the bottom fields.
            CheckBox activeCheckBox = findViewById(R.id.employeeActive);
            activeCheckBox.setEnabled(false);
            EditText notes = findViewById(R.id.employeeNotes);
            notes.setEnabled(false);
            m_employmentStatusSpinner.setEnabled(false); }

    } // end updateDisplay()

} // end class ActivityAdminEmployee

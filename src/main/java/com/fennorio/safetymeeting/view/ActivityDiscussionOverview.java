/*
 * Shows and edits one incident discussion held in m_discussion. onCreate reads the
 * "discussion_ident" and "canEdit" extras: an ident above -1 starts a read whose response
 * parseDiscussion parses with DiscussionParser, and any other ident shows a new Discussion. Every
 * touch on a form field first copies the typed text into m_discussion through
 * persistDiscussionDetails, then opens a date or time dialog or a detail screen, whose result
 * comes back through onActivityResult and is shown again by updateDisplay. saveDiscussion sends
 * the record to a create or update URL. The flags m_shareWasClicked and m_photoWasClicked carry a
 * share or photo action across that asynchronous save, and the save callbacks resume it once the
 * discussion has a server ident.
 */
package com.fennorio.safetymeeting.view;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Discussion;
import com.fennorio.safetymeeting.model.Photo;
import com.fennorio.safetymeeting.network.NetworkCreateTask;
import com.fennorio.safetymeeting.network.NetworkReadPDFTask;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.network.NetworkUpdateTask;
import com.fennorio.safetymeeting.util.CallbackFunction;
import com.fennorio.safetymeeting.util.CallbackPDFFunction;
import com.fennorio.safetymeeting.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ActivityDiscussionOverview extends AppCompatActivity{

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 901;

    /**
     * Dialog ids for showDialog and onCreateDialog. They are a separate number space from the
     * request codes below, so the values 0 and 1 appearing in both do not clash.
     */
    private final int DISCUSSION_DATE_DIALOG_ID = 0;
    private final int DISCUSSION_TIME_DIALOG_ID = 1;
    /**
     * Request codes for startActivityForResult, each matched by one branch of onActivityResult.
     */
    private final int DISCUSSION_NOTES_REQUEST = 0;
    private final int DISCUSSION_SIGNATURE_REQUEST = 1;
    private final int DISCUSSION_EMPLOYEE_REQUEST = 2;
    private final int DISCUSSION_PHOTO_REQUEST = 3;
    private final int DISCUSSION_REPORTER_REQUEST = 4;
    private final int DISCUSSION_TYPE_REQUEST = 5;

    /**
     * Read through the field on every use, because parseDiscussion replaces the whole object once
     * a read finishes.
     */
    private Discussion m_discussion = null;
    /**
     * Taken from the "canEdit" extra in onCreate. When false, updateDisplay disables the inputs,
     * and saveDiscussion sends nothing.
     */
    private boolean m_canEdit = true;
    /**
     * Decides whether a main save (back or home) uploads anything. onCreate sets it for an
     * existing record, and capitalizeDetails sets it whenever the details text is non-empty, so a
     * main save uploads in those cases even if nothing changed.
     */
    private boolean m_hasEdited = false;
    /**
     * Pending share or photo action that needs a server ident. It is cleared only by
     * shareDiscussionPDF or startPhotoActivity.
     */
    private boolean m_shareWasClicked = false;
    private boolean m_photoWasClicked = false;

    /**
     * Set by shareDiscussionPDF before the report read starts, and read by readDiscussionPDF when
     * the bytes arrive, so the file name matches the requested ident.
     */
    private String m_discussionPDFFileName;

    /**
     * The Date from getDateTime is changed and then set back; its time of day is kept. Date counts
     * years from 1900, so a picked year Y is stored as Y - 1900. DatePicker months are zero-based,
     * like Date's, so monthOfYear passes straight through.
     */
    private DatePickerDialog.OnDateSetListener m_dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
        Date date = m_discussion.getDateTime();
        date.setYear(year - 1900);
        date.setMonth(monthOfYear);
        date.setDate(dayOfMonth);
        m_discussion.setDateTime(date);

        m_hasEdited = true;
        updateDisplay();

    };

    /**
     * hourOfDay is 0 to 23, as Date.setHours expects. The calendar date is kept.
     */
    private TimePickerDialog.OnTimeSetListener m_timeSetListener = (view, hourOfDay, minute) -> {
        Date date = m_discussion.getDateTime();
        date.setHours(hourOfDay);
        date.setMinutes(minute);
        m_discussion.setDateTime(date);

        m_hasEdited = true;
        updateDisplay();
    };

    // When the activity is first called
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.discussion_overview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Incident");

        // Touch listeners fire for down, move and up events alike, so the form is persisted on
        // each one. Only ACTION_UP opens the dialog. Persisting first matters because the dialog's
        // listener calls updateDisplay, which rewrites every field from m_discussion and would
        // drop unsaved typing.
        EditText edGoDate = (EditText)findViewById(R.id.discussion_overview_date);
        edGoDate.setOnTouchListener((view, motionEvent) -> {
            persistDiscussionDetails();

            if(motionEvent.getAction() == MotionEvent.ACTION_UP){

                // A managed dialog is created by onCreateDialog on its first showDialog for this
                // id, then reused by later calls.
                showDialog(DISCUSSION_DATE_DIALOG_ID);
            }

            // Returning false leaves the event to the view's own handling.
            return false;
        });

        EditText edGoTime = (EditText)findViewById(R.id.discussion_overview_time);
        edGoTime.setOnTouchListener((view, motionEvent) -> {
            persistDiscussionDetails();

            if(motionEvent.getAction() == MotionEvent.ACTION_UP){

                showDialog(DISCUSSION_TIME_DIALOG_ID);
            }

            return false;

        });

        EditText edEmployeeName = (EditText)findViewById(R.id.discussion_overview_employee);
        edEmployeeName.setOnTouchListener((view, event) -> {

            persistDiscussionDetails();

            if(event.getAction() == MotionEvent.ACTION_UP){

                // The current ident goes with the intent; the picked ident and name come back
                // under DISCUSSION_EMPLOYEE_REQUEST.
                Intent intent = new Intent(ActivityDiscussionOverview.this, ActivityDiscussionEmployee.class);
                intent.putExtra("employee_ident", m_discussion.getEmployeeIdent());
                startActivityForResult(intent, DISCUSSION_EMPLOYEE_REQUEST);

            }

            return false;
        });

        EditText edReporterName = (EditText)findViewById(R.id.discussion_overview_reporter);
        edReporterName.setOnTouchListener((view, event) -> {

            persistDiscussionDetails();

            if(event.getAction() == MotionEvent.ACTION_UP){

                Intent intent = new Intent(ActivityDiscussionOverview.this, ActivityDiscussionReporter.class);
                intent.putExtra("reporter_ident", m_discussion.getReporterIdent());
                startActivityForResult(intent, DISCUSSION_REPORTER_REQUEST);

            }

            return false;
        });

        EditText edType = (EditText)findViewById(R.id.discussion_overview_type);
        edType.setOnTouchListener((view, event) -> {

            persistDiscussionDetails();

            if(event.getAction() == MotionEvent.ACTION_UP){

                // The type screen receives canEdit, since updateDisplay does not disable this
                // field.
                Intent intent = new Intent(ActivityDiscussionOverview.this, ActivityDiscussionType.class);
                intent.putExtra("discussionType_ident", m_discussion.getDiscussionTypeIdent());
                intent.putExtra("canEdit", m_canEdit);
                startActivityForResult(intent, DISCUSSION_TYPE_REQUEST);

            }
            return false;

        });


        TextView tvSignature = (TextView)findViewById(R.id.discussion_overview_signature);
        tvSignature.setOnTouchListener((view, event) -> {

            persistDiscussionDetails();

            if(event.getAction() == MotionEvent.ACTION_UP){

                // The signature screen gets both the signature ident and this discussion's ident,
                // plus canEdit.
                Intent intent = new Intent(ActivityDiscussionOverview.this, ActivityDiscussionSignature.class);
                intent.putExtra("discussionSig_ident", m_discussion.getDiscussionSigIdent());
                intent.putExtra("discussion_ident", m_discussion.getIdent());
                intent.putExtra("canEdit", m_canEdit);
                startActivityForResult(intent, DISCUSSION_SIGNATURE_REQUEST);

            }
            return false;
        });


        // Photos are not opened directly. The flag is set and a non-main save runs, so the photo
        // screen always gets a stored parent ident. It opens from a save callback, or at once
        // inside saveDiscussion when nothing can be sent and an ident already exists.
        TextView tvPhoto = (TextView)findViewById(R.id.discussion_overview_photo);
        tvPhoto.setOnTouchListener((view, event) -> {

            persistDiscussionDetails();

            if(event.getAction() == MotionEvent.ACTION_UP) {


                if(event.getAction() == MotionEvent.ACTION_UP){

                    m_photoWasClicked = true;
                    saveDiscussion(false);

                }
            }

            return false;
        });

        TextView tvNotes = (TextView)findViewById(R.id.discussion_overview_notes);
        tvNotes.setOnTouchListener((view, event) -> {

            persistDiscussionDetails();

            if(event.getAction() == MotionEvent.ACTION_UP){

                // The notes screen gets a label string and canEdit; edited text returns under
                // DISCUSSION_NOTES_REQUEST.
                Intent intent = new Intent(ActivityDiscussionOverview.this, ActivityNotes.class);
                intent.putExtra("notes", m_discussion.getNotes());
                intent.putExtra("label", getString(R.string.discussion_notes_label));
                intent.putExtra("canEdit", m_canEdit);
                startActivityForResult(intent, DISCUSSION_NOTES_REQUEST);
            }

            return false;
        });

        Bundle extras = getIntent().getExtras();
        // -1 marks a new, unsaved discussion; canEdit defaults to false when the extra is absent.
        int ident = extras.getInt("discussion_ident", -1);
        m_canEdit = extras.getBoolean("canEdit", false);

        m_discussion = new Discussion();

        if(ident > -1){

            // For an existing record this forces the next main save to send an update, whatever
            // the user changes.
            m_hasEdited = true;
            // For ident 7 the extra query text is "&ident=7".
            String url = ((SafetyMeeting) getApplication()).generateURL("read.php", "discussion", "&ident="+ident);

            // The read runs asynchronously. Until parseDiscussion calls updateDisplay, the form is
            // not filled from m_discussion.
            new NetworkReadTask(this, parseDiscussion, "Retrieving discussion...", url).execute();
        }
        else{
            // A new record shows the defaults of a fresh Discussion right away.
            updateDisplay();
        }

        updateActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry sessions are paired: started in onStart, ended in onStop.
        FlurryAgent.onStartSession(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Changes only the action bar title. For an editable record it becomes "Save"; otherwise the
     * "Incident" title set in onCreate stays. Runs at the end of onCreate and of every
     * updateDisplay.
     */
    private void updateActionBar(){

        if (m_discussion != null) {
            if(m_canEdit){
                getSupportActionBar().setTitle("Save");
            }

        }
        else{
            getSupportActionBar().setTitle("Back");
        }
    }

    // Takes over the values returned by the detail screens.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Each branch copies one screen's result into m_discussion and marks an edit only when a
        // real value came back.
        if(requestCode == DISCUSSION_NOTES_REQUEST){
            String notes = data.getStringExtra("notes");
            // TextUtils.equals treats two nulls as equal, so notes returned unchanged do not count
            // as an edit.
            if(!TextUtils.equals(notes, m_discussion.getNotes())){
                m_hasEdited = true;
                m_discussion.setNotes(notes);
            }

        }

        else if(requestCode == DISCUSSION_SIGNATURE_REQUEST) {
            // The ident is stored even when it is -1, which clears an earlier signature. Only a
            // real ident marks the record edited.
            Integer discussionSigIdent = data.getIntExtra("discussionSig_ident", -1);
            m_discussion.setDiscussionSigIdent(discussionSigIdent);
            if(m_discussion.getDiscussionSigIdent() > -1)
                m_hasEdited = true;

        }
        else if(requestCode == DISCUSSION_EMPLOYEE_REQUEST){

            // -1 means no employee was chosen; the name is then reset to "" so the field shows
            // empty.
            int ident = data.getIntExtra("employee_ident", -1);
            String tempName = "";

            if(ident != -1){
                m_hasEdited = true;
                tempName = data.getStringExtra("employeeName");
            }

            m_discussion.setEmployeeIdent(ident);
            m_discussion.setEmployeeName(tempName);

        }
        else if(requestCode == DISCUSSION_REPORTER_REQUEST){

            // Same rule as the employee branch: -1 clears the reporter and its name.
            int ident = data.getIntExtra("reporter_ident", -1);
            String tempName = "";

            if(ident != -1){
                m_hasEdited = true;
                tempName = data.getStringExtra("reporterName");
            }

            m_discussion.setReporterIdent(ident);
            m_discussion.setReporterName(tempName);

        }
        else if(requestCode == DISCUSSION_TYPE_REQUEST){

            // Same rule for the type: -1 clears both ident and title.
            int ident = data.getIntExtra("discussionType_ident", -1);
            String tempName = "";

            if(ident != -1){
                m_hasEdited = true;
                tempName = data.getStringExtra("discussionTypeTitle");
            }

            m_discussion.setDiscussionTypeIdent(ident);
            m_discussion.setDiscussionTypeTitle(tempName);

        }
        else if(requestCode == DISCUSSION_PHOTO_REQUEST){
            // The returned list replaces the whole photo list. A missing extra gives null and
            // leaves the photos unchanged.
            ArrayList<Photo> photoList = (ArrayList<Photo>) data.getSerializableExtra("photos");
            if(photoList != null){
                m_hasEdited = true;
                m_discussion.setDiscussionPhotos(photoList);
            }

        }

        // Runs for every request code, so the form always reflects m_discussion after any screen
        // returns.
        updateDisplay();
    }

    //Uploads the discussion if it was edited, or for photos or share (mainSave false), which need its ident.
    //An existing discussion is updated, otherwise a new entry is created.
    private void saveDiscussion(boolean mainSave){

        String discussionUrl;
        String mainSaveParam;

        // Copies the form first, so m_discussion.toString() serializes what is on screen.
        persistDiscussionDetails();

        // With mainSave false the upload happens even with no edits, which gives a new record its
        // ident before a share or photo. Example: canEdit true, m_hasEdited false, mainSave true
        // sends nothing.
        if(m_canEdit && (m_hasEdited || !mainSave)) {

            // For an update of ident 12 from the photo field, the query text becomes
            // "&ident=12&mainSave=0".
            if(mainSave)
                mainSaveParam = "&mainSave=1";
            else
                mainSaveParam = "&mainSave=0";

            // -1 means the record is not yet stored. receiveCreateCallback stores the returned
            // ident, so later saves go to update.php.
            if (m_discussion.getIdent() == -1) {
                discussionUrl = ((SafetyMeeting) getApplication()).generateURL("create.php", "discussion", mainSaveParam);
                String content = this.m_discussion.toString();

                NetworkCreateTask createTask = new NetworkCreateTask(ActivityDiscussionOverview.this, receiveCreateCallback, null, discussionUrl, content);
                Log.d("discussionUrl", discussionUrl);
                createTask.execute();
            } else {
                discussionUrl = ((SafetyMeeting) getApplication()).generateURL("update.php", "discussion", "&ident="+m_discussion.getIdent()+mainSaveParam );
                String content = this.m_discussion.toString();

                NetworkUpdateTask updateTask = new NetworkUpdateTask(ActivityDiscussionOverview.this, receiveUpdateCallback, null, discussionUrl, content);
                Log.i("Discussion", "Updating discussion with content:  " + content);
                Log.d("discussionUrl", discussionUrl);
                updateTask.execute();
            }
        } else if(m_discussion.getIdent() != -1) {
            // nothing to send: a waiting share or photo goes on at once
            if(m_shareWasClicked)
                shareDiscussionPDF();
            else if(m_photoWasClicked)
                startPhotoActivity();
        }
    }

    private void startPhotoActivity(){

        // Cleared first so a later successful save does not reopen the photo screen.
        m_photoWasClicked = false;

        Intent intent = new Intent(ActivityDiscussionOverview.this, ActivityPhoto.class);
        intent.putExtra("type", Photo.PHOTO_TYPE_DISCUSSION);
        intent.putExtra("parentIdent", m_discussion.getIdent());
        // The current photo list goes with the intent; the edited list returns under
        // DISCUSSION_PHOTO_REQUEST and replaces it.
        intent.putExtra("photos", m_discussion.getDiscussionPhotos());
        intent.putExtra("canEdit", m_canEdit);
        startActivityForResult(intent, DISCUSSION_PHOTO_REQUEST);
    }

    /**
     * Reads the details field, upper-cases only its first character, and always stores the result
     * as the purpose, so "slip on stairs" becomes "Slip on stairs". Empty text is stored as empty
     * and does not set m_hasEdited. Any non-empty text sets it, even when unchanged.
     */
    private void capitalizeDetails() {
        EditText details = (EditText)findViewById(R.id.discussion_overview_details);
        String discussionDetailsText = details.getText().toString();

        if(discussionDetailsText.length() > 0) {
            m_hasEdited = true;
            discussionDetailsText = Character.toUpperCase(discussionDetailsText.charAt(0)) + discussionDetailsText.substring(1);
        }

        m_discussion.setPurpose(discussionDetailsText);
    }

    /**
     * Copies the free-text fields and the medical box into m_discussion. Date, time, people, type,
     * signature, notes and photos are already held there by their own screens.
     */
    private void persistDiscussionDetails(){
        capitalizeDetails();

        EditText etProject = (EditText) findViewById(R.id.discussion_overview_project);
        EditText etLocation = (EditText) findViewById(R.id.discussion_overview_location);
        EditText etReporterPhone = (EditText) findViewById(R.id.discussion_overview_reporterPhone);

        String projectText = etProject.getText().toString();
        String locationText = etLocation.getText().toString();
        String reporterPhoneText = etReporterPhone.getText().toString();

        // Project, location and phone are copied only when at least one is non-empty. If all three
        // are empty, the values already in m_discussion stay.
        if(projectText.length() > 0 || locationText.length() > 0 || reporterPhoneText.length() > 0){
            m_hasEdited = true;
            m_discussion.setProject(projectText);
            m_discussion.setLocation(locationText);
            m_discussion.setReporterPhone(reporterPhoneText);
        }

        CheckBox medicalCheckbox = (CheckBox) findViewById(R.id.discussionMedical);
        // The medical box is copied on every call, checked or not.
        m_discussion.setMedical(medicalCheckbox.isChecked());

    }


    /**
     * Writes every part of m_discussion into the widgets. Formats use the default time zone and
     * locale, so a stored time shows as a local value such as "02:30 PM".
     */
    private void updateDisplay(){

        //Date
        Date discussionDateTime = m_discussion.getDateTime();

        SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd, yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        EditText dateselect = (EditText) findViewById(R.id.discussion_overview_date);
        dateselect.setText(sdf.format(discussionDateTime));

        SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
        stf.setTimeZone(TimeZone.getDefault());

        //Time
        EditText timeselect = (EditText) findViewById(R.id.discussion_overview_time);
        timeselect.setText(stf.format(discussionDateTime));

        EditText details = (EditText)findViewById(R.id.discussion_overview_details);
        details.setText(m_discussion.getPurpose());
        // capitalizeDetails reads the field back, so the first setText must come before it, and
        // the second shows the capitalized purpose. This also sets m_hasEdited whenever the loaded
        // purpose is non-empty.
        capitalizeDetails();
        details.setText(m_discussion.getPurpose());

        EditText project = (EditText)findViewById(R.id.discussion_overview_project);
        project.setText(m_discussion.getProject());

        EditText discussionType = (EditText)findViewById(R.id.discussion_overview_type);
        discussionType.setText(m_discussion.getDiscussionTypeTitle());

        EditText location = (EditText)findViewById(R.id.discussion_overview_location);
        location.setText(m_discussion.getLocation());

        CheckBox medicalCheckbox = (CheckBox)findViewById(R.id.discussionMedical);
        medicalCheckbox.setChecked(m_discussion.getMedical());

        EditText employee = (EditText)findViewById(R.id.discussion_overview_employee);
        employee.setText(m_discussion.getEmployeeName());

        EditText reporter = (EditText)findViewById(R.id.discussion_overview_reporter);
        reporter.setText(m_discussion.getReporterName());

        EditText reporterPhone = (EditText)findViewById(R.id.discussion_overview_reporterPhone);
        reporterPhone.setText(m_discussion.getReporterPhone());

        TextView signature = (TextView)findViewById(R.id.discussion_overview_signature);

        // -1 means no signature is stored.
        if(m_discussion.getDiscussionSigIdent() == -1)
            signature.setText("");
        else
            signature.setText("Signature Recorded");

        TextView notes = (TextView) findViewById(R.id.discussion_overview_notes);
        notes.setText(m_discussion.getNotes());

        TextView photos = (TextView) findViewById(R.id.discussion_overview_photo);
        if(!m_discussion.getDiscussionPhotos().isEmpty()){
            int photoCount = m_discussion.getDiscussionPhotos().size();

            // One photo reads "1 Photo Recorded"; three read "3 Photos Recorded".
            photos.setText(photoCount + " Photo" + (photoCount>1?"s":"") + " Recorded");
        }
        else{
            photos.setText("Tap to Add Photos");
        }

        // Only these inputs are disabled. The type, signature, notes and photo screens get canEdit
        // passed to them instead.
        if(!m_canEdit){
            project.setEnabled(false);
            location.setEnabled(false);
            details.setEnabled(false);
            reporter.setEnabled(false);
            employee.setEnabled(false);
            dateselect.setEnabled(false);
            timeselect.setEnabled(false);
            reporterPhone.setEnabled(false);
            medicalCheckbox.setEnabled(false);
        }

        updateActionBar();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Date.getYear counts from 1900, so 1900 is added back for the picker; months are
        // zero-based in both.
        switch (id) {
            case DISCUSSION_DATE_DIALOG_ID:
                Date date = m_discussion.getDateTime();
                Dialog dpd = new DatePickerDialog(this, m_dateSetListener,
                        date.getYear()+1900, date.getMonth(), date.getDate());
                dpd.setTitle("Incident Discussion Date");
                return dpd;
            case DISCUSSION_TIME_DIALOG_ID:
                Date datetime = m_discussion.getDateTime();
                // false selects a 12-hour picker, matching the "hh:mm a" display format.
                Dialog tpd = new TimePickerDialog(this, m_timeSetListener,
                        datetime.getHours(), datetime.getMinutes(), false);

                tpd.setTitle("Incident Discussion Time");
                return tpd;
            default:
                // Any other id yields no dialog.
                return null;
        }
    }

    @Override
    public void onBackPressed(){
        // The main save starts before the default back handling finishes the activity.
        saveDiscussion(true);

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.discussion_overview_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.discussion_menu_item_share);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The up button saves like back, then finishes.
        if(itemId == android.R.id.home)
        {
            saveDiscussion(true);
            finish();
            return true;
        }

        else if(itemId == R.id.discussion_menu_item_share){
            // Below API 33 the storage write permission is checked first. When it is missing, the
            // share waits for onRequestPermissionsResult, which calls shareDiscussionPDF directly
            // without a save or the flag.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
                {

                    ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE );
                }
                else{
                    m_shareWasClicked = true;
                    saveDiscussion(false);
                }
            }
            else{
                // From API 33 no permission is requested; the share goes through a non-main save
                // so the ident exists first.
                m_shareWasClicked = true;
                saveDiscussion(false);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        if( requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE )
        {
            // permissions and grantResults are parallel arrays. A cancelled request gives empty
            // arrays, so nothing runs.
            for( int i = 0; i < permissions.length; i++ )
            {
                String permission = permissions[ i ];
                int grantResult = grantResults[ i ];
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    if( permission.equals( Manifest.permission.WRITE_EXTERNAL_STORAGE ) && grantResult == PackageManager.PERMISSION_GRANTED )
                    {
                        try
                        {
                            shareDiscussionPDF();
                        }
                        catch( SecurityException exception)
                        {
                            // Nothing could be done
                        }
                    }
                }
                else{
                    if( permission.equals( Manifest.permission.READ_MEDIA_IMAGES) && grantResult == PackageManager.PERMISSION_GRANTED )
                    {
                        try
                        {
                            shareDiscussionPDF();
                        }
                        catch( SecurityException exception)
                        {
                            // Nothing could be done
                        }
                    }
                }

            }
        }
    }

    /**
     * Clears the pending flag, builds the cache file name, for example
     * "SafetyMeeting_Incident42.pdf" for ident 42, and requests the report; readDiscussionPDF
     * receives the bytes.
     */
    private void shareDiscussionPDF(){
        m_shareWasClicked = false;

        m_discussionPDFFileName = "SafetyMeeting_Incident" + m_discussion.getIdent() + ".pdf";

        TimeZone tz = TimeZone.getDefault();
        String urlEncodedStr = "";
        try{
            // The zone id is URL-encoded, so "America/New_York" is sent as "America%2FNew_York".
            // If encoding throws, tzname is sent empty.
            urlEncodedStr = URLEncoder.encode(tz.getID(), "utf-8");
        }
        catch (Exception e){

        }

        String reportsURL = ((SafetyMeeting) getApplication()).generateReportsURL("reportsIncidents.php", "discussion", "&ident=" + m_discussion.getIdent() + "&tzname=" + urlEncodedStr);
        new NetworkReadPDFTask(this, readDiscussionPDF, "Retrieving incident report...", reportsURL).execute();
    }

    /**
     * On a 200 response the XML body is parsed into a new Discussion. Any other code keeps the
     * current m_discussion and only redisplays it.
     */
    private CallbackFunction parseDiscussion = new CallbackFunction() {
        @Override
        public void fn(int statusCode, String responseString){

            if(statusCode == 200){

                // SAX reads from an InputSource, so the response string is wrapped in a reader.
                BufferedReader buff = new BufferedReader(new StringReader(responseString));
                InputSource is = new InputSource(buff);

                ActivityDiscussionOverview.DiscussionParser discussionXmlParser = new ActivityDiscussionOverview.DiscussionParser();

                SAXParserFactory fac = SAXParserFactory.newInstance();
                try {

                    SAXParser parser = fac.newSAXParser();
                    XMLReader xmlReader = parser.getXMLReader();
                    try {
                        // Do not resolve external entities in the response
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        // The parser does not support these features
                    }
                    xmlReader.setContentHandler(discussionXmlParser);
                    xmlReader.parse(is);

                } catch (ParserConfigurationException e) {

                    e.printStackTrace();

                } catch (SAXException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();

                }

                // Runs even after a caught parse exception, so the Discussion built up to the
                // failure point is used.
                m_discussion = discussionXmlParser.discussion;
            }

            updateDisplay();
        }
    };


    /**
     * Writes the report bytes into the app cache under m_discussionPDFFileName, then offers them
     * through a share chooser.
     */
    private CallbackPDFFunction readDiscussionPDF = new CallbackPDFFunction() {
        @Override
        public void fn(byte[] data){

            // null: the report could not be read, so there is nothing to share
            if(data == null)
                return;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/pdf");

            File cacheDirectory = getApplicationContext().getCacheDir();
            File file = new File(cacheDirectory, m_discussionPDFFileName);
            Uri uri = Uri.fromFile(file);
            FileUtils.saveDataToFile(data, uri);

            // Before API 24 a file Uri is shared directly. From API 24 the file is wrapped in a
            // FileProvider content Uri with the authority "<package>.provider", which must match a
            // provider declared with that authority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            else
            {
                File newFile = new File(uri.getPath());
                Uri contentUri = FileProvider.getUriForFile(ActivityDiscussionOverview.this.getApplicationContext(), ActivityDiscussionOverview.this.getApplicationContext().getPackageName() + ".provider", newFile);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.setDataAndType(contentUri, "application/pdf");
            }

            // Lets the chosen app read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "Share via"));
        }
    };

    /**
     * A successful create returns the new ident as the plain response body, such as "42".
     * Integer.valueOf throws NumberFormatException for any other text. After this, share takes
     * precedence over photo when both flags are set. As after an update, they go on only after a
     * 200; on any other code both flags stay set for the next successful save.
     */
    private CallbackFunction receiveCreateCallback = (code, responseString) -> {

        if(code == 200){
            Integer ident = Integer.valueOf(responseString);
            m_discussion.setIdent(ident);
        }

        // Runs for every code, so the form is refreshed even when the create failed.
        updateDisplay();

        if(code != 200)
            return;
        if(m_shareWasClicked)
            shareDiscussionPDF();
        else if(m_photoWasClicked)
            startPhotoActivity();
    };

    /**
     * Only a 200 refreshes the display or resumes a pending action; any other code does nothing
     * and leaves both flags set.
     */
    private CallbackFunction receiveUpdateCallback = (code, message) -> {

        if(code == 200){

            updateDisplay();

            if(m_shareWasClicked)
                shareDiscussionPDF();
            else if(m_photoWasClicked)
                startPhotoActivity();
        }
    };

    /**
     * SAX handler that builds one Discussion from the read response. Tag names are compared in
     * lower case, so their case does not matter. builder is reset at every start tag, so at an end
     * tag it holds the text read since the last start tag, which is the value of a leaf element.
     */
    private class DiscussionParser extends DefaultHandler {

        /**
         * Created in startDocument and taken by parseDiscussion after parse returns.
         */
        Discussion discussion = null;
        StringBuilder builder = null;

        /**
         * Name parts are held here until the discussion end tag joins them.
         */
        String tempEmployeeNameFirst = "";
        String tempEmployeeNameLast = "";

        String tempReporterNameFirst = "";
        String tempReporterNameLast = "";

        /**
         * While bInPhoto is true, the photo ident, parent ident and modification time go to
         * tempPhoto; outside a discussionPhoto element those tags are ignored.
         */
        Photo tempPhoto;

        /**
         * Attached to the discussion only at the discussionPhotos end tag. Without that tag, the
         * photos stay as the new Discussion sets them.
         */
        ArrayList<Photo> tempPhotoList;

        boolean bInPhoto = false;

        @Override
        public void startDocument() throws SAXException {
            discussion = new Discussion();
            tempPhotoList = new ArrayList<Photo>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Reset the text buffer
            builder = new StringBuilder();

            // Each discussionPhoto element starts a fresh Photo, which is added to the list at its
            // end tag.
            if(localName.equalsIgnoreCase("discussionPhoto")){
                bInPhoto = true;

                tempPhoto = new Photo(Photo.PHOTO_TYPE_DISCUSSION);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Save the character stream
            String data = new String(ch, start, length);
            builder.append(data);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            // Names are built at the end of the discussion element, once both parts have been
            // read. They are built only when both parts are non-empty. Both names are formatted
            // as "Last, First", as the pickers show them.
            if(localName.toLowerCase().equals("discussion")){
                if(!tempEmployeeNameFirst.isEmpty() && !tempEmployeeNameLast.isEmpty()){
                    discussion.setEmployeeName(tempEmployeeNameLast + ", " + tempEmployeeNameFirst);
                }
                if(!tempReporterNameFirst.isEmpty() && !tempReporterNameLast.isEmpty()){
                    discussion.setReporterName(tempReporterNameLast + ", " + tempReporterNameFirst);
                }
            }
            if(localName.toLowerCase().equals("ident")){
                // Empty text gives -1, so "<ident></ident>" yields -1 and "<ident>15</ident>"
                // yields 15.
                Integer ident = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                discussion.setIdent(ident);
            }

            else if(localName.toLowerCase().equals("datetime")){

                // Server times are read as UTC; updateDisplay then shows them in the device zone,
                // so "14:30:00" arrives as 14:30 UTC. If parsing fails, date stays null and is
                // stored as null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = null;
                try {
                    date = sdf.parse(builder.toString());
                } catch (ParseException e) {

                    e.printStackTrace();
                }
                discussion.setDateTime(date);

            }
            else if(localName.toLowerCase().equals("discussionsig_ident")){
                Integer discussionSigIdent = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                discussion.setDiscussionSigIdent(discussionSigIdent);

            }
            else if(localName.toLowerCase().equals("employee_ident")){
                Integer employeeIdent = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                discussion.setEmployeeIdent(employeeIdent);

            }
            else if(localName.toLowerCase().equals("employeenamefirst")){
                tempEmployeeNameFirst = builder.toString();

            }
            else if(localName.toLowerCase().equals("employeenamelast")){
                tempEmployeeNameLast = builder.toString();

            }
            else if(localName.toLowerCase().equals("reporter")){
                // The reporter's ident arrives in the "reporter" element.
                Integer reporterIdent = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                discussion.setReporterIdent(reporterIdent);

            }
            else if(localName.toLowerCase().equals("reporternamefirst")){
                tempReporterNameFirst = builder.toString();

            }
            else if(localName.toLowerCase().equals("reporternamelast")){
                tempReporterNameLast = builder.toString();

            }
            else if(localName.toLowerCase().equals("discussiontype_ident")){
                Integer discussionTypeIdent = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                discussion.setDiscussionTypeIdent(discussionTypeIdent);

            }
            else if(localName.toLowerCase().equals("discussiontypetitle")){
                discussion.setDiscussionTypeTitle(builder.toString());

            }
            else if(localName.toLowerCase().equals("notes")){
                discussion.setNotes(builder.toString());

            }
            else if(localName.toLowerCase().equals("purpose")){
                discussion.setPurpose(builder.toString());

            }
            else if(localName.toLowerCase().equals("project")){
                discussion.setProject(builder.toString());

            }
            else if(localName.toLowerCase().equals("location")){
                discussion.setLocation(builder.toString());

            }
            else if(localName.toLowerCase().equals("reporterphone")){
                discussion.setReporterPhone(builder.toString());

            }
            else if(localName.toLowerCase().equals("medical")){
                // Empty text or "0" gives false; any other text, such as "1", gives true.
                boolean medical = false;
                if(!TextUtils.isEmpty(builder.toString())){
                    if(!builder.toString().equals("0")){
                        medical = true;
                    }
                }
                discussion.setMedical(medical);

            }
            else if(localName.toLowerCase().equals("discussionphotos")){
                discussion.setDiscussionPhotos(tempPhotoList);
            }
            else if(localName.toLowerCase().equals("discussionphoto")){
                tempPhotoList.add(tempPhoto);
                bInPhoto = false;
            }
            else if(localName.toLowerCase().equals("discussionphoto_ident")){
                Integer discussionPhotoIdent = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                if(bInPhoto)
                    tempPhoto.setIdent(discussionPhotoIdent);

            }
            else if(localName.toLowerCase().equals("discussion_ident")){
                Integer discussionIdent = (TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString()));
                // Within a photo, discussion_ident is that photo's parent ident; outside a photo
                // it is ignored.
                if(bInPhoto)
                    tempPhoto.setParentIdent(discussionIdent);

            }
            else if(localName.toLowerCase().equals("discussionphoto_modificationtime")){

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date date = null;
                try {
                    date = sdf.parse(builder.toString());
                } catch (ParseException e) {

                    e.printStackTrace();
                }

                if(bInPhoto)
                    tempPhoto.setModificationTime(date);

            }
        }
    }
}

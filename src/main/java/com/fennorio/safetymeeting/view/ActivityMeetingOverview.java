/*
 * Shows one safety meeting in a form and keeps it in step with a server. On creation it either
 * reads an existing meeting by ident, turning the XML reply into a Meeting with a SAX handler, or
 * asks the server to create a new meeting and stores the ident it returns. Taps on fields open
 * child activities. Their results, handled in onActivityResult, change the shared m_meeting, send
 * it to the server through saveMeeting, and redraw the form through updateDisplay. The date and
 * time pickers edit the meeting's Date in place. A share menu item downloads a PDF report, writes
 * it to the cache and offers it through a send chooser, while m_canEdit decides whether anything
 * is saved.
 */
package com.fennorio.safetymeeting.view;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Attendee;
import com.fennorio.safetymeeting.model.Meeting;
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

/**
 * Callers start it with a meeting_ident extra (absent or -1 for a new meeting) and a canEdit flag,
 * and may add topic_ident with topic_name to preselect a topic.
 */
public class ActivityMeetingOverview extends AppCompatActivity implements View.OnClickListener {

    /**
     * Passed to requestPermissions when sharing needs storage access; onRequestPermissionsResult
     * matches this value to carry on with the share.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 901;

    /**
     * Managed dialog ids given to showDialog by the date and time fields and switched on in
     * onCreateDialog.
     */
    private final int MEETING_DATE_DIALOG_ID = 0;
    private final int MEETING_TIME_DIALOG_ID = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each child
     * screen needs its own value, separate from the dialog ids above.
     */
    private final int MEETING_NOTES_REQUEST = 0;
    private final int MEETING_LEADER_REQUEST = 1;
    private final int MEETING_ATTENDEES_REQUEST = 2;
    private final int MEETING_TOPIC_REQUEST = 3;
	private final int MEETING_PHOTO_REQUEST = 4;
	private final int MEETING_SIGNATURE_REQUEST = 5;

    /**
     * Ident from the launching intent, -1 for a new meeting. It is not changed after onCreate,
     * because receiveMeetingIdent writes the new ident only into m_meeting and the PDF name.
     */
    private int m_meetingIdent;
    /**
     * The record being edited. parseMeeting replaces it whole after a read, while pickers and
     * child results change it in place.
     */
    private Meeting m_meeting = null;
    private EditText m_photoEdit = null;
    private EditText m_signatureEdit = null;
    private EditText m_attendeesEdit = null;
    private EditText m_locationEdit = null;
    private EditText m_dateEdit = null;
    private EditText m_timeEdit = null;
    private EditText m_leaderEdit = null;
    private EditText m_projectEdit = null;
    private TextView m_notesEdit = null;
    private TextView m_topicTextView = null;
    /**
     * Read once from the intent. When false, saveMeeting sends nothing, updateDisplay disables the
     * directly edited fields, and child screens receive it so they can open read-only.
     */
    private boolean m_canEdit = false;
    /**
     * Cache file name for the shared report, built from the ident once that is known; for a new
     * meeting it stays null until receiveMeetingIdent runs.
     */
    private String m_meetingPDFFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_overview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        m_dateEdit = (EditText) findViewById(R.id.meeting_overview_date);
        // Acts on ACTION_UP only and returns false, so the EditText still gets the touch for its
        // own handling. showDialog builds the dialog through onCreateDialog the first time and
        // reuses it afterwards.
        m_dateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                	showDialog(MEETING_DATE_DIALOG_ID);
                }
                return false;
            }
        });
        m_timeEdit = (EditText) findViewById(R.id.meeting_overview_time);
        m_timeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                	showDialog(MEETING_TIME_DIALOG_ID);
                }
                return false;
            }
        });
        m_locationEdit = (EditText) findViewById(R.id.meeting_overview_location);
        // Sentence capitalization eases typing, while capitalizeLocation still forces the first
        // character to upper case before every save.
        m_locationEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
        m_attendeesEdit = (EditText) findViewById(R.id.meeting_overview_attendees);
        m_attendeesEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(ActivityMeetingOverview.this, ActivityAttendees.class);
                    // The intent carries the attendees as a plain int array of employee idents, so
                    // attendees with idents 7 and 12 become [7, 12].
                    int[] attendeeList = new int[m_meeting.getAttendeeList().size()];
                    for(int j=0; j<attendeeList.length; j++) {
                        attendeeList[j] = m_meeting.getAttendeeList().get(j).getEmployeeIdent();
                    }
                    i.putExtra("attendeeList", attendeeList);
					i.putExtra("meeting_ident", m_meeting.getIdent());
					// The photo list is sent here as well because onActivityResult takes the
					// attendee screen's returned photos as the meeting's new list.
					i.putExtra("photos", m_meeting.getMeetingPhotos());
					i.putExtra("canEdit", m_canEdit);
                    startActivityForResult(i, MEETING_ATTENDEES_REQUEST);
                }
                return false;
            }
        });

		m_signatureEdit = (EditText) findViewById(R.id.meeting_overview_signature);
		m_signatureEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent i = new Intent(ActivityMeetingOverview.this, ActivityMeetingSignature.class);
					// The signature ident is -1 when no signature has been recorded, which
					// updateDisplay also uses to choose the label.
					i.putExtra("meetingSig_ident", m_meeting.getMeetingSigIdent());
					i.putExtra("meeting_ident", m_meeting.getIdent());
					i.putExtra("canEdit", m_canEdit);
					startActivityForResult(i, MEETING_SIGNATURE_REQUEST);
				}
				return false;
			}
		});

		m_photoEdit = (EditText) findViewById(R.id.meeting_overview_photo);
		m_photoEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent i = new Intent(ActivityMeetingOverview.this, ActivityPhoto.class);
					// The type and parentIdent tell the photo screen these photos belong to this
					// meeting; the current list is passed so it starts from what is already
					// stored.
					i.putExtra("type", Photo.PHOTO_TYPE_MEETING);
					i.putExtra("parentIdent", m_meeting.getIdent());
					i.putExtra("photos", m_meeting.getMeetingPhotos());
					i.putExtra("canEdit", m_canEdit);
					startActivityForResult(i, MEETING_PHOTO_REQUEST);
				}
				return false;
			}
		});

        m_leaderEdit = (EditText) findViewById(R.id.meeting_overview_leader);
        m_leaderEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(ActivityMeetingOverview.this, ActivityMeetingLeader.class);
                    // Only the current leader ident is passed; the screen returns the leader ident
                    // and, for a real choice, the name.
                    i.putExtra("leader", m_meeting.getLeader());
                    startActivityForResult(i, MEETING_LEADER_REQUEST);
                }
                return false;
            }
        });
        m_topicTextView = (TextView) findViewById(R.id.meeting_overview_topic);
        m_topicTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(ActivityMeetingOverview.this, ActivityMeetingTopicSelection.class);
                    // Marks that topic selection was opened from a meeting, with the current topic
                    // passed for preselection.
                    i.putExtra("did_comeFromMeeting", true);
                    i.putExtra("topic_ident", m_meeting.getTopicIdent());
                    startActivityForResult(i, MEETING_TOPIC_REQUEST);
                }
                return false;
            }
        });
        
        m_projectEdit = (EditText) findViewById(R.id.meeting_overview_project);
        
        m_notesEdit = (TextView) findViewById(R.id.meeting_overview_notes);
        // Long notes are cut with an ellipsis here; the full text is seen and edited in
        // ActivityNotes.
        m_notesEdit.setEllipsize(TextUtils.TruncateAt.END);
        m_notesEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(ActivityMeetingOverview.this, ActivityNotes.class);
                    i.putExtra("label", getResources().getString(R.string.meeting_notes_label));
                    i.putExtra("notes", m_meeting.getNotes());
					i.putExtra("canEdit", m_canEdit);
                    startActivityForResult(i, MEETING_NOTES_REQUEST);
                }
                return false;
            }
        });

        Bundle b = getIntent().getExtras();
        // A missing extra gives -1, which takes the create branch below.
        m_meetingIdent = b.getInt("meeting_ident", -1);
		m_canEdit = b.getBoolean("canEdit", false);

        m_meeting = new Meeting();
        if(m_meetingIdent > -1) {
            // For ident 42 the cached report is named SafetyMeeting42.pdf.
            m_meetingPDFFileName = "SafetyMeeting" + m_meetingIdent + ".pdf";
            // Asks read.php for this meeting's record; parseMeeting gets the HTTP status and body
            // when the task completes.
            String url = ((SafetyMeeting)getApplication()).generateURL("read.php", "meeting", "&ident=" + m_meetingIdent);
            NetworkReadTask task = new NetworkReadTask(this,
                    parseMeeting, "Retrieving meeting...", url);
            task.execute();
        } else {
            String url = ((SafetyMeeting)getApplication()).generateURL("create.php", "meeting", "");
			// A blank Meeting's text form is sent as the create body, and receiveMeetingIdent
			// reads the ident from the reply.
			String sequence = m_meeting.toString();
			NetworkCreateTask task = new NetworkCreateTask(this,
                    receiveMeetingIdent, null, url, sequence);
            task.execute();
        }
        // A topic passed in by the caller is applied at once, and saved by receiveMeetingIdent once
        // the new meeting has its ident.
        int topic_ident = b.getInt("topic_ident", -1);
        if(topic_ident > -1) {
            m_meeting.setTopicIdent(topic_ident);
            m_meeting.setSubject(b.getString("topic_name"));
            updateDisplay();
        }
        // Runs even before any reply arrives, so the title is set from the blank meeting and
        // m_canEdit.
        updateActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Opens the analytics session that onStop closes, so each visible period is one session.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        }
    }

    /**
     * Sets the title to "Save" only for an editable meeting; a read-only meeting keeps whatever
     * title the bar already has.
     */
    private void updateActionBar() {
        // Update the action bar title
        if (m_meeting != null) {
			if(m_canEdit)
            	getSupportActionBar().setTitle("Save");
		} else {
            getSupportActionBar().setTitle("Back");
        }
    }

    /**
     * Runs when the read task finishes. A non-200 status leaves the blank Meeting from onCreate in
     * place but still redraws. On 200 the body is parsed, and whatever meeting the handler has
     * built replaces m_meeting even if the parse stopped with an error.
     */
    private CallbackFunction parseMeeting = new CallbackFunction() {
      public void fn(int statusCode, String body) {
          if(statusCode == 200) {
            BufferedReader br_response = new BufferedReader(new StringReader(body));
            InputSource is_response = new InputSource(br_response);
            MeetingParser rh;
            rh = new MeetingParser();

            // A fresh SAX parser is made for each response, and the handler keeps all parsing
            // state in its own fields.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // refuse external entities in the server response
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // parser does not support these features
                }
                xr.setContentHandler(rh);
                xr.parse(is_response);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If parsing failed before startDocument, rh.meeting is null, so updateDisplay and
            // saveMeeting skip their work.
            m_meeting = rh.meeting;
          }
          updateDisplay();
      }
    };

    /**
     * SAX handler that builds a Meeting from the server's XML. Text for each element gathers in
     * builder and is stored when the element closes, matched by lower-cased local name. Attendee
     * and meetingPhoto elements are first collected into temporary lists, which are attached to
     * the meeting only when attendeeList or meetingPhotos closes.
     */
    private class MeetingParser extends DefaultHandler {

        // ===========================================================
        // Fields
        // ===========================================================

        Meeting meeting = null;                                             // The object to be returned
        StringBuilder builder = null;                                       // Accumulates the contents of the current node
        /**
         * The bInAttendee and bInPhoto flags route element names that can occur in more than one
         * place: modificationtime goes to the attendee or to the meeting, and the photo fields
         * apply only inside a photo.
         */
        boolean bInAttendee = false;
        boolean bInPhoto = false;
        Attendee tempAttendee;
        Photo tempPhoto;
        ArrayList<Attendee> tempAttendeeList;
        ArrayList<Photo> tempPhotoList;
        // ===========================================================
        // Methods
        // ===========================================================

        @Override
        public void startDocument() throws SAXException {
            // New meeting and lists for each parse, so an instance that is reused does not keep
            // older records.
            meeting = new Meeting();
            tempAttendeeList = new ArrayList<Attendee>();
            tempPhotoList = new ArrayList<Photo>();
        }

        /** Gets called on opening tags like:
         * <tag>
         * Can provide attribute(s), when xml was like:
         * <tag attribute="attributeValue">*/
        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                                 Attributes atts) throws SAXException {
            // The builder is reset at every start tag, so a parent element's builder holds only
            // text after its last child; only leaf elements' text is used.
            builder = new StringBuilder();
            if (localName.equalsIgnoreCase("attendee")) {
                // Create a new Attendee object when the start tag is found
                tempAttendee = new Attendee();
                bInAttendee = true;
            } else if(localName.equalsIgnoreCase("meetingPhoto")) {
				tempPhoto = new Photo(Photo.PHOTO_TYPE_MEETING);
				bInPhoto = true;
			}
        }

        /** Gets called on closing tags like:
         * </tag> */
        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                throws SAXException {
            // Matching is on the lower-cased name, so meetingPhoto closes as "meetingphoto"; the
            // empty meeting branch only stops it reaching the cases below.
            if (localName.toLowerCase().equals("meeting")) {
                // leaving the meeting element, nothing to store
            } else if (localName.toLowerCase().equals("attendee")) {
                // The attendee whose fields were filled by employee_ident and modificationtime is
                // added to the list when its element closes.
                tempAttendeeList.add(tempAttendee);
                bInAttendee = false;
            } else if (localName.toLowerCase().equals("attendeelist")) {
                // set the collected attendees on the meeting object
                meeting.setAttendeeList(tempAttendeeList);
			} else if (localName.toLowerCase().equals("meetingphoto_ident")) {
				// Empty text gives -1, while text such as "15" gives 15.
				Integer ident = -1;
				if(!TextUtils.isEmpty(builder.toString())) {
					ident = Integer.valueOf(builder.toString());
				}
				if(bInPhoto) {
					tempPhoto.setIdent(ident);
				}
			} else if(localName.toLowerCase().equals("meetingphoto_modificationtime")) {
				Date date = null;
				// Server times are read as UTC in the pattern year-month-day hour:minute:second; a
				// parse failure leaves the date null.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					date = sdf.parse(builder.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if(bInPhoto) {
					tempPhoto.setModificationTime(date);
				}
			} else if(localName.toLowerCase().equals("meeting_ident")) {
				Integer ident = -1;
				if(!TextUtils.isEmpty(builder.toString())) {
					ident = Integer.valueOf(builder.toString());
				}
				if(bInPhoto) {
					tempPhoto.setParentIdent(ident);
				}
			} else if(localName.toLowerCase().equals("meetingphoto")) {
				// Adds the finished photo and clears the flag, so later photo-field elements are
				// ignored until the next meetingPhoto opens.
				tempPhotoList.add(tempPhoto);
				bInPhoto = false;
			} else if(localName.toLowerCase().equals("meetingphotos")) {
				meeting.setMeetingPhotos(tempPhotoList);
            } else if (localName.toLowerCase().equals("datetime")) {
                // The meeting time is read in UTC here and shown in the device zone by
                // updateDisplay; a parse failure stores null.
                Date date = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = sdf.parse(builder.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                meeting.setDateTime(date);
            } else if (localName.toLowerCase().equals("employee_ident")) {
                Integer ident = -1;
                if(!TextUtils.isEmpty(builder.toString())) {
                    ident = Integer.valueOf(builder.toString());
                }
                tempAttendee.setEmployeeIdent(ident);
            } else if (localName.toLowerCase().equals("ident")) {
                Integer ident = -1;
                if(!TextUtils.isEmpty(builder.toString())) {
                    ident = Integer.valueOf(builder.toString());
                }
                meeting.setIdent(ident);
            } else if (localName.toLowerCase().equals("leader")) {
                Integer ident = -1;
                if(!TextUtils.isEmpty(builder.toString())) {
                    ident = Integer.valueOf(builder.toString());
                }
                meeting.setLeader(ident);
            } else if (localName.toLowerCase().equals("leadername")) {
                meeting.setLeaderName(builder.toString());
            } else if (localName.toLowerCase().equals("location")) {
                meeting.setLocation(builder.toString());
            } else if (localName.toLowerCase().equals("meetingsig_ident")) {
                Integer ident = -1;
                if(!TextUtils.isEmpty(builder.toString())) {
                    ident = Integer.valueOf(builder.toString());
                }
                meeting.setMeetingSigIdent(ident);
            } else if (localName.toLowerCase().equals("modificationtime")) {
                Date date = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = sdf.parse(builder.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Inside an attendee the time belongs to that attendee; otherwise it is the
                // meeting's own modification time.
                if(bInAttendee) {
                    tempAttendee.setModificationTime(date);
                } else {
                    meeting.setModificationTime(date);
                }
            } else if (localName.toLowerCase().equals("notes")) {
                meeting.setNotes(builder.toString());
            } else if (localName.toLowerCase().equals("project")) {
                meeting.setProject(builder.toString());
            } else if (localName.toLowerCase().equals("subject")) {
                meeting.setSubject(builder.toString());
            } else if (localName.toLowerCase().equals("topic_ident")) {
                Integer ident = -1;
                if(!TextUtils.isEmpty(builder.toString())) {
                    ident = Integer.valueOf(builder.toString());
                }
                meeting.setTopicIdent(ident);
            }
        }

        /** Gets called on the following structure:
         * <tag>characters</tag> */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // The parser may deliver one text node in several chunks, so each chunk is appended
            // rather than assigned.
            String inputString = new String(ch, start, length);
            builder.append(inputString);
        }

    }

    /**
     * Handles the create reply, whose body is the new ident as plain text. A body of "57" sets
     * ident 57 and the file name SafetyMeeting57.pdf. Any non-200 status, empty body or
     * non-numeric text leaves the meeting without an ident, and the exception is swallowed.
     */
    private CallbackFunction receiveMeetingIdent = new CallbackFunction() {
      public void fn(int statusCode, String body) {
          Integer ident = -1;
          if(statusCode == 200) {
              if(body.length() > 0) {
                  try {
                      ident = Integer.valueOf(body);
                      m_meeting.setIdent(ident);
                      updateDisplay();
                      // a topic passed in goes to the new record now that it has an ident
                      if(m_meeting.getTopicIdent() > -1)
                          saveMeeting();
                      m_meetingPDFFileName = "SafetyMeeting" + ident + ".pdf";
                  } catch(Exception e) { }
              }
          }
      }
    };

    /**
     * Gets the downloaded report bytes, writes them to the app cache under m_meetingPDFFileName,
     * and opens a share chooser for them.
     */
    private CallbackPDFFunction readMeetingPDF = new CallbackPDFFunction() {
        public void fn(byte[] data) {
            // null: the report could not be read, so there is nothing to share
            if(data == null)
                return;
            Context context = getApplicationContext();
            File cacheDir = context.getCacheDir();
            File pdfFile = new File(cacheDir, m_meetingPDFFileName);
            Uri pdfUri = Uri.fromFile(pdfFile);
            FileUtils.saveDataToFile(data, pdfUri);

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("application/pdf");
			// Before Android N a file URI is shared as is. From N on, exposing a file URI to
			// another app throws, so a content URI is made through a FileProvider with the
			// authority package name plus ".provider". That provider must be declared and must
			// cover the cache directory.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				i.putExtra(Intent.EXTRA_STREAM, pdfUri);
			} else {
				File f = new File(pdfUri.getPath());
				Uri uri = FileProvider.getUriForFile(getApplicationContext(),getApplicationContext().getPackageName() + ".provider", f);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				i.setDataAndType(uri, "application/pdf");
			}
            // Lets the receiving app open the content URI without needing storage permission
            // itself.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Share via"));
        }
    };

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The notes, leader, topic and attendee branches read data whatever the resultCode, so
        // those screens must always return a result intent. The signature and photo branches act
        // only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MEETING_NOTES_REQUEST) {
            String notes = data.getStringExtra("notes");
            if(notes != m_meeting.getNotes()) {
                m_meeting.setNotes(notes);
                saveMeeting();
            }
        } else if (requestCode == MEETING_LEADER_REQUEST) {
            int leader = data.getIntExtra("leader",-1);
            String leaderName = "";
            // A leader of -1 means none, so the stored name is cleared to an empty string.
            if(leader != -1) {
                leaderName = data.getStringExtra("leaderName");
            }
            m_meeting.setLeader(leader);
            m_meeting.setLeaderName(leaderName);
            saveMeeting();
        } else if (requestCode == MEETING_TOPIC_REQUEST) {
            int topic_ident = data.getIntExtra("topic_ident", -1);
            // A topic of -1 clears both the topic ident and the subject, so the display shows no
            // topic.
            if(topic_ident == -1) {
                m_meeting.setTopicIdent(-1);
                m_meeting.setSubject("");
                saveMeeting();
            } else {
                String topicName = data.getStringExtra("topicName");
                m_meeting.setTopicIdent(topic_ident);
                m_meeting.setSubject(topicName);
                saveMeeting();
            }
		} else if (requestCode == MEETING_ATTENDEES_REQUEST) {
            // The attendee screen returns the photo list it was given, possibly changed, and that
            // list replaces the meeting's photos.
            ArrayList<Photo> photos = (ArrayList<Photo>)data.getSerializableExtra("photos");
            m_meeting.setMeetingPhotos(photos);
            int[] attendeeList = data.getIntArrayExtra("attendeeList");
            ArrayList<Attendee> list = new ArrayList<Attendee>();
            // Attendees are rebuilt from employee idents alone, so other stored attendee fields
            // are not kept; [7, 12] becomes two new Attendee objects.
            for(int i=0; i<attendeeList.length; i++) {
                Attendee att = new Attendee();
                att.setEmployeeIdent(attendeeList[i]);
                list.add(att);
            }
            m_meeting.setAttendeeList(list);
            saveMeeting();
        } else if (requestCode == MEETING_SIGNATURE_REQUEST) {
            if(resultCode == RESULT_OK) {
                Integer meetingSigIdent = data.getIntExtra("meetingSig_ident", -1);
                m_meeting.setMeetingSigIdent(meetingSigIdent);
                saveMeeting();
            }
        } else if (requestCode == MEETING_PHOTO_REQUEST) {
			if(resultCode == RESULT_OK) {
				ArrayList<Photo> photos = (ArrayList<Photo>)data.getSerializableExtra("photos");
				// A null list keeps the current photos, but the meeting is saved either way.
				if(photos != null) {
					m_meeting.setMeetingPhotos(photos);
				}
				saveMeeting();
			}
		}
        // Redraws after every result, including cancelled ones.
        updateDisplay();
    }

    /**
     * Does nothing for read-only meetings. Project and the capitalized location are copied from
     * their fields, and the Meeting's toString() text is sent as the update body in an
     * asynchronous task.
     */
    private void saveMeeting() {
        capitalizeLocation();
        if(m_meeting != null) {
			if(m_canEdit) {
				// The project field has no listener, so its text is copied into the meeting only
				// here, at save time.
				m_meeting.setProject(m_projectEdit.getText().toString());
				String url = ((SafetyMeeting) getApplication()).generateURL("update.php", "meeting", "&ident=" + m_meeting.getIdent());
				String meetingCS = m_meeting.toString();
				// No callback and no progress text are passed, so the update's outcome is not
				// checked.
				NetworkUpdateTask task = new NetworkUpdateTask(this,
						null, null, url, meetingCS);
				Log.i("Meeting", "Updating meeting with content:  " + meetingCS);
				task.execute();
			}
        }
    }

    /**
     * Copies the location field into the meeting with its first character upper-cased, so "north
     * yard" becomes "North yard". An empty field stores an empty string.
     */
    private void capitalizeLocation() {
        if(m_meeting != null) {
            String location = m_locationEdit.getText().toString();
            String first = "";
            if(location.length() > 0) {
                first = "" + Character.toUpperCase(location.charAt(0));
                location = first + location.substring(1);
            }
            m_meeting.setLocation(location);
        }
    }

    private void updateDisplay() {
        if(m_meeting != null) {
            Date date = m_meeting.getDateTime();

            // Shows the stored UTC time in the device zone, with the date as weekday, month, day
            // and year, and the time as 12-hour clock with AM or PM.
            SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd, yyyy");
            sdf.setTimeZone(TimeZone.getDefault());
            m_dateEdit.setText(sdf.format(date));
            sdf = new SimpleDateFormat("hh:mm a");
            sdf.setTimeZone(TimeZone.getDefault());
            m_timeEdit.setText(sdf.format(date));

            // The field is set, capitalized into the meeting, then set again, so the form shows
            // the same capitalized text that a save sends.
            m_locationEdit.setText(m_meeting.getLocation());
            capitalizeLocation();
            m_locationEdit.setText(m_meeting.getLocation());

            m_projectEdit.setText(m_meeting.getProject());

            // show the attendee count
            int length = m_meeting.getAttendeeList().size();
            // Chooses the wording from the count: 3 gives "3 Attendees", 1 gives "1 Attendee", and
            // 0 gives a view or add prompt that depends on m_canEdit.
            if(length > 1) {
                m_attendeesEdit.setTextColor(getResources().getColor(R.color.black));
                m_attendeesEdit.setText("" + length + " Attendees");
            } else if(length > 0) {
                m_attendeesEdit.setTextColor(getResources().getColor(R.color.black));
                m_attendeesEdit.setText("" + length + " Attendee");
            } else {
				if(!m_canEdit) {
					m_attendeesEdit.setTextColor(getResources().getColor(R.color.black));
					m_attendeesEdit.setText("Tap to View Attendees");
				} else {
					m_attendeesEdit.setTextColor(getResources().getColor(R.color.black));
					m_attendeesEdit.setText("Tap to Add Attendees");
				}
            }
			int meetingSigIdent = m_meeting.getMeetingSigIdent();
			// A -1 signature ident means none, so the field is left blank.
			if(meetingSigIdent == -1) {
				m_signatureEdit.setText("");
			} else {
				m_signatureEdit.setText("Signature Recorded");
			}
			// update the photos header
			int photoCount = m_meeting.getMeetingPhotos().size();
			if(photoCount > 0) {
				m_photoEdit.setTextColor(getResources().getColor(R.color.black));
				String photoWord = "Photo";
				// Two photos give "2 Photos Recorded"; with none the field is cleared.
				if (photoCount > 1) {
					photoWord = photoWord + "s";
				}
				m_photoEdit.setText("" + photoCount + " " + photoWord + " Recorded");
			} else {
				m_photoEdit.setText(null);
			}

            // show the topic
            m_topicTextView.setText(m_meeting.getSubject());

            m_leaderEdit.setText(m_meeting.getLeaderName());

            String notes = m_meeting.getNotes();
            m_notesEdit.setText(notes);

			// Disables only the directly edited fields. The attendee, signature, photo and notes
			// fields stay tappable so those screens can be opened to view, and they get canEdit.
			// Nothing re-enables the fields, since m_canEdit does not change.
			if(!m_canEdit) {
				m_dateEdit.setEnabled(false);
				m_timeEdit.setEnabled(false);
				m_locationEdit.setEnabled(false);
				m_projectEdit.setEnabled(false);
				m_leaderEdit.setEnabled(false);
				m_topicTextView.setEnabled(false);
			}
            updateActionBar();
        }
    }

    /**
     * Sets the picked date on the meeting's Date object in place, through the local-time Date
     * setters. Date counts years from 1900 and both sides count months from zero. This only
     * redraws the form, and the change is sent by the next saveMeeting.
     */
    private DatePickerDialog.OnDateSetListener m_dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    Date date = m_meeting.getDateTime();
                    date.setYear(year - 1900);
                    date.setMonth(monthOfYear);
                    date.setDate(dayOfMonth);
                    m_meeting.setDateTime(date);
                    updateDisplay();
                }
            };

    /**
     * Sets the picked hour (0 to 23) and minute on the same Date in local time, keeping the date
     * part; it is saved by the next saveMeeting.
     */
    private TimePickerDialog.OnTimeSetListener m_timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Date date = m_meeting.getDateTime();
                    date.setHours(hourOfDay);
                    date.setMinutes(minute);
                    m_meeting.setDateTime(date);
                    updateDisplay();
                }
            };

    /**
     * Dialogs are filled from the meeting's current date and time. As managed dialogs they are
     * built once per id and reused on later taps.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	int hourOfDay;
    	int minute;
        switch (id) {
            case MEETING_DATE_DIALOG_ID:
                Date date = m_meeting.getDateTime();
                 int year = date.getYear();
                 int month = date.getMonth();
                 int day = date.getDate();
                 // Date.getYear counts from 1900, so it is shifted back before going into the
                 // picker.
                 year += 1900;
                DatePickerDialog dd = new DatePickerDialog(this, m_dateSetListener, year, month, day);
                dd.setTitle("Meeting Date");
                return dd;
            case MEETING_TIME_DIALOG_ID:
                Date time = m_meeting.getDateTime();
                hourOfDay = time.getHours();
                minute = time.getMinutes();
                // false selects the 12-hour picker, which matches the hh:mm a display format.
                TimePickerDialog td = new TimePickerDialog(this, m_timeSetListener, hourOfDay, minute, false);
                td.setTitle("Meeting Time");
                return td;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The meeting is saved before leaving, and the save is skipped when it is read-only.
        saveMeeting();
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meeting_overview_menu, menu);
		// Hidden when launched for a new meeting, since m_meetingIdent stays negative even after
		// the server assigns an ident.
		if(m_meetingIdent < 0) {
			menu.findItem(R.id.menu_item_share).setVisible(false);
		}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch (item.getItemId()) {
            // The up arrow saves and then closes the screen, the same as the back key.
            case android.R.id.home:
                saveMeeting();
                finish();
                b = true;
                break;
            case R.id.menu_item_share: {
				// From API 33 the share goes ahead at once. Below that it needs
				// WRITE_EXTERNAL_STORAGE: if already granted it shares now, otherwise it asks, and
				// the share continues in onRequestPermissionsResult.
				if(Build.VERSION.SDK_INT < 33) {
					int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
					} else {
						shareMeetingPDF();
					}
				} else {
					shareMeetingPDF();
				}
                b = true;
            } break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
			// The permissions and grantResults arrays are parallel. A dismissed prompt gives empty
			// arrays, so nothing happens, and a denial just skips the share.
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
				for(int i=0; i<permissions.length; i++) {
					String permission = permissions[i];
					int result = grantResults[i];
					String checkString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					// From API 33 the matched permission name is READ_MEDIA_IMAGES instead of the
					// storage permission requested above.
					if(Build.VERSION.SDK_INT >= 33) {
						checkString = Manifest.permission.READ_MEDIA_IMAGES;
					}
					if(permission.equals(checkString)) {
						if (result == PackageManager.PERMISSION_GRANTED) {
							try {
								// A SecurityException raised while starting the share is dropped,
								// so the screen stays as it was.
								shareMeetingPDF();
							} catch (SecurityException e) {
							}
						}
					}
				}
			} break;
		}
	}

	/**
	 * Asks the reports script for this meeting's PDF, passing the device time zone ID URL-encoded,
	 * so America/New_York is sent as America%2FNew_York. If encoding fails, an empty tzname is
	 * sent.
	 */
	private void shareMeetingPDF() {
		String tzName = "";
		TimeZone tz = TimeZone.getDefault();
		try {
			tzName = URLEncoder.encode(tz.getID(), "utf-8");
		} catch(Exception e){}
		String url = ((SafetyMeeting)getApplication()).generateReportsURL("reports.php", "meeting", "&ident=" + m_meeting.getIdent() + "&tzname=" + tzName);
		// The task hands the downloaded bytes, or null on failure, to readMeetingPDF, which writes
		// and shares them.
		NetworkReadPDFTask task = new NetworkReadPDFTask(this,
				readMeetingPDF, "Retrieving meeting report...", url);
		task.execute();
	}

}

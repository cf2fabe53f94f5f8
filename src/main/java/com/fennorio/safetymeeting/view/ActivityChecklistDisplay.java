/*
 * Shows one checklist as a server web page inside a WebView and sends the page's data back to the
 * server through its JavaScript function safetyChecklistSubmit whenever the user leaves with back
 * or home and before a report is shared. For an existing checklist it also downloads the checklist
 * XML, which ChecklistParser turns into m_checklist; the photos list in m_checklist is passed to
 * ActivityPhoto and replaced by whatever list that activity returns. Sharing asks for storage
 * permission below Android 13 and then downloads a PDF report. The PDF is written to the cache
 * directory and offered through the system share chooser.
 */
package com.fennorio.safetymeeting.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Checklist;
import com.fennorio.safetymeeting.model.Photo;
import com.fennorio.safetymeeting.network.NetworkReadPDFTask;
import com.fennorio.safetymeeting.network.NetworkReadTask;
import com.fennorio.safetymeeting.util.CallbackFunction;
import com.fennorio.safetymeeting.util.CallbackPDFFunction;
import com.fennorio.safetymeeting.util.FileUtils;
import com.fennorio.safetymeeting.util.SslErrorHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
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

public class ActivityChecklistDisplay extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the photo screen; onActivityResult uses it to pick out that screen's
     * result.
     */
    private final int CHECKLIST_PHOTO_REQUEST = 0;

    private WebView m_webView;
    /**
     * Read from the intent in onCreate. Any negative value hides the share and photos menu items;
     * otherwise it is put into every server URL and into the result intent.
     */
    private Integer m_checklistIdent;
    /**
     * Starts as an empty Checklist and is replaced only when the server read returns HTTP 200, so
     * the photos item may see an empty checklist until then.
     */
    private Checklist m_checklist;
    /**
     * Set only for an existing checklist: ident 17 gives "SafetyMeeting_Checklist17.pdf", the
     * cache file the report is written to.
     */
    private String m_checklistPDFFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checklist_display);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Checklist");

        m_webView = findViewById(R.id.checklistWebView);
        // JavaScript must be on because this activity submits the page by loading javascript: URLs
        // that call safetyChecklistSubmit.
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setSupportZoom(true);
        m_webView.getSettings().setBuiltInZoomControls(true);
        // Every SSL error goes to SslErrorHelper instead of WebViewClient's default handling,
        // which cancels the load.
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslErrorHelper.handleSslError(ActivityChecklistDisplay.this, view, handler, error);
            }
        });

        // -1 means a new checklist from the template passed instead. In that case nothing is
        // read, no PDF name is set, and the share item is hidden.
        m_checklistIdent = getIntent().getIntExtra("checklist_ident", -1);
        m_checklist = new Checklist();

        if (m_checklistIdent != -1) {
            //Retrieve checklist from web
            String urlWrite = ((SafetyMeeting) getApplication()).generateURL("read.php", "checklist", "&ident=" + m_checklistIdent);
            // The extra parameter string for ident 17 is "&ident=17"; parseChecklist is the
            // callback that receives the reply's status and body.
            NetworkReadTask r = new NetworkReadTask(this, parseChecklist, "Retrieving checklist...", urlWrite);
            r.execute();

            // Null template argument: an existing checklist is opened by its ident alone.
            String checklistViewURL = ((SafetyMeeting) getApplication()).generateChecklistViewURL("" + m_checklistIdent, null);

            m_checklistPDFFileName = "SafetyMeeting_Checklist" + m_checklistIdent + ".pdf";
            m_webView.loadUrl(checklistViewURL);
        } else {
            // a new checklist: the page starts it from the template and creates it on submit
            int templateIdent = getIntent().getIntExtra("template_ident", -1);
            // Without a template_ident extra this passes the string "-1" as the template.
            m_webView.loadUrl(((SafetyMeeting) getApplication()).generateChecklistViewURL(null, "" + templateIdent));
        }

        getSupportActionBar().setTitle("Save");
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

    /**
     * Only HTTP 200 is parsed; any other status leaves m_checklist as it was.
     */
    private CallbackFunction parseChecklist = new CallbackFunction() {
        @Override
        public void fn(int status, String body) {
            if (status == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new StringReader(body));
                InputSource is = new InputSource(reader);

                ChecklistParser checklistParser = new ChecklistParser();
                SAXParserFactory spf = SAXParserFactory.newInstance();

                SAXParser sp;
                try {
                    sp = spf.newSAXParser();

                    XMLReader xr = sp.getXMLReader();
                    //Never resolve external entities from server data
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    // Element events are routed to ChecklistParser, which builds a new Checklist
                    // from them.
                    xr.setContentHandler(checklistParser);
                    xr.parse(is);
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    e.printStackTrace();
                }
                // Runs even after a caught parse error, so the fields read before the error
                // replace the previous checklist.
                m_checklist = checklistParser.checklist;
            }
        }
    };

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // For a new checklist this is still -1, since the ident created by the page's submit is
        // never read back here.
        data.putExtra("checklist_ident", m_checklistIdent);

        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finish is not delivered.
        setResult(RESULT_OK, data);

        //Submit the data to the server
        m_webView.loadUrl("javascript:safetyChecklistSubmit()");
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.checklist_display_menu, menu);

        //Only allow the share and photo items if this is associated with a checklist
        if (m_checklistIdent < 0) {
            menu.findItem(R.id.checklist_menu_item_share).setVisible(false);
            menu.findItem(R.id.checklist_menu_item_photos).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Up navigation does the same as back: it sets the result, submits the page, then
        // finishes.
        if (itemId == android.R.id.home) {
            Intent data = new Intent();
            data.putExtra("checklist_ident", m_checklistIdent);

            setResult(RESULT_OK, data);

            m_webView.loadUrl("javascript:safetyChecklistSubmit()");
            finish();
            return true;
        } else if (itemId == R.id.checklist_menu_item_share) {
            // TIRAMISU is API 33. Only below it is WRITE_EXTERNAL_STORAGE checked and requested;
            // from 33 on the share starts at once.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //last parameter is a requestCode that you send and is then returned in the override of onRequestPermissionsResult
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                else {
                    shareChecklistPDF();
                }
            }
            else {
                shareChecklistPDF();
            }

            return true;
        } else if (itemId == R.id.checklist_menu_item_photos) {
            // The current photo list is handed over with edit rights. The list that comes back is
            // stored in onActivityResult under CHECKLIST_PHOTO_REQUEST.
            Intent intent = new Intent(this, ActivityPhoto.class);
            intent.putExtra("type", Photo.PHOTO_TYPE_CHECKLIST);
            intent.putExtra("parentIdent", m_checklistIdent);
            intent.putExtra("photos", m_checklist.getChecklistPhotos());
            intent.putExtra("canEdit", true);
            startActivityForResult(intent, CHECKLIST_PHOTO_REQUEST);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 901 ties the permission answer back to the share request made in
     * onOptionsItemSelected.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 901;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            //Check if it was given now
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    try {
                        shareChecklistPDF();
                    } catch (SecurityException se) {
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHECKLIST_PHOTO_REQUEST) {
            if (resultCode == RESULT_OK) {
                //Associate photos with checklist in local structures
                ArrayList<Photo> photos = (ArrayList<Photo>) data.getSerializableExtra("photos");
                if (photos != null)
                    m_checklist.setChecklistPhotos(photos);
            }
        }
    }

    private void shareChecklistPDF() {
        //Submit the data to the server and prepare the PDF
        m_webView.loadUrl("javascript:safetyChecklistSubmit()");

        // The device's time zone ID is URL-encoded, so "America/New_York" becomes
        // "America%2FNew_York". If encoding throws, tzname is sent empty.
        TimeZone timeZone = TimeZone.getDefault();
        String escapedTZName = "";
        try {
            escapedTZName = URLEncoder.encode(timeZone.getID(), "utf-8");
        } catch (Exception e) {
            //Do nothing here
        }
        // The report URL carries the checklist ident and the encoded time zone; the PDF bytes come
        // back in readChecklistPDF.
        String urlWrite = ((SafetyMeeting) getApplication()).generateReportsURL("reportsChecklists.php", "checklist", "&ident=" + m_checklistIdent + "&tzname=" + escapedTZName);

        NetworkReadPDFTask r = new NetworkReadPDFTask(this, readChecklistPDF, "Retrieving checklist report...", urlWrite);
        r.execute();
    }

    /**
     * Takes the downloaded report bytes, writes them to a cache file and opens a share chooser for
     * that file.
     */
    private CallbackPDFFunction readChecklistPDF = new CallbackPDFFunction() {
        @Override
        public void fn(byte [] body) {
            // null: the report could not be read, so there is nothing to share
            if (body == null) {
                return;
            }
            //Share pdf using built-in share functionality of Android
            File cacheDir = getApplicationContext().getCacheDir();
            // Every share of the same checklist uses the same file name in the app cache
            // directory.
            Uri checklistPDFURI = Uri.fromFile(new File(cacheDir, m_checklistPDFFileName));

            FileUtils.saveDataToFile(body, checklistPDFURI);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/pdf");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                intent.putExtra(Intent.EXTRA_STREAM, checklistPDFURI);
            else {
                File temp = new File(checklistPDFURI.getPath());
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", temp);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.setDataAndType(contentUri, "application/pdf");
            }

            // Lets the receiving app read the content URI without having storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "Share via"));
        }
    };

    @Override
    public void onClick(View v) {
    }

    /**
     * SAX handler that fills a Checklist from element text, matching element names without regard
     * to case. It collects checklistPhoto elements into tempPhotoList and attaches that list when
     * checklistPhotos closes.
     */
    private class ChecklistParser extends DefaultHandler {

        /**
         * Collects an element's text. It is replaced at every start tag and appended to by
         * characters.
         */
        StringBuilder builder = null;
        Checklist checklist = null;
        boolean bInPhoto = false;
        Photo tempPhoto;
        ArrayList<Photo> tempPhotoList;

        @Override
        public void startDocument() throws SAXException {
            //This is a good place to initialize data structures
            checklist = new Checklist();
            // A fresh list for each parse, so photos from a previous document are never carried
            // over.
            tempPhotoList = new ArrayList<Photo>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Because this resets at every start tag, at an end tag builder holds only the text
            // since the last start tag. For leaf elements such as ident, that is exactly their own
            // text.
            builder = new StringBuilder();
            if (localName.equalsIgnoreCase("checklistPhoto")) {
                // Each checklistPhoto start creates a new Photo, which the child elements that
                // follow fill in until the element closes.
                tempPhoto = new Photo(Photo.PHOTO_TYPE_CHECKLIST);
                bInPhoto = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String lowerName = localName.toLowerCase();

            // The root element carries no value of its own, so its end tag is matched and ignored.
            if (lowerName.equals("checklist")) {

            } else if (localName.equalsIgnoreCase("ident")) {
                // Empty text gives -1; "42" gives 42. The same rule is used for every ident field
                // below.
                Integer i = TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString());
                checklist.setIdent(i);
            } else if (localName.equalsIgnoreCase("account_ident")) {
                Integer i = TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString());
                checklist.setAccountIdent(i);
            } else if (localName.equalsIgnoreCase("user_ident")) {
                Integer i = TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString());
                checklist.setUserIdent(i);
            } else if (localName.equalsIgnoreCase("template_ident")) {
                Integer i = TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString());
                checklist.setTemplateIdent(i);
            } else if (localName.equalsIgnoreCase("editor")) {
                checklist.setEditor(builder.toString());
            } else if (localName.equalsIgnoreCase("project")) {
                checklist.setTitle(builder.toString());
            } else if (localName.equalsIgnoreCase("inputs")) {
                checklist.setInputs(builder.toString());
            } else if (localName.equalsIgnoreCase("modificationtime")) {
                // Times are parsed as UTC in the form year-month-day hour:minute:second. Text that
                // does not match is logged and stored as a null date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = null;
                try {
                    date = sdf.parse(builder.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                checklist.setModificationTime(date);
            } else if (localName.equalsIgnoreCase("checklistPhotos")) {
                // Each checklistPhoto has already closed and been added before its checklistPhotos
                // container closes, so the list is complete when it is attached here.
                checklist.setChecklistPhotos(tempPhotoList);
            } else if (localName.equalsIgnoreCase("checklistPhoto")) {
                // The photo is added only when its element closes, after its child fields have
                // been set.
                tempPhotoList.add(tempPhoto);
                bInPhoto = false;
            } else if (localName.equalsIgnoreCase("checklistPhoto_ident")) {
                Integer i = TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString());
                tempPhoto.setIdent(i);
            } else if (localName.equalsIgnoreCase("checklistPhoto_modificationTime")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = null;
                try {
                    date = sdf.parse(builder.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                tempPhoto.setModificationTime(date);
            } else if (localName.equalsIgnoreCase("checklist_ident")) {
                Integer i = TextUtils.isEmpty(builder.toString()) ? -1 : Integer.valueOf(builder.toString());
                tempPhoto.setParentIdent(i);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            String theString = new String(ch, start, length);
            // The parser may deliver one element's text in several chunks, so the pieces are
            // appended rather than assigned.
            builder.append(theString);
        }
    }
}

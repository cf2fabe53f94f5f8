/*
 * Lets the user draw initials for one discussion and saves them to the server as a PNG. onCreate
 * reads the discussion ident, any existing signature ident and the canEdit flag from the launching
 * intent. When a signature ident is given, it downloads that image into the SignatureView. Leaving
 * by Back or the home arrow sets m_bDoFinish and calls saveDiscussionSig, which creates or updates
 * the record. The network callback then records any new ident and finishes, returning that ident
 * to the caller; when editing is off nothing is sent and the activity finishes at once.
 */
package com.fennorio.safetymeeting.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.network.NetworkCreateBinaryTask;
import com.fennorio.safetymeeting.network.NetworkReadBinaryTask;
import com.fennorio.safetymeeting.network.NetworkUpdateBinaryTask;
import com.fennorio.safetymeeting.util.CallbackBitmapFunction;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.io.ByteArrayOutputStream;

public class ActivityDiscussionSignature extends AppCompatActivity implements View.OnClickListener {

	private int m_discussionIdent = -1;
    /**
     * Server ident of the stored signature; -1 means none exists yet, so the next save creates a
     * record instead of updating one.
     */
    private int m_discussionSigIdent = -1;
    public SignatureView m_view = null;
    /**
     * Set just before the exit save so the network callback knows to return a result and finish.
     */
    public boolean m_bDoFinish = false;

    private boolean m_canEdit = false;

	private Paint mPaint;

    private CallbackBitmapFunction readDiscussionSig = new CallbackBitmapFunction() {
    	public void fn(Bitmap retrievedSig) {
            // Shows the downloaded image so it can be viewed or drawn over.
            m_view.setBitmap(retrievedSig);
    	}
    };
    		
    private CallbackFunction processDiscussionSigIdent = new CallbackFunction() {
		public void fn(int result, String response) {
            // Note: response is the ident returned after create.
            if ((m_canEdit == true) && (result == 200)) {
                // Only a first create stores the returned ident, and only when the canvas was
                // drawn on. The response must be the numeric ident, since Integer.valueOf throws
                // on anything else.
                if ((m_discussionSigIdent == -1) && (m_view.getHasTouched() == true)) {
                	m_discussionSigIdent = Integer.valueOf(response);
                }
            }

			if (m_bDoFinish == true) {
				Intent data = new Intent();
				// Returns the current ident, or -1 when no signature was stored.
				data.putExtra("discussionSig_ident", m_discussionSigIdent);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.discussion_signature);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Initials");
		
		Button clearButton = (Button) findViewById(R.id.incidentClearSig);
		clearButton.setOnClickListener(this);
		
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
		
        m_view = (SignatureView)this.findViewById(R.id.viewIncidentSignature);
        // The view draws with this opaque black, 12-pixel, round-capped stroke.
        m_view.assignParentPaint(mPaint);
		
		Intent intent = getIntent();
		m_discussionIdent = intent.getIntExtra("discussion_ident", -1);
        m_discussionSigIdent = intent.getIntExtra("discussionSig_ident", -1);

    	m_canEdit = intent.getBooleanExtra("canEdit", false);
        if (m_canEdit == false) {
            m_view.setEnabled(false);
            clearButton.setEnabled(false);
        }

		// Only an existing signature is fetched; a new one starts blank.
		if (m_discussionSigIdent != -1) {
			String queryParams = "&ident=" + m_discussionSigIdent;
			String discSigReadURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "discussionSig", queryParams);

			NetworkReadBinaryTask readTask = new NetworkReadBinaryTask(this, readDiscussionSig, "Retrieving initials...", discSigReadURL);
			readTask.execute();
		}
		
		updateActionBar();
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
	public void onBackPressed() {
		// Force save and return to parent
		m_bDoFinish = true;
    	// No super call here: the activity finishes in processDiscussionSigIdent once the save
    	// completes, or directly in saveDiscussionSig when editing is off.
    	saveDiscussionSig();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
				// Force save and return to parent
				m_bDoFinish = true;
    	    	saveDiscussionSig();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.incidentClearSig) {
			if(m_view != null) {
				m_view.clearDrawing();
				// Dropping the ident makes the next save create a new record instead of updating
				// the old one. Resetting the touch flag decides whether that create's returned
				// ident is kept.
				m_discussionSigIdent = -1;
                m_view.setHasTouched(false);
			}
		}
	}
	
	/**
	 * Replaces the "Initials" title set earlier in onCreate with Save or Back, depending on
	 * canEdit.
	 */
	private void updateActionBar() {
		Intent intent = getIntent();
	    boolean canEdit = intent.getBooleanExtra("canEdit", false);

        if (canEdit == true) {
            getSupportActionBar().setTitle("Save");
		} 
        else {
            getSupportActionBar().setTitle("Back");
		}
	}

   	private void saveDiscussionSig() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap bm = m_view.getBitmap();
		// PNG is lossless, so the quality value 90 is ignored.
		bm.compress(Bitmap.CompressFormat.PNG, 90, bos);
		byte data[] = bos.toByteArray();

		if (m_canEdit == true) {
			// Example: with no stored ident and discussion 12, this posts to create.php with
			// &discussion_ident=12. With ident 5, it posts to update.php with
			// &ident=5&discussion_ident=12.
			if (m_discussionSigIdent == -1) {
				String queryParams = "&discussion_ident=" + m_discussionIdent;
				String discSigCreateURL = ((SafetyMeeting)getApplication()).generateURL("create.php", "discussionSig", queryParams);

				NetworkCreateBinaryTask createDiscussionSigIdentTask = new NetworkCreateBinaryTask(this, processDiscussionSigIdent, "Saving signature...", discSigCreateURL, data);
				Log.i("ActivityDiscSignature", "Create discussion sig for discussion:  " + m_discussionIdent);
				createDiscussionSigIdentTask.execute();
			} 
			else {
				String queryParams = "&ident=" + m_discussionSigIdent + "&discussion_ident=" + m_discussionIdent;
				String discIncidentSigUpdateURL = ((SafetyMeeting)getApplication()).generateURL("update.php", "discussionSig", queryParams);

				NetworkUpdateBinaryTask updateDiscussionSigIdentTask = new NetworkUpdateBinaryTask(this, processDiscussionSigIdent, "Updating signature...", discIncidentSigUpdateURL, data);
				Log.i("ActivityDiscSignature", "Updating discussion sig with ident:  " + m_discussionIdent);
				updateDiscussionSigIdentTask.execute();
			}
		} 
		else {
			// Can't edit, so don't try to save to server.
			// Back button on navigation bar was pressed.
			if (m_bDoFinish == true) {
				// Mirrors the callback's finish path, so read-only use still returns the ident
				// that was passed in.
				Intent data1 = new Intent();
				data1.putExtra("discussionSig_ident", m_discussionSigIdent);
				setResult(RESULT_OK, data1);
				finish();
			}
		}
	}
}

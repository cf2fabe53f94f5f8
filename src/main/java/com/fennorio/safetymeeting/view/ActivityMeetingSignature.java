/*
 * Lets the user draw initials for a meeting, or only view them, in a SignatureView, and on back or
 * up uploads the drawing as PNG before returning the signature ident to the caller. onCreate reads
 * meeting_ident, meetingSig_ident and canEdit from the intent and loads any existing signature
 * image through readMeetingSig. saveMeetingSig creates a new record when the ident is -1 and
 * updates it otherwise; both tasks report to processMeetingSigIdent. That callback stores a newly
 * created ident and, because back or up sets m_bDoFinish before saving, returns it with RESULT_OK.
 * In view-only mode saveMeetingSig finishes at once with the ident it was given.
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

public class ActivityMeetingSignature extends AppCompatActivity implements View.OnClickListener
{
   private Paint           mPaint;

   private int             m_meetingIdent = -1;
   /**
    * -1 means no signature record exists yet, which makes saveMeetingSig create one instead of
    * updating.
    */
   private int             m_meetingSigIdent = -1;
   public SignatureView    m_view = null;
   /**
    * Set by back or up just before saving, so the save callback closes the activity; without it
    * the callback only records the ident.
    */
   public boolean          m_bDoFinish = false;
   private boolean         m_canEdit = false;

   /**
    * Receives the decoded image from NetworkReadBinaryTask and draws it into the view as the
    * starting signature.
    */
   private CallbackBitmapFunction readMeetingSig = new CallbackBitmapFunction()
   {
      public void fn(Bitmap _bitmap)
      {
         m_view.setBitmap(_bitmap);
      }
   };

   /**
    * Shared by the create and update tasks, so it has to tell from state whether a new ident is in
    * the response.
    */
   private CallbackFunction processMeetingSigIdent = new CallbackFunction()
   {
      public void fn(int _result, String _xml)
      {
         // Only a create response is adopted: the activity is in edit mode, status is 200, no
         // ident is held yet and the user has drawn something; update responses leave the ident
         // alone.
         if(m_canEdit && _result == 200 && m_meetingSigIdent == -1 && m_view.getHasTouched())
         {
            // The response body must be a plain integer; Integer.valueOf throws
            // NumberFormatException otherwise.
            m_meetingSigIdent = Integer.valueOf(_xml);
         }

         if(m_bDoFinish)
         {
            Intent data = new Intent();
            data.putExtra("meetingSig_ident", m_meetingSigIdent);
            setResult(RESULT_OK, data);

            finish();
         }
      }
   };

	@Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.meeting_signature);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // updateActionBar at the end of onCreate replaces this title.
      getSupportActionBar().setTitle("Initials");

      Button clearSig = (Button) findViewById(R.id.buttonClearSig);
      clearSig.setOnClickListener(this);

      // Black, anti-aliased 12-pixel stroke with round joins and caps, owned here and handed to
      // the view for drawing.
      mPaint = new Paint();

      mPaint.setAntiAlias(true);
      mPaint.setDither(true);
      mPaint.setColor(0xFF000000);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeJoin(Paint.Join.ROUND);
      mPaint.setStrokeCap(Paint.Cap.ROUND);
      mPaint.setStrokeWidth(12);

      //and assign the painter
      m_view = (SignatureView) findViewById(R.id.viewMeetingSignature);
      m_view.assignParentPaint(mPaint);

      Intent nextIntent = getIntent();
      m_meetingIdent = nextIntent.getIntExtra("meeting_ident", -1);
      m_meetingSigIdent = nextIntent.getIntExtra("meetingSig_ident", -1);
      m_canEdit = nextIntent.getBooleanExtra("canEdit", false);

      // View-only mode blocks both drawing and clearing, so the shown signature cannot change.
      if(m_canEdit == false)
      {
         m_view.setEnabled(false);
         clearSig.setEnabled(false);
      }

      // An existing image is fetched only when the caller passed a signature ident; otherwise the
      // view starts blank.
      if(m_meetingSigIdent != -1)
      {
         String readURL = ((SafetyMeeting)getApplication()).generateURL("read.php", "meetingSig", "&ident="+m_meetingSigIdent);
         NetworkReadBinaryTask nrtask = new NetworkReadBinaryTask(this, readMeetingSig, "Retrieving signature...", readURL);
         nrtask.execute();
      }

      updateActionBar();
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
   public void onBackPressed()
   {
      // super is not called; the activity closes through the save callback, or directly in
      // view-only mode.
      m_bDoFinish = true;
      saveMeetingSig();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem _item) 
   {
      switch (_item.getItemId()) 
      {
      case android.R.id.home:
         m_bDoFinish = true;
         saveMeetingSig();
         return true;
      default:
         return super.onOptionsItemSelected(_item);
      }
   }

   @Override
   public void onClick(View v)
   {
      int id = v.getId();

      if(id == R.id.buttonClearSig)
      {
         if(m_view != null)
         {
            m_view.clearDrawing();
            // Dropping the ident makes the next save create a new record instead of overwriting
            // the old one.
            m_meetingSigIdent = -1;
            // Until the user draws again, a create response will not be adopted as the ident.
            m_view.setHasTouched(false);
         }
      }
   }

   private void updateActionBar()
   {
      Intent nextIntent = getIntent();
      // Reads canEdit again from the launching intent; the value matches m_canEdit.
      boolean canEdit = nextIntent.getBooleanExtra("canEdit", false);

      if(canEdit == true)
         getSupportActionBar().setTitle("Save");
      else
         getSupportActionBar().setTitle("Back");
   }

   private void saveMeetingSig()
   {
      //convert the image to byte
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 90 has no effect on the output.
      m_view.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, blob);
      byte[] arrBuf = blob.toByteArray();

      if(m_canEdit == true)
      {
         // Example: launched with meetingSig_ident absent, the ident is -1, so create.php is
         // called with the meeting ident and the server's reply becomes the new ident.
         if(m_meetingSigIdent == -1)
         {
            //create the MeetingSig record
            String createMeetingSigURL = ((SafetyMeeting)getApplication()).generateURL("create.php", "meetingSig", "&meeting_ident="+m_meetingIdent);
            NetworkCreateBinaryTask nctask = new NetworkCreateBinaryTask(this, processMeetingSigIdent, "Saving signature...", createMeetingSigURL, arrBuf);
            Log.i("ActivityDiscSignature", "Create meeting sig for meeting:  "+m_meetingIdent);
            nctask.execute();
         }
         else //we already have a valid signature id, so just update the binary file
         {
            // Both idents are sent so the existing record for this meeting gets the new image.
            String updateMeetingSigURL = ((SafetyMeeting)getApplication()).generateURL("update.php", "meetingSig", "&ident="+m_meetingSigIdent+"&meeting_ident="+m_meetingIdent);
            NetworkUpdateBinaryTask nutask = new NetworkUpdateBinaryTask(this, processMeetingSigIdent, "Updating signature...", updateMeetingSigURL, arrBuf);
            Log.i("ActivityDiscSignature", "Updating meeting sig with ident:  "+m_meetingIdent);
            nutask.execute();
         }
      }
      //if we're in viewonly mode, just return the current signature id
      else if(m_bDoFinish == true)
      {
         Intent data = new Intent();
         data.putExtra("meetingSig_ident", m_meetingSigIdent);
         setResult(RESULT_OK, data);

         finish();
      }
   }
}

/*
 * Shows one meeting photo and lets the user replace it with a camera capture. On creation it reads
 * the meeting ident, photo ident and modification time from the launching intent, and when a photo
 * ident is present it downloads the image through a read task whose callback fills the image and
 * text views. A capture is written to one fixed file in the app's external files directory. On
 * return that file is downsampled, turned upright from its EXIF orientation, recompressed in
 * place, shown, and uploaded as a create or an update depending on whether a photo ident is known
 * yet. Leaving by back or home hands the current ident and modification time back to the caller.
 */
package com.fennorio.safetymeeting.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.network.NetworkCreateBinaryTask;
import com.fennorio.safetymeeting.network.NetworkReadBinaryTask;
import com.fennorio.safetymeeting.network.NetworkUpdateBinaryTask;
import com.fennorio.safetymeeting.util.CallbackBitmapFunction;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ActivityMeetingPhoto extends AppCompatActivity
{
    /**
     * Matched in onActivityResult to recognise the camera's result among any others this activity
     * receives.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * The camera writes here, and the scaled, rotated result later overwrites the same path before
     * it is read back for upload.
     */
    String m_meetingPhotoFile;
    Integer m_meetingIdent;
    /**
     * -1 means no photo exists yet; it stays -1 until processMeetingPhotoIdent stores the ident
     * returned by a create.
     */
    Integer m_meetingPhotoIdent;
    String m_meetingPhotoModTime;
    /**
     * Pixel-count limit of 1024 x 1024 that decodeAndScaleFile halves the image toward.
     */
    final int PREFERRED_SIZE = 1048576;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Meeting Photo");

        // We just save one file for each image temporarily, and copy it to the database.
        m_meetingPhotoFile = getExternalFilesDir(null) + File.separator + "SafetyMeetingImage.jpg";

        Intent myIntent = getIntent();
        // The -1 defaults mark a missing extra and are the same sentinels checked below and in
        // saveMeetingPhoto.
        m_meetingIdent = myIntent.getIntExtra("meeting_ident", -1);
        m_meetingPhotoIdent = myIntent.getIntExtra("meetingPhoto_ident", -1);
        m_meetingPhotoModTime = myIntent.getStringExtra("meetingPhotoModificationTime");

        // Only an existing photo is fetched; with -1 both views stay empty until a capture fills
        // them.
        if (m_meetingPhotoIdent != -1)
        {
            String url = ((SafetyMeeting) this.getApplication()).generateURL("read.php", "meetingPhoto", "&ident="+m_meetingPhotoIdent);
            NetworkReadBinaryTask readPhotoTask = new NetworkReadBinaryTask(this, readMeetingPhoto, "Retrieving photo...", url);
            readPhotoTask.execute();

        }
        // Runs after the title set above, so the bar ends up reading "Save" or "Back" instead of
        // "Meeting Photo".
        updateActionBar();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop so each visible period is one analytics session.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void updateActionBar()
    {
        // The same extra also gates the upload in saveMeetingPhoto, so the title reflects whether
        // captures are saved.
        boolean canEdit = getIntent().getBooleanExtra("canEdit", false);
        if (canEdit)
        {
            getSupportActionBar().setTitle("Save");
        }
        else
        {
            getSupportActionBar().setTitle("Back");
        }
    }

    @Override
    public void onBackPressed()
    {
        // The ident may have been assigned by a create during this visit and the time may come
        // from a new capture, so the caller gets the latest values to refresh its list.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("meetingPhoto_ident", m_meetingPhotoIdent);
        resultIntent.putExtra("meetingPhotoModificationTime", m_meetingPhotoModTime);

        setResult(Activity.RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Returns the same result as onBackPressed but finishes directly instead of going
            // through the back handling.
            case android.R.id.home:  // Home button pressed
                Intent resultIntent = new Intent();
                resultIntent.putExtra("meetingPhoto_ident", m_meetingPhotoIdent);
                resultIntent.putExtra("meetingPhotoModificationTime", m_meetingPhotoModTime);

                setResult(Activity.RESULT_OK, resultIntent);
                finish();

                return true;

            case R.id.meeting_capture_photo:
                File image = new File(m_meetingPhotoFile);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera writes the full-size image to this file instead of
                // returning it in the result intent, which is why onActivityResult ignores its
                // data argument and reads the file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                return true;

            default:
                return super.onOptionsItemSelected(item); // For all menu items we don't handle
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.meeting_photo_menu, menu);
        return true;
    }

    private float rotationForImage(String strImageFile)
    {
        float degree = 0;
        try
        {
            // If the file cannot be read, the error is logged and 0 is returned, so the image is
            // shown as decoded.
            ExifInterface exif = new ExifInterface(strImageFile);
            degree = exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        }
        catch (IOException e)
        {
            Log.e("Meeting Photo", "Error checking exif", e);
        }
        return degree;
    }

    private float exifOrientationToDegrees(int exifOrientation)
    {
        // Only the three plain rotations map to degrees; normal, missing and mirrored orientations
        // all give 0.
        return (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) ? 90 :
               (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180 :
               (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 ) ? 270 : 0;
    }

    private Bitmap decodeAndScaleFile()
    {
        try
        {
            //Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory,
            // so the full-size photo is never loaded just to measure it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(m_meetingPhotoFile, options);

            int width_tmp = options.outWidth;
            int height_tmp = options.outHeight;
            int scale = 1;

            // Doubles the scale, as the decoder rounds inSampleSize down to a power of two, until
            // the pixel count fits PREFERRED_SIZE. For a 4000x3000 photo (12,000,000 pixels),
            // scale 2 gives 2000x1500 (3,000,000) and scale 4 gives 1000x750 (750,000), so it stops at 4.
            while (width_tmp * height_tmp > PREFERRED_SIZE)
            {
                scale *= 2;
                width_tmp = options.outWidth / scale;
                height_tmp = options.outHeight / scale;
            }

            //Decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // The real decode samples every scale-th pixel, so the 4000x3000 example comes back as
            // roughly 1000x750.
            options2.inSampleSize = scale;

            return BitmapFactory.decodeFile(m_meetingPhotoFile, options2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only after an exception; the caller then skips display and upload.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled capture is ignored, so the previous image and modification time stay in
        // place.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    try
                    {
                        Bitmap bitmap = decodeAndScaleFile();
                        if (bitmap != null)
                        {
                            float rotation = rotationForImage(m_meetingPhotoFile);
                            Matrix matrix = new Matrix();
                            if (rotation != 0f)
                            {
                                matrix.preRotate(rotation);
                                int nx = bitmap.getWidth();
                                int ny = bitmap.getHeight();
                                // The matrix rotation is applied to the whole bitmap with
                                // filtering; for 90 or 270 degrees width and height swap, so
                                // 1000x750 becomes 750x1000.
                                Bitmap rotatedBM = Bitmap.createBitmap(bitmap, 0, 0, nx, ny, matrix, true);
                                bitmap = rotatedBM;
                            }
                            File photoTaken = new File(m_meetingPhotoFile);
                            try
                            {
                                FileOutputStream out = new FileOutputStream(photoTaken);
                                // Recompressing at quality 80 replaces the camera's original, so
                                // the bytes uploaded next are the downsampled, upright image.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                out.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            Date modificationTime = new Date();
                            if (modificationTime != null)
                            {
                                // Gives full weekday, abbreviated month, two-digit day, year and
                                // 12-hour time with AM or PM in the device's zone; this string is
                                // also what onBackPressed returns to the caller.
                                SimpleDateFormat formatter = new SimpleDateFormat("EEEE MMM dd, yyyy h:mm a");
                                formatter.setTimeZone(TimeZone.getDefault());
                                m_meetingPhotoModTime = formatter.format(modificationTime);

                                TextView t = (TextView) findViewById(R.id.meetingPhotoText);
                                t.setText(m_meetingPhotoModTime);
                            }
                            ImageView i = (ImageView) findViewById(R.id.meetingPhotoImageView);
                            // The view shows the in-memory bitmap, not the file just written.
                            i.setImageBitmap(bitmap);
                            i.invalidate();

                            // Save the meeting photo off to the database.
                            saveMeetingPhoto();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }


    /* Upload the meeting photo, creating it or updating the existing one */
    private void saveMeetingPhoto()
    {
        // The buffer is sized from the file's length and filled by one read call, then sent as the
        // request body.
        File imagefile = new File(m_meetingPhotoFile);
        byte[] data = new byte[(int) imagefile.length()];

        try
        {
            FileInputStream fis = new FileInputStream(imagefile);
            fis.read(data);
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Without the canEdit extra nothing is uploaded, although the new photo is still shown and
        // its time still returned to the caller.
        boolean canEdit = getIntent().getBooleanExtra("canEdit", false);
        if (canEdit)
        {
            // The first save creates the record; its callback stores the returned ident so a
            // second capture in the same visit takes the update branch.
            if (m_meetingPhotoIdent == -1)
            {
                String url = ((SafetyMeeting) this.getApplication()).generateURL("create.php", "meetingPhoto", "&meeting_ident=" + m_meetingIdent);
                NetworkCreateBinaryTask createPhotoTask = new NetworkCreateBinaryTask(this, processMeetingPhotoIdent, "Saving meeting photo...", url, data);
                Log.i("ActivityMeetingPhoto", "Create meeting photo for meeting:  " + m_meetingIdent);
                createPhotoTask.execute();
            }
            else
            {
                // The update passes a null callback, so its response changes no state here.
                String url = ((SafetyMeeting) this.getApplication()).generateURL("update.php", "meetingPhoto", "&ident="+m_meetingPhotoIdent + "&meeting_ident="+m_meetingIdent);
                NetworkUpdateBinaryTask updatePhotoTask = new NetworkUpdateBinaryTask(this, null, "Updating meeting photo...", url, data);
                Log.i("ActivityMeetingPhoto", "Updating meeting photo with ident:  " + m_meetingPhotoIdent);
                updatePhotoTask.execute();
            }
        }
    }

    private CallbackBitmapFunction readMeetingPhoto = new CallbackBitmapFunction()
    {
        // Called with the bitmap decoded by the read task; the text shows the modification time
        // that came in with the intent, not one from the server.
        public void fn(Bitmap image)
        {
            ImageView view = (ImageView) findViewById(R.id.meetingPhotoImageView);
            view.setImageBitmap(image);

            TextView t = (TextView) findViewById(R.id.meetingPhotoText);
            t.setText(m_meetingPhotoModTime);
        }
    };

    private CallbackFunction processMeetingPhotoIdent = new CallbackFunction()
    {
        public void fn(int respCode, String response)
        {
            // Any other code leaves the ident at -1, so the next capture tries a create again.
            if (respCode == 200)
            {
                // The response body is expected to be just the new ident; a non-numeric body makes
                // Integer.valueOf throw a NumberFormatException.
                Integer ident = Integer.valueOf(response);
                m_meetingPhotoIdent = ident;
            }
        }
    };

}

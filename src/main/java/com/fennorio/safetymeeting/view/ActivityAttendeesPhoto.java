/*
 * Shows one meeting or discussion photo, takes a replacement with the camera and uploads it.
 * onCreate downloads the existing photo when a photo ident was passed. A capture goes to a fixed
 * file, which onActivityResult scales, rotates and rewrites. saveMeetingPhoto then uploads that
 * file: it creates a server record when the ident is -1 and updates the record otherwise. The
 * create response sets m_photoIdent, so later captures in the same visit update that record.
 * Leaving by back or up returns the ident and the formatted capture time to the caller.
 */
package com.fennorio.safetymeeting.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Photo;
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

public class ActivityAttendeesPhoto extends AppCompatActivity {

    /**
     * Request code for the camera intent, checked in onActivityResult.
     */
    private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int MEDIA_TYPE_IMAGE = 1;
    String m_photoFile;
    int m_type;
    Integer m_ident;
    Integer m_photoIdent;
    String m_photoModTime;
    /**
     * Pixel-count budget for the decoded photo: it is compared against width times height, not
     * bytes.
     */
    final int PREFERRED_SIZE = 1024 * 1024;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Meeting Photo");

        // Every capture reuses this one file in the app's external files directory, so each new
        // photo overwrites the last one before it is rescaled and rewritten in place.
        m_photoFile = getExternalFilesDir(null) + File.separator
                + "SafetyMeetingImage.jpg";
        Intent myIntent = getIntent();
        // getUrlType and getIdentType treat any type other than the meeting type, including the -1
        // default, as a discussion photo. A photo ident of -1 means no photo exists yet.
        m_type = myIntent.getIntExtra("type", -1);
        m_ident = myIntent.getIntExtra("ident", -1);
        m_photoIdent = myIntent.getIntExtra("photo_ident", -1);
        m_photoModTime = myIntent.getStringExtra("photoModificationTime");

        // read and display the meeting photo
        if (m_photoIdent.intValue() != -1) {
            String url = ((SafetyMeeting) getApplication()).generateURL(
                    "read.php", getUrlType(), "&ident=" + m_photoIdent);
            NetworkReadBinaryTask readPhotoTask = new NetworkReadBinaryTask(
                    this, readMeetingPhoto, "Retrieving photo...", url);
            readPhotoTask.execute();
        }

        updateActionBar();
    } // end onCreate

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
        Intent myIntent = getIntent();
        // canEdit is read from the intent each time instead of being stored.
        boolean canEdit = myIntent.getBooleanExtra("canEdit", false);

        if (canEdit) {
            getSupportActionBar().setTitle("Save");
        } else {
            getSupportActionBar().setTitle("Back");
        }

    } // end updateActionBar

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // m_photoIdent is either the caller's ident or the one assigned by a completed create
        // request. ActivityAttendees reads these two extras when this screen returns.
        resultIntent.putExtra("photo_ident", m_photoIdent);
        resultIntent.putExtra("photoModificationTime", m_photoModTime);
        setResult(Activity.RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            // respond to click on action bar back button
            case android.R.id.home: {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("photo_ident", m_photoIdent);
                resultIntent.putExtra("photoModificationTime", m_photoModTime);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                result = true;
                break;
            }

            case R.id.meeting_capture_photo: {
                // create a temp file to accept the photo
                File image = new File(m_photoFile);

                // fire the intent
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // FileProvider needs a declared provider whose authority is the package name plus
                // ".provider" and whose paths cover this file; otherwise getUriForFile throws
                // IllegalArgumentException.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", image));
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                result = true;
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    } // end onOptionsItemSelected

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meeting_photo_menu, menu);
        // ActivityPhoto's items are not handled here; the capture item stays first
        menu.removeItem(R.id.menu_item_add_photo);
        menu.removeItem(R.id.menu_item_replace_photo);
        menu.removeItem(R.id.menu_item_delete_photo);

        return true;
    } // end onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent myIntent = getIntent();
        boolean canEdit = myIntent.getBooleanExtra("canEdit", false);
        if (!canEdit) {
            // Item 0 is the capture item after the removals in onCreateOptionsMenu, so read-only
            // callers cannot take a photo.
            menu.getItem(0).setEnabled(false);
        }
        return true;
    }

    private float rotationForImage(String strImageFile) {
        // Any IOException while reading the EXIF data is logged and yields 0, so the photo is left
        // unrotated.
        float fAngle = 0;
        try {
            // allows you to interact with JPEG Exif headers
            ExifInterface exif = new ExifInterface(strImageFile);

            // get the orientation and convert to clockwise rotation angle
            int nOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            fAngle = exifOrientationToDegrees(nOrientation);
        }
        catch (IOException err) {
            Log.e("Meeting Photo", "Error checking exif", err);
        }
        return fAngle;
    } // end rotationForImage

    private float exifOrientationToDegrees(int exifOrientation) {
        // Only the three pure rotations map to angles; normal, unknown and mirrored orientations
        // give 0.
        float fAngle = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            fAngle = 90;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            fAngle = 180;
        }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            fAngle = 270;
        }

        return fAngle;
    }

    private CallbackBitmapFunction readMeetingPhoto =
            new CallbackBitmapFunction() {
                @Override
                public void fn(Bitmap image) {
                    // Runs when the download completes. The text shows the time the caller passed
                    // in, not one read from the photo.
                    ImageView view = (ImageView) findViewById(R.id.meetingPhotoImageView);
                    view.setImageBitmap(image);

                    TextView t = (TextView) findViewById(R.id.meetingPhotoText);
                    t.setText(m_photoModTime);
                }
            };

    public String getUrlType() {
        // Both helpers key on the same type, so the endpoint name and the parent ident parameter
        // always agree.
        if (m_type == Photo.PHOTO_TYPE_MEETING) {
            return "meetingPhoto";
        } else {
            return "discussionPhoto";
        }
    } // end getUrlType

    public String getIdentType() {
        if (m_type == Photo.PHOTO_TYPE_MEETING) {
            // The leading ampersand lets the result be appended directly to a query string, for
            // example "&meeting_ident=42" for meeting ident 42.
            return "&meeting_ident";
        } else {
            return "&discussion_ident";
        }
    } // end getIdentType

    /**
     * Returns null when decoding fails. The scale doubles until the reduced size fits the budget,
     * as inSampleSize is rounded down to a power of two. Example: 4000x3000 gives 2000x1500
     * (3,000,000 px) at 2 and 1000x750 (750,000 px) at 4, so the scale is 4.
     */
    private Bitmap decodeAndScaleFile() {
        int scale = 1;
        Bitmap result = null;
        try {
            // decode the image bounds
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(m_photoFile, opts);
            // Decoding bounds only allocates no pixels; outWidth and outHeight give the full size
            // used to choose the scale.
            int width_tmp = opts.outWidth, height_tmp = opts.outHeight;

            // scale the image to within a given size
            while (width_tmp * height_tmp > PREFERRED_SIZE) {
                scale *= 2;
                width_tmp = opts.outWidth / scale;
                height_tmp = opts.outHeight / scale;
            }

            // decode the image with the applied scale factor
            BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
            scaledOpts.inSampleSize = scale;
            // The second decode reads the file again and allocates pixels only at the reduced
            // size.
            result = BitmapFactory.decodeFile(m_photoFile, scaledOpts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera returns a code other than RESULT_OK, so the file is neither processed
        // nor uploaded.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
                    try {
                        // read the file into a scaled bitmap
                        Bitmap bitmap = decodeAndScaleFile();
                        if (bitmap != null) {
                            // handle auto-rotation by applying Exif rotation
                            float angle = rotationForImage(m_photoFile);
                            Matrix matrix = new Matrix();
                            {
                                if (angle != 0) {
                                    matrix.preRotate(angle);
                                    int w = bitmap.getWidth(), h = bitmap
                                            .getHeight();
                                    // With a matrix, createBitmap returns a new rotated bitmap,
                                    // and the true flag filters the pixels while they are
                                    // transformed.
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                            w, h, matrix, true);
                                }
                            }

                            // write out the file again with applied transforms
                            File f = new File(m_photoFile);
                            try {
                                // The scaled, upright JPEG at quality 80 replaces the camera's
                                // file, so the upload below sends this smaller version. A write
                                // failure is only logged.
                                FileOutputStream fos = new FileOutputStream(f);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
                                        fos);
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // timestamp the image we just captured
                            Date photoModTime = new Date();
                            if (photoModTime != null) {
                                // The time is formatted in the device's time zone, in the same
                                // pattern ActivityAttendees uses. It is both shown here and
                                // returned to the caller.
                                SimpleDateFormat df = new SimpleDateFormat(
                                        "EEEE MMM dd, yyyy h:mm a");
                                df.setTimeZone(TimeZone.getDefault());
                                m_photoModTime = df.format(photoModTime);
                                TextView t = (TextView) findViewById(R.id.meetingPhotoText);
                                t.setText(m_photoModTime);
                            }

                            ImageView view = (ImageView) findViewById(R.id.meetingPhotoImageView);
                            view.setImageBitmap(bitmap);
                            view.invalidate();
                            // The upload starts after the display is updated and reads the file
                            // written above.
                            saveMeetingPhoto();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                default:
                    break;
            }
        }
    } // end onActivityResult

    private CallbackFunction processMeetingPhotoIdent = new CallbackFunction() {

        @Override
        public void fn(int respCode, String response) {
            if (respCode == 200) {
                // The response body is parsed as the decimal ident of the new photo. Storing it
                // switches later saves to the update path, and it is the ident the caller receives
                // when this screen closes.
                Integer ident = Integer.valueOf(response);
                m_photoIdent = ident;
            }
        }

    };

    private void saveMeetingPhoto() {
        File imagefile = new File(m_photoFile);
        FileInputStream fis = null;
        // The buffer is sized to the whole file's length.
        byte[] data = new byte[(int) imagefile.length()];
        try {
            fis = new FileInputStream(imagefile);
            fis.read(data);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With no server record yet, one is created under the parent ident; for example, meeting
        // ident 42 gives "&meeting_ident=42".
        if (m_photoIdent == -1) {
            // need to create the image
            String url = ((SafetyMeeting) getApplication()).generateURL(
                    "create.php", getUrlType(), getIdentType() + "=" + m_ident);
            NetworkCreateBinaryTask createPhotoTask = new NetworkCreateBinaryTask(
                    this, processMeetingPhotoIdent, "Saving photo...", url,
                    data);

            Log.i("ActivityAttendeesPhoto", "Create photo for meeting:  "
                    + m_ident);
            createPhotoTask.execute();
        } else {
            // need to update the image
            String url = ((SafetyMeeting) getApplication()).generateURL(
                    "update.php", getUrlType(), "&ident=" + m_photoIdent
                            + getIdentType() + "=" + m_ident);
            NetworkUpdateBinaryTask updatePhotoTask = new NetworkUpdateBinaryTask(
                    this, null, "Updating photo...", url, data);

            Log.i("ActivityAttendeesPhoto", "Updating photo with ident:  "
                    + m_photoIdent);
            updatePhotoTask.execute();
        }
    } // end saveMeetingPhoto
}

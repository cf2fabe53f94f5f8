/*
 * Lets a user view a parent record's photos in a swiping pager and, when editing is allowed, add,
 * replace or delete them, sending each change to a server. onCreate reads the photo list, photo
 * type and parent id from the launch intent and downloads each photo's image. Add and replace set
 * m_newPhotoIndex and then prompt for camera or gallery; the chosen image lands in one working
 * file, is downscaled, rotated by its EXIF tag, rewritten as JPEG and uploaded by savePhoto.
 * m_newPhotoIndex is shared state: -1 means append and create, and any other value names the photo
 * to replace or delete, so each flow sets it before starting. Leaving returns the photo list,
 * without bitmaps, as the activity result.
 */
package com.fennorio.safetymeeting.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.fennorio.safetymeeting.R;
import com.fennorio.safetymeeting.SafetyMeeting;
import com.fennorio.safetymeeting.model.Photo;
import com.fennorio.safetymeeting.network.NetworkCreateBinaryTask;
import com.fennorio.safetymeeting.network.NetworkDeleteTask;
import com.fennorio.safetymeeting.network.NetworkReadBinaryTask;
import com.fennorio.safetymeeting.network.NetworkUpdateBinaryTask;
import com.fennorio.safetymeeting.util.AlertUtils;
import com.fennorio.safetymeeting.util.CallbackFunction;
import com.fennorio.safetymeeting.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

/**
 * This Activity shows, adds, edits or deletes photos from Meetings, Discussions, Checklists or PreTasks.
 */
public class ActivityPhoto extends AppCompatActivity {
    /**
     * Photos in pager order, so pager positions, getCurrentItem() and m_newPhotoIndex all index
     * straight into this list.
     */
    ArrayList<Photo> m_photos;
    /**
     * Read from the launch intent; when false, onCreateOptionsMenu hides every edit item.
     */
    boolean m_canEdit;
    int m_type; // 2 discussion, 3 checklist, 4 pretask, anything else meeting
    /**
     * Server id of the parent record, stamped on new Photo objects and sent as the value of the
     * getIdentType() parameter on create and update.
     */
    int m_parentIdent;
    /**
     * Set in onCreate under the app's external files directory; each new image overwrites it, and
     * savePhoto reads its bytes back for upload.
     */
    String m_photoFile; // captured and selected images are always written to this file
    /**
     * Deletion also sets it, from the visible page, before the delete request goes out.
     */
    int m_newPhotoIndex; // the index of a new photo, or the index of the photo being replaced
    /**
     * Registered only on API 33 and above in onCreate; below that it stays null and the gallery
     * intent is used instead.
     */
    ActivityResultLauncher<PickVisualMediaRequest> m_mediaPicker;

    /**
     * Once the list holds this many photos, the add item is disabled.
     */
    private static final int MAX_PHOTOS = 10;

    /**
     * Request codes matched in onRequestPermissionsResult to decide whether to resume the camera
     * or the gallery flow.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 900;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 901;

    /**
     * Positions in the option list built in capturePhoto; the order of its options.add calls must
     * match these values.
     */
    private static final int OPTION_CAPTURE = 0;
    private static final int OPTION_SELECT = 1;

    /**
     * Request codes matched in onActivityResult.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 101;

    /**
     * 4 * 1024 * 1024 = 4,194,304 pixels, the ceiling the decode loop halves dimensions to meet.
     */
    private static final int PREFERRED_SIZE = 4 * 1024 * 1024;  // maximum pixel count

    private PhotoPagerAdapter m_pagerAdapter;
    private ViewPager m_photoViewPager;
    private CircleIndicator m_circleIndicator;
    private Menu m_menu;

    /**
     * Runs after the delete request. On HTTP 200 it removes the photo at m_newPhotoIndex, rebuilds
     * the pager and shows the photo before the removed one; any other response code leaves the
     * list unchanged.
     */
    private CallbackFunction handlePhotoDeleted = new CallbackFunction() { //handles response of deleting a photo
        @Override
        public void fn(int responseCode, String response) {
            if (responseCode == 200) {
                m_photos.remove(m_newPhotoIndex);
                m_pagerAdapter.setPhotoArray(m_photos);
                m_photoViewPager.setAdapter(m_pagerAdapter);
                m_circleIndicator.setViewPager(m_photoViewPager);
                // Example: deleting index 3 of 5 leaves 4 photos and shows index 2; deleting index
                // 0 shows the new first photo.
                if(m_newPhotoIndex==0){
                    m_photoViewPager.setCurrentItem(0);
                }
                else{
                    m_photoViewPager.setCurrentItem(m_newPhotoIndex-1);
                }
                m_newPhotoIndex = -1;
                // An empty list goes back to the empty-text view and hides replace and delete;
                // otherwise dropping below the cap re-enables add, which
                // processCapturedOrSelectedImage disables at MAX_PHOTOS.
                if(m_photos.isEmpty()){
                    findViewById(R.id.photoEmptyText).setVisibility(View.VISIBLE);
                    findViewById(R.id.photoViewPager).setVisibility(View.GONE);
                    m_menu.findItem(R.id.menu_item_replace_photo).setVisible(false);
                    m_menu.findItem(R.id.menu_item_delete_photo).setVisible(false);
                }
                else if (m_photos.size() < MAX_PHOTOS) {
                    m_menu.findItem(R.id.menu_item_add_photo).setEnabled(true);
                }
            }
        }
    };

    /**
     * After a create, the response body is parsed as the new server id; Integer.valueOf throws
     * NumberFormatException if the body is not an integer. With index -1 the id goes to the last
     * photo, the one processCapturedOrSelectedImage just appended.
     */
    private CallbackFunction processPhotoIdent = new CallbackFunction() { //handles response of creating a photo
        @Override
        public void fn(int responseCode, String response) {
            if (responseCode == 200) {
                Integer photoIdent = Integer.valueOf(response);
                if(m_newPhotoIndex>-1) m_photos.get(m_newPhotoIndex).setIdent(photoIdent);
                else m_photos.get(m_photos.size()-1).setIdent(photoIdent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Photo Capture");

        // One fixed file name, so camera, gallery and picker results all pass through the same
        // path.
        m_photoFile = getExternalFilesDir(null) + File.separator + "SafetyMeetingImage.jpg";

        m_photoViewPager = findViewById(R.id.photoViewPager);
        m_circleIndicator = findViewById(R.id.photoPagerIndicator);
        m_pagerAdapter = new PhotoPagerAdapter(this);

        Intent launchIntent = getIntent();
        // Any type that is not discussion, checklist or pretask makes getUrlType and getIdentType
        // fall back to meeting values.
        m_type = launchIntent.getIntExtra("type", Photo.PHOTO_TYPE_DEFAULT);
        m_parentIdent = launchIntent.getIntExtra("parentIdent", -1);
        // The extra must be present: the isEmpty call just below throws NullPointerException on a
        // null list.
        m_photos = (ArrayList<Photo>) launchIntent.getSerializableExtra("photos");
        m_canEdit = launchIntent.getBooleanExtra("canEdit",false);

        if (!m_photos.isEmpty()) {
            m_photoViewPager.setVisibility(View.VISIBLE);
            findViewById(R.id.photoEmptyText).setVisibility(View.GONE);
            // One read request per photo. Each callback fills its own index through the captured
            // photoIndex and rebuilds the pager, so images appear as each download finishes, in
            // whatever order they arrive.
            for (int i = 0; i < m_photos.size(); i++) {
                Photo photo = m_photos.get(i);
                String photoURL = ((SafetyMeeting) this.getApplication())
                        .generateURL("read.php", getUrlType(), "&" + "ident" + "=" + photo.getIdent());
                // A final copy of the loop counter, since the lambda can only capture effectively
                // final locals.
                final int photoIndex = i;
                NetworkReadBinaryTask readTask = new NetworkReadBinaryTask(this, result -> {
                    m_photos.get(photoIndex).setBitmap(result);
                    m_pagerAdapter.setPhotoArray(m_photos);
                    m_photoViewPager.setAdapter(m_pagerAdapter);
                    m_circleIndicator.setViewPager(m_photoViewPager);
                }, "Retrieving photos...", photoURL);
                readTask.execute();
            }
        }
        // Replaces the "Photo Capture" title set above with Save or Back.
        updateActionBar();

        // registerForActivityResult has to run during creation, before the activity starts, so the
        // launcher is set up here rather than when the picker is needed.
        if (Build.VERSION.SDK_INT >= 33) {
            m_mediaPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    Log.d("PhotoPicker", "Selected URI: " + uri);
                    // Copies the picked image into the working file before processing, exactly as
                    // the gallery branch of onActivityResult does.
                    FileUtils.copyFile(FileUtils.getFileFromMediaUri(this, getContentResolver(), uri), new File(m_photoFile));
                    processCapturedOrSelectedImage();
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session begins here and ends in onStop, pairing with the activity's visible
        // lifetime.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Only the title differs; the home button returns the photo list the same way in both cases.
     */
    private void updateActionBar(){
        if(m_canEdit){
            getSupportActionBar().setTitle("Save");
        }
        else{
            getSupportActionBar().setTitle("Back");
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        // Builds the same bitmap-free result as the home button, so leaving by back or by home
        // gives the caller the same list.
        ArrayList<Photo> photos = new ArrayList<>();
        for (Photo photo : m_photos) {
            photos.add(new Photo(m_type, photo.getIdent(), photo.getParentIdent(), photo.getModificationTime()));
        }
        intent.putExtra("photos", photos);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // HOME IS TECHNICALLY THE SAVE/BACK BUTTON
        if (id == android.R.id.home) {
            // return the photos without their bitmaps
            Intent intent = new Intent();
            // A photo created in this session carries -1 as its id until processPhotoIdent
            // receives the server's answer.
            ArrayList<Photo> photos = new ArrayList<>();
            for (Photo photo : m_photos) {
                photos.add(new Photo(m_type, photo.getIdent(), photo.getParentIdent(), photo.getModificationTime()));
            }
            intent.putExtra("photos", photos);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else if (id == R.id.menu_item_add_photo) {
            // -1 selects the photo_add title in capturePhoto and the create path in savePhoto.
            m_newPhotoIndex = -1;
            capturePhoto(this);
        } else if (id == R.id.menu_item_replace_photo) {
            // Replace targets whichever page is currently visible.
            m_newPhotoIndex = m_photoViewPager.getCurrentItem();
            capturePhoto(this);
        } else if (id == R.id.menu_item_delete_photo) {
            confirmPhotoDeletion();
        }
        // Add, replace and delete fall through to the superclass and return its value; only home
        // returns true directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meeting_photo_menu, menu);
        // The inflated menu's capture item is dropped, leaving add, replace and delete.
        menu.removeItem(R.id.meeting_capture_photo);
        // Kept so the delete and capture callbacks can toggle items later; they expect this method
        // to have run already.
        m_menu = menu;
        if(!m_canEdit){
            menu.findItem(R.id.menu_item_add_photo).setVisible(false);
            menu.findItem(R.id.menu_item_replace_photo).setVisible(false);
            menu.findItem(R.id.menu_item_delete_photo).setVisible(false);
        }
        else{
            if (m_photos.isEmpty()) {
                menu.findItem(R.id.menu_item_replace_photo).setVisible(false);
                menu.findItem(R.id.menu_item_delete_photo).setVisible(false);
            } else if (m_photos.size() >= MAX_PHOTOS) {
                // At the cap, add stays visible but disabled.
                menu.findItem(R.id.menu_item_add_photo).setEnabled(false);
            }
        }
        return true;
    }

    //called on request to enable camera and storage permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Make sure it's our camera request
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // permissions and grantResults are parallel arrays; a denied permission simply leaves
            // the flow stopped.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // If it's granted, open the camera and catch get the file it saves to
                if (permission.equals(Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    try {
                        captureCameraImage();
                    } catch (SecurityException e) {
                        // There was an issue with accessing the camera
                    }
                }
            }
        } else if (requestCode  == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                // If the permission is granted, open the gallery and catch the file
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResult == PackageManager.PERMISSION_GRANTED) {                    try {
                        selectFromGallery();
                    } catch (SecurityException e) {
                        // There was an issue with accessing storage
                    }
                }
            }
        }
    }

    //shows an alert dialog asking if they want to use camera or select from gallery
    private void capturePhoto(Context context) {
        // The order of these adds makes choice 0 the camera and choice 1 the gallery, matching
        // OPTION_CAPTURE and OPTION_SELECT.
        ArrayList<Integer> options = new ArrayList<>();
        options.add(R.string.photo_prompt_capture);
        options.add(R.string.photo_prompt_select);

        // The dialog title shows whether the user is adding (index -1) or replacing a photo.
        AlertUtils.promptForSelection(context, getString(m_newPhotoIndex==-1?R.string.photo_add:R.string.photo_edit), options,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // user selected an option
                    if (which == OPTION_CAPTURE) {
                        // Without camera permission, the request is made and the flow resumes in
                        // onRequestPermissionsResult; otherwise the camera starts at once.
                        if (ContextCompat.checkSelfPermission(ActivityPhoto.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(ActivityPhoto.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    PERMISSION_REQUEST_CAMERA);

                        } else {
                            captureCameraImage();
                        }
                    } else if (which == OPTION_SELECT) {
                        if (Build.VERSION.SDK_INT < 33) {
                            if (ContextCompat.checkSelfPermission(ActivityPhoto.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ActivityPhoto.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                            } else {
                                selectFromGallery();
                            }
                        } else {
                            // This is Android 13+, which uses the photo picker
                            if (m_mediaPicker != null)
                                m_mediaPicker.launch(new PickVisualMediaRequest.Builder()
                                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                            .build());
                        }
                    }
                }
            }
        );
    }

    //captures camera image
    private void captureCameraImage() {
        // The camera is told to write the full image into the working file; onActivityResult then
        // processes it under CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
        File file = new File(m_photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Android Nougat and above need to share the file with the camera app through a content URI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        } else {
            File newFile = new File(Uri.fromFile(file).getPath());
            // The authority is the package name plus ".provider", which has to match a
            // FileProvider declared for the app, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", newFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        }
        // Grants the camera app access to the passed URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void selectFromGallery() {
        // ACTION_PICK on external images returns a content URI in the result data, which
        // onActivityResult copies into the working file.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    //get the image rotation
    private float rotationForImage(String fileName) {
        // Detect rotation
        ExifInterface exif;
        try {
            // Reads the EXIF orientation tag; an unreadable file gives 0 degrees, so the image is
            // kept unrotated.
            exif = new ExifInterface(fileName);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return (int) exifOrientationToDegrees(rotation);
        } catch (IOException e) {
            Log.e("Meeting Photo", "Error checking exif", e);
            return 0F;
        }
    }

    /**
     * Server resource name passed to every generateURL call; for example, checklist type gives
     * "checklistPhoto".
     */
    public String getUrlType() {
        if (m_type == Photo.PHOTO_TYPE_DISCUSSION) {
            return "discussionPhoto";
        } else if (m_type == Photo.PHOTO_TYPE_CHECKLIST) {
            return "checklistPhoto";
        } else if (m_type == Photo.PHOTO_TYPE_PRETASK) {
            return "pretaskPhoto";
        }
        return "meetingPhoto";
    }

    /**
     * Name of the parent-id parameter, with its leading &; savePhoto appends "=" and
     * m_parentIdent, giving for example "&pretask_ident=42".
     */
    public String getIdentType() {
        if (m_type == Photo.PHOTO_TYPE_DISCUSSION) {
            return "&discussion_ident";
        } else if(m_type == Photo.PHOTO_TYPE_CHECKLIST) {
            return "&checklist_ident";
        } else if(m_type == Photo.PHOTO_TYPE_PRETASK) {
            return "&pretask_ident";
        }
        return "&meeting_ident";
    }

    // Decodes the working file, downsampling until it fits within PREFERRED_SIZE pixels.
    private Bitmap decodeAndScaleFile() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, without allocating pixel memory.
            options.inJustDecodeBounds = true;

            // Find the sample size needed to reach the preferred size.
            int width_tmp, height_tmp;
            int scale;

            BitmapFactory.decodeFile(m_photoFile, options);
            width_tmp = options.outWidth;
            height_tmp = options.outHeight;
            scale = 1;
            // Each pass doubles the scale, as the decoder rounds inSampleSize down to a power of
            // two, until the pixel count fits. For example, 4000x3000 is 12,000,000 pixels, which is over 4,194,304. At scale 2 it
            // is 2000x1500, or 3,000,000 pixels, so inSampleSize becomes 2.
            while (true) {
                Log.i("imageSize", width_tmp + " " + height_tmp);
                // See if we're already within our size window.
                if (width_tmp * height_tmp <= PREFERRED_SIZE)
                    break;

                // need to scale down a bit
                scale *= 2;
                // Dimensions are recomputed from the original size on each pass, so integer
                // rounding does not accumulate.
                width_tmp = options.outWidth / scale;
                height_tmp = options.outHeight / scale;
            }

            // Fresh options clear inJustDecodeBounds, so this second decode loads pixels at the
            // chosen sample size.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            return BitmapFactory.decodeFile(m_photoFile, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure returns null, and the caller then skips the image entirely.
        return null;
    }

    //processes the captured image
    private void processCapturedOrSelectedImage() {

        try {
            Bitmap bitmap = decodeAndScaleFile();
            // A null bitmap leaves the list, the pager and the server untouched.
            if (bitmap != null) {
                // Check if the image needs to be rotated
                float angle = rotationForImage(m_photoFile);
                Matrix matrix = new Matrix();

                // detect and rotate image
                if (angle != 0F) {
                    matrix.preRotate(angle);
                    // create a new bitmap from the original using the matrix to transform the result
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                // Overwrite the original file
                File f = new File(m_photoFile);

                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    // Quality 80 JPEG of the rotated, downscaled pixels; savePhoto uploads these
                    // bytes, not the original file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Replacing keeps the photo's position and server id and updates its bitmap and
                // time; adding appends with id -1 until processPhotoIdent fills it in.
                if(m_newPhotoIndex>-1){
                    m_photos.get(m_newPhotoIndex).setBitmap(bitmap);
                    m_photos.get(m_newPhotoIndex).setModificationTime(new Date());
                }
                else{
                    m_photos.add(new Photo(m_type, -1, m_parentIdent, new Date(), bitmap));
                }
                m_pagerAdapter.setPhotoArray(m_photos);
                m_photoViewPager.setAdapter(m_pagerAdapter);
                m_circleIndicator.setViewPager(m_photoViewPager);
                if(m_newPhotoIndex>-1){
                    m_photoViewPager.setCurrentItem(m_newPhotoIndex);
                }
                else{
                    m_photoViewPager.setCurrentItem(m_photos.size()-1);
                }
                // Size 1 means the list was empty before this photo, so the view switches from the
                // empty text to the pager and replace and delete appear. A replace never changes
                // the size.
                if (m_photos.size() == 1) {
                    m_photoViewPager.setVisibility(View.VISIBLE);
                    findViewById(R.id.photoEmptyText).setVisibility(View.GONE);
                    m_menu.findItem(R.id.menu_item_replace_photo).setVisible(true);
                    m_menu.findItem(R.id.menu_item_delete_photo).setVisible(true);
                }
                else if(m_photos.size() >= MAX_PHOTOS){
                    m_menu.findItem(R.id.menu_item_add_photo).setEnabled(false);
                }
                // Has to follow the file rewrite above, because savePhoto reads the working file
                // from disk.
                savePhoto();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void confirmPhotoDeletion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.photo_delete_confirmation)
                .setTitle(R.string.menuitem_delete_photo);
        // Deletion only goes ahead from the positive button; cancel just closes the dialog.
        builder.setPositiveButton(R.string.delete, (dialog, id) -> deletePhoto());
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
        builder.create().show();
    }

    //deletes the checked photo from the server
    public void deletePhoto() {
        // The shared index is set before the request because handlePhotoDeleted reads it to know
        // which photo to remove.
        m_newPhotoIndex = m_photoViewPager.getCurrentItem();
        String url = ((SafetyMeeting) this.getApplication())
                .generateURL("delete.php", getUrlType(), "&" + "ident" + "=" + m_photos.get(m_newPhotoIndex).getIdent());
        new NetworkDeleteTask(this, handlePhotoDeleted, "Deleting photo...", url).execute();
    }

    //this is called whenever and activity for result finishes
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (resultCode == RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                processCapturedOrSelectedImage();
            } else if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Copy the selected image to the file we're working with.
                Uri selectedImage = data.getData();
                FileUtils.copyFile(FileUtils.getFileFromMediaUri(this, getContentResolver(), selectedImage), new File(m_photoFile));
                processCapturedOrSelectedImage();
            }
        }
    }

    //saves photos to the server
    private void savePhoto() {

        File imageFile = new File(m_photoFile);
        // The buffer is sized from the file length, cast to int.
        byte[] bytesArray = new byte[(int) imageFile.length()];

        //convert file into array of bytes
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(imageFile);
            // The whole file is read with a single read call into that buffer.
            fileInputStream.read(bytesArray);
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Create sends the parent id and hands the response to processPhotoIdent; update sends the
        // photo's id and the parent id with a null callback, so its response is not acted on.
        if (m_newPhotoIndex == -1) {
            String url = ((SafetyMeeting) this.getApplication()).generateURL("create.php", getUrlType(), getIdentType() + "=" + m_parentIdent);
            NetworkCreateBinaryTask createTask = new NetworkCreateBinaryTask(this, processPhotoIdent, "Saving photo...", url, bytesArray);
            Log.i("ActivityPhoto", "Create photo for parent:  " + m_parentIdent);
            createTask.execute();
        } else {
            Photo updatePhoto = m_photos.get(m_newPhotoIndex);
            // Example for a discussion photo with id 17 under parent 42:
            // "&ident=17&discussion_ident=42".
            String url = ((SafetyMeeting) this.getApplication()).generateURL("update.php", getUrlType(), "&" + "ident" + "=" + updatePhoto.getIdent() + getIdentType() + "=" + m_parentIdent);
            Log.d("morgan", url);
            Log.d("morgan", String.valueOf(bytesArray));
            NetworkUpdateBinaryTask updateTask = new NetworkUpdateBinaryTask(this, null, "Updating photo...", url, bytesArray);
            Log.i("ActivityPhoto", "Updating photo with ident:  " + updatePhoto.getIdent());
            updateTask.execute();
        }
    }

    private float exifOrientationToDegrees(int exifOrientation) {
        // Only the three plain rotation tags map to an angle; every other orientation value yields
        // 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90F;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180F;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270F;
        return 0F;
    }
}

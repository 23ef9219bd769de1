/*
 * Runs the photo flow for the app. onCreate picks a storage location by API level, builds the
 * shared config and starts the periodic ad helper. startCameraCapture creates a timestamped JPEG
 * file under that location, records its path in photoPath and launches the camera with a request
 * code. onActivityResult routes each returning request code; for a finished capture, finishCapture
 * asks the media scanner to index the file, notifies the ad helper, opens photo actions and clears
 * photoPath. photoPath and photoBitmap are kept in the saved-instance bundle because the camera
 * app may run while this activity is destroyed and recreated.
 */
package com.brareria.iacr.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import com.brareria.iacr.R;
import com.brareria.iacr.helpers.AdHelper;
import com.brareria.iacr.helpers.AppHost;
import com.brareria.iacr.helpers.ConfigHelper;
import com.brareria.iacr.helpers.ImageStorageHelper;
import com.brareria.iacr.helpers.PhotoEditHelper;
import com.brareria.iacr.storage.DcimStorage;
import com.brareria.iacr.storage.PicturesStorage;
import com.brareria.iacr.storage.StorageLocation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoEditActivity extends AppCompatActivity {

    /**
     * Serves as the log tag and as the suffix of the screen name reported in onCreate.
     */
    private static String logTag = PhotoEditActivity.class.getSimpleName();

    protected final long retryIntervalMillis = DateUtils.DAY_IN_MILLIS;
    protected final long checkIntervalMillis = DateUtils.DAY_IN_MILLIS;
    protected final long maxReminders = 5;
    protected boolean autoRepeat = true;
    protected String updateUrl = "https://updates.example/version.txt";

    /**
     * Application object cast to AppHost. onCreate stores the config on it, so code that reads
     * iacrApp.getConfig(), such as UpdateHelper, gets the instance built here.
     */
    protected AppHost iacrApp;

    /**
     * Created in onCreate; finishCapture calls onPhotoCaptured on it after each completed capture.
     */
    protected AdHelper periodicHelper;

    /**
     * Never assigned in this class, yet onActivityResult dereferences it for any non-OK result, so
     * it must be set before such a result arrives.
     */
    public ImageView imageView;


    // bitmap to save the starter photo
    public Bitmap photoBitmap;


    /**
     * Absolute path of the pending capture file or of a picked or acted-on photo. Null means no
     * capture is pending, and finishCapture then does nothing.
     */
    public String photoPath;

    /**
     * Chosen in onCreate; getPhotoDirectory resolves the app's directory name against it.
     */
    private StorageLocation directoryProvider = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Devices at FROYO or later get PicturesStorage, older ones DcimStorage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directoryProvider = new PicturesStorage();
        } else {
            directoryProvider = new DcimStorage();
        }

        iacrApp = ((AppHost) getApplication());
        updateUrl = getString(R.string.update_url);

        // Constructing ConfigHelper loads defaults and stored values and starts its remote fetch,
        // so the config held by the app can still change after onCreate returns.
        ConfigHelper configParams = new ConfigHelper(getApplicationContext());
        // store the params in Application class
        iacrApp.setConfig(configParams);

        Log.i(logTag, "Setting screen name: " + PhotoEditActivity.logTag);
        iacrApp.setScreenName("Image~" + PhotoEditActivity.logTag);

        // create and start the periodic ad helper
        periodicHelper = new AdHelper(this, retryIntervalMillis, autoRepeat);
        periodicHelper.start();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("viewbitmap", photoBitmap );
        // Kept so that a capture still finishes when the activity is recreated meanwhile.
        savedInstanceState.putString("photopath", photoPath);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The keys must match those written in onSaveInstanceState; a missing key restores null
        // for both fields.
        photoBitmap = savedInstanceState.getParcelable("viewbitmap") ;
        photoPath = savedInstanceState.getString("photopath");
    }

    /**
     * Reports the given screen name through the application object, as onCreate does for this
     * screen.
     */
    protected void trackScreen(String screen) {
       iacrApp.setScreenName(screen);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are routed by request code. Any other result code, including a
        // cancelled camera, goes to the else branch instead.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // camera capture
                case 333: {
                    if (resultCode == RESULT_OK) {
                        // Works only if photoPath survived, either in memory or restored from the
                        // bundle after recreation.
                        finishCapture();
                    }
                    trackScreen("Take Picture");
                }
                break;
                // photo pick
                case 444: {
                    // The picked content URI is resolved to a file path through MediaStore and is
                    // also handed to PhotoEditHelper.editPhoto.
                    Uri photoPickUri = data.getData();
                    if (photoPickUri != null) {

                        // getPathFromUri can return null, so photoPath may be null after a pick.
                        photoPath = getPathFromUri(photoPickUri);
                        PhotoEditHelper.editPhoto(this, photoPickUri);
                    }
                    trackScreen("Edit Picture");
                }
                break;
                // photo actions
                case 111:
                    if (data != null) {

                        Uri photoActionUri = data.getData();
                        // An empty URI string is treated the same as no URI.
                        if (photoActionUri != null && photoActionUri.toString().length() > 0) {
                            photoPath = getPathFromUri(photoActionUri);
                            // we have a starter photo
                            PhotoEditHelper.showPhotoActions(this, photoActionUri);
                        }

                        trackScreen("Photo Actions");
                    }
                    break;

                // photo edit
                case 222:

                    trackScreen("Edit Picture");

                    break;


                default:
                    break;
            }
        } else {
            // For every request code, a non-OK result resets the image view to the bundled model
            // drawable.
            imageView.setImageResource(R.drawable.acne_model);
        }

    }

    private void finishCapture() {
       if(this.photoPath != null) {
           scanCapturedFile();
           periodicHelper.onPhotoCaptured();
           PhotoEditHelper.showPhotoActions(this, Uri.parse("file://" + photoPath));
           // Clearing the path marks the capture as consumed, so a repeated result does not show
           // the same file again.
           this.photoPath = null;
       }
    }

    private void scanCapturedFile() {
        // The broadcast asks the media scanner to index the new file so that gallery apps list it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileUri = Uri.fromFile(new File(photoPath));
        mediaScanIntent.setData(fileUri);
        this.sendBroadcast(mediaScanIntent);
    }

    public static boolean isIntentSupported(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent probe = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity handles the bare action with the default category.
        return resolveInfo.size() > 0;
    }


    /**
     * The listener is attached only when some app can resolve the action. Otherwise the label is
     * prefixed with the "cannot" string and the button is made non-clickable.
     */
    public void bindButton(Button toBind, Button.OnClickListener listener, String action) {
        if (isIntentSupported(this, action)) {
            toBind.setOnClickListener(listener);

        } else {
            toBind.setText(getString(R.string.cannot) + " " + toBind.getText());
            toBind.setClickable(false);
        }
    }

    /**
     * action doubles as the request code. Only 333 gets an output file; any other code starts the
     * camera without EXTRA_OUTPUT.
     */
    public void startCameraCapture(int action)
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;

        switch (action) {
            // camera capture
            case 333:

                try {
                    photoFile = createImageFileAndRecordPath();
                    // createImageFileAndRecordPath has already stored this same path.
                    photoPath = photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } catch (IOException e) {
                    e.printStackTrace();
                    // finishCapture would skip the result with a null path, so no camera is started.
                    photoPath = null;
                    // Returning here means startActivityForResult is never reached for a failed
                    // file.
                    return;
                }

                break;
            default:
                break;
        }

        // The result returns to onActivityResult with this same code.
        startActivityForResult(takePictureIntent, action);

    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has second resolution, and createTempFile inserts random characters
        // between prefix and suffix, so two captures in the same second still get distinct files.
        String imageFileName = "IMG_" + timeStamp + "_";
        // May be null; File.createTempFile then falls back to the default temporary-file
        // directory.
        File photoDirectory = getPhotoDirectory();

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                photoDirectory      /* directory */
        );
    }

    private File createImageFileAndRecordPath() throws IOException {
        File image = createImageFile();
        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns the directory for the users image , creates it if required
     * @return the directory for the users image.
     */
    private File getPhotoDirectory() {
        // The method returns the resolved directory when it exists or could be created. It returns
        // null when mkdirs fails, when storage is not mounted, or when the provider resolves
        // nothing.
        File photos = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            photos = directoryProvider.resolve(ImageStorageHelper.getDirectoryName(this));

            if (photos != null) {
                // mkdirs returns false for a directory that already exists, so exists() is checked
                // as well.
                if (photos.mkdirs() || photos.exists()) {
                    return photos;
                } else {
                    Log.d(getString(R.string.app_name), "failed to create directory");
                    return null;
                }
            }
        } else {
            Log.v(getString(R.string.app_name),
                    "External storage is not mounted READ/WRITE.");
        }
        return photos;
    }

    /**
     * Returns null when the query yields no cursor, no row or no DATA column.
     */
    public String getPathFromUri(Uri photoURI) {
        String path = null;

        String [] projection = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(photoURI, projection,null,null, null);

        if (cursor != null) {
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A negative index means the result has no DATA column, and a false moveToFirst means
            // it has no rows; in both cases path stays null.
            if(dataColumn >= 0 && cursor.moveToFirst() )
               path = cursor.getString(dataColumn);

            cursor.close();
        }
        return path;
    }


}

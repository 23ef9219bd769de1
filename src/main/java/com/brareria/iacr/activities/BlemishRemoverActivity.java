/*
 * Screen that removes blemishes from one image. The image comes from an EXTRA_STREAM URI and is
 * downsampled to about 600 pixels, or it comes from the picker at full size. A background task
 * runs the shared smoothing engine on it, and a toggle switches between the original and the
 * result. The result is then handed to an editor or written to disk. Every handler shares
 * originalBitmap, processedBitmap, needsRefresh and showOriginal. needsRefresh is set whenever the
 * image or smoothness changes and cleared when a run starts. The apply, next and save actions
 * first ask for storage permission under their own request codes.
 */
package com.brareria.iacr.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brareria.blemishremover.BrareriaBlemishRemover;
import com.brareria.iacr.R;
import com.brareria.iacr.helpers.AdHelper;
import com.brareria.iacr.helpers.AppHost;
import com.brareria.iacr.helpers.ImageStorageHelper;
import com.brareria.iacr.helpers.PhotoEditHelper;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BlemishRemoverActivity extends AppCompatActivity {
    private static String tag =  BlemishRemoverActivity.class.getSimpleName();
    /**
     * One engine instance is shared through getInstance. Each run ends with reset, and onDestroy
     * releases it.
     */
    private final BrareriaBlemishRemover blemishRemover = BrareriaBlemishRemover.getInstance();
    private ImageViewTouch imageView;
    SeekBar seekBar;
    /**
     * Mirrors the seek bar's progress, starting at 200. It is read as a float when a run starts.
     */
    float smoothness = 200.0F;
    /**
     * True while the shown result no longer matches the current image and smoothness. onApply uses
     * it to choose between starting a new run and just showing processedBitmap again.
     */
    boolean needsRefresh = true;
    Uri imageUri = null;
    private Bitmap originalBitmap;
    private Bitmap processedBitmap;
    private ToggleButton undoRedoToggle;
    /**
     * True while the toggle shows the original. goToNext reads it to choose which bitmap to write,
     * and saveImage reads it to choose whether to write at all.
     */
    boolean showOriginal = false;
    boolean adsEnabled = true;
    protected AppHost appHost;
    private AdHelper adHelper;
    private final long adIntervalMs = DateUtils.DAY_IN_MILLIS;




    /**
     * Must run before any trackAction call, because trackAction uses appHost, which is only set
     * here. onCreate calls it first for this reason.
     */
    protected void initAnalytics() {
        // Init ads and analytics
        adHelper = new AdHelper(this, adIntervalMs, adsEnabled);
        adHelper.load();

        appHost = (AppHost)getApplication();
        Log.i(tag, "Setting screen name: " + tag);
        // The screen name is only logged. The event itself goes out as the action
        // "Image~BlemishRemoverActivity".
        trackAction("Image~" + tag);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAnalytics();
        setContentView(R.layout.activity_blemishremover);

        imageView = findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);


        findViewById(R.id.action_apply).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onApply(BlemishRemoverActivity.this);
            }

        });

        findViewById(R.id.action_next).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                goToNext(BlemishRemoverActivity.this);
            }

        });

        undoRedoToggle = findViewById(R.id.action_undo_redo_toggle);
        undoRedoToggle.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
            if (undoRedoToggle.isChecked()) {
                showOriginal(BlemishRemoverActivity.this);
            } else {
                showProcessed(BlemishRemoverActivity.this);
            }
            }

        });

        // Stays disabled until a smoothing run produces a result. showResult enables it.
        undoRedoToggle.setEnabled(false);

        seekBar = findViewById(R.id.smoothness_selector);
        seekBar.setTag("smoothness");
        seekBar.setProgress((int) smoothness);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        // Only changes made by the user count. The setProgress(200) call above
                        // does not mark the image stale.
                        if (byUser) {
                                smoothness = progress;
                                needsRefresh = true;
                            }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // With no extras or no stream URI, nothing is loaded and originalBitmap stays null, so
        // applySmoothness does nothing until an image is picked.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Uri selectedImageUri = (Uri) extras.get(Intent.EXTRA_STREAM);

            if (selectedImageUri != null) {

                Log.i(tag, "Selected Image Uri : " + selectedImageUri);
                try {
                    imageUri = selectedImageUri;
                    originalBitmap = loadScaledBitmap(selectedImageUri, 600, 600);
                    // loadScaledBitmap returns null instead of throwing when decoding fails.
                    // Raising an exception here sends that case down the same toast-and-finish
                    // path as other load errors.
                    if (originalBitmap == null) throw new IllegalArgumentException("Image not readable");
                    imageView.setImageBitmap(originalBitmap);
                    processedBitmap = null;
                    needsRefresh = true;

                } catch (Exception e) {
                    Log.e(tag, "Error loading image : " + selectedImageUri, e);
                    Toast.makeText(this, getString(R.string.feather_please_try_again_later), Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        }
        Toast.makeText(this, getString(R.string.feather_overlay_zoom_text), Toast.LENGTH_SHORT).show();
    }


    // Largest power of two that keeps both sides at or above the target size
    private int computeSampleSize(BitmapFactory.Options options,
                                  int targetWidth, int targetHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        Log.i(tag, "height = " + height);
        Log.i(tag, "width = " + width);
        // For a 4000x3000 image and a 600x600 target, the halves are 2000x1500. Sample size 1
        // gives 2000 and 1500, both at least 600, so it becomes 2. That gives 1000 and 750, so it
        // becomes 4. That gives 500, below 600, so the loop stops at 4 and the decode is 1000x750.
        // An image already within the target returns 1.
        if (height > targetHeight || width > targetWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (((halfHeight / inSampleSize) >= targetHeight)
                    && ((halfWidth / inSampleSize) >= targetWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Decodes in two passes: the first reads only the dimensions to pick a sample size, the second
     * decodes the pixels. It also stores the bitmap in the originalBitmap field. If any step
     * throws, it returns whatever that field already held, which is null on the onCreate path.
     */
    public Bitmap loadScaledBitmap(Uri imageUri, int targetWidth, int targetHeight) {

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            InputStream is = getContentResolver().openInputStream(imageUri);
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, bounds);
            is.close();
            bounds.inSampleSize = computeSampleSize(bounds, targetWidth, targetHeight);
            bounds.inJustDecodeBounds = false;
            is = getContentResolver().openInputStream(imageUri);
            originalBitmap = BitmapFactory.decodeStream(is, null, bounds);
            is.close();
        } catch (Exception e) {
            Log.e(tag, "Error while loading image " + imageUri, e);
        }

    return originalBitmap;
    }

    /**
     * Does nothing when no image is loaded. needsRefresh is cleared before the run, and showResult
     * sets it back if the run fails, so the next apply retries. The modal, non-cancelable dialog
     * blocks input while the task runs.
     */
    private void applySmoothness() {

        if (originalBitmap!=null) {
            needsRefresh = false;

        // Copied into a final local so the background thread uses the value from the moment apply
        // was tapped, even if the slider moves afterwards.
        final float smooth = this.smoothness;

        final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.feather_effect_loading_message), getString(R.string.feather_effect_loading_message), true, false);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
            try {
                // Frees the previous result before a new run allocates another. The identity check
                // avoids recycling the bitmap that is still shown as the original.
                if (processedBitmap != null && processedBitmap != originalBitmap) processedBitmap.recycle();
                processedBitmap = null;
                // The engine is driven in a fixed order: set the image, prepare, smooth, take the
                // result, reset. reset comes after getResult so the result is taken before the
                // engine is cleared for the next run.
                blemishRemover.setImage(originalBitmap, false);
                blemishRemover.prepare();
                blemishRemover.applySmoothness(smooth);
                processedBitmap = blemishRemover.getResult();
                blemishRemover.reset();
              }
                catch(Throwable e) {
                    Log.e(tag, "Error while applying smoothness effect", e);
                    blemishRemover.reset();
                    processedBitmap = null;
                }
            return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                showResult(result);
            }

            // Runs on the main thread after the background work. On success it shows the result,
            // enables the toggle and unchecks it, since unchecked means the result is shown. On
            // failure it marks the image stale again, disables the toggle, falls back to the
            // original and shows a toast.
            protected void showResult(Void result) {
                super.onPostExecute(result);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (processedBitmap!=null) {
                    // Passing the current display matrix and zoom limits keeps the user's pan and
                    // zoom when the bitmap is swapped.
                    imageView.setImageBitmap(processedBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
                    undoRedoToggle.setEnabled(true);
                    undoRedoToggle.setChecked(false);
                } else {
                    needsRefresh = true;
                    undoRedoToggle.setEnabled(false);
                        imageView.setImageBitmap(originalBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
                    Toast.makeText(BlemishRemoverActivity.this, getString(R.string.feather_please_try_again_later), Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adHelper was created in initAnalytics, which onCreate calls before anything else.
        adHelper.destroy();
        blemishRemover.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A missing or stale result means the original is shown, whatever the toggle says. On
            // the first resume savedMatrix is still null.
            if (processedBitmap == null || needsRefresh) {
                imageView.setImageBitmap(originalBitmap, savedMatrix, savedMinScale, savedMaxScale);
            } else {
                imageView.setImageBitmap(processedBitmap, savedMatrix, savedMinScale, savedMaxScale);
            }
        }catch (Exception ex) {
            Log.e(tag, "Error while resuming activity", ex);

        }
    }

    /**
     * Written in onPause and read in onResume, so the zoom survives the activity going into the
     * background.
     */
    Matrix savedMatrix = null;
    float savedMinScale = ImageViewTouchBase.ZOOM_INVALID;
    float savedMaxScale = ImageViewTouchBase.ZOOM_INVALID;

    @Override
    protected void onPause() {
        super.onPause();

        Log.e(tag, "display Matrix" + imageView.getDisplayMatrix());
        // Only the matrix is saved. The min and max scale stay ZOOM_INVALID, so the view computes
        // them.
        savedMatrix = imageView.getDisplayMatrix();
    }

    /**
     * Codes 40, 50, 60 and 70 pair with the picker, apply, next and save actions. Each action runs
     * again if permission is now granted; otherwise the request is repeated while Android may still
     * ask the user, not after "don't ask again".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        // Permission is checked again with hasStoragePermission rather than read from
        // grantResults.
        if (requestCode == 40) {
            if (hasStoragePermission()) {
                openImagePicker();
            } else if (mayAskAgain()) {
                requestStoragePermission(40);
            }
        } else if (requestCode == 50) {
            if (hasStoragePermission()) {
                onApply(BlemishRemoverActivity.this);
            } else if (mayAskAgain()) {
                requestStoragePermission(50);
            }
        } else if (requestCode == 60) {
            if (hasStoragePermission()) {
                goToNext(BlemishRemoverActivity.this);
            } else if (mayAskAgain()) {
                requestStoragePermission(60);
            }
        } else if (requestCode == 70) {
            if (hasStoragePermission()) {
                saveImage(BlemishRemoverActivity.this);
            } else if (mayAskAgain()) {
                requestStoragePermission(70);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 41 is the picker request code. Both old bitmaps are recycled before the new image loads.
        // This path loads at full resolution with MediaStore, not through the 600-pixel
        // downsampling used in onCreate. If data is null or the load fails, Throwable is caught,
        // both bitmaps stay null and a toast is shown.
        if (requestCode == 41 && resultCode == RESULT_OK) {
            try {
                imageUri = data.getData();
                if (processedBitmap != null) processedBitmap.recycle();
                processedBitmap = null;
                if (originalBitmap != null) originalBitmap.recycle();
                originalBitmap = null;
                needsRefresh = true;
                originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                imageView.setImageBitmap(originalBitmap);
            } catch(Throwable e) {
                Toast.makeText(this, getString(R.string.feather_please_try_again_later), Toast.LENGTH_LONG).show();

            }
        } else if (requestCode == 444) {
            if (data != null) {
                Uri selectedPhotoUri = data.getData();
                trackAction("On Save");
                adHelper.showAd();
                Log.i(tag, "Saved Image : " + selectedPhotoUri);
                if (selectedPhotoUri != null) {
                    finish();
                }
            }
        } else if (requestCode == 222) {
            if (data != null) {
                Uri selectedPhotoUri = data.getData();
                trackAction("On Save");
                adHelper.showAd();
                Log.i(tag, "Saved Image : " + selectedPhotoUri);
                if (selectedPhotoUri != null) {
                    finish();
                }
            }
        }
    }

    private void requestStoragePermission(int code) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                code);
    }

    /**
     * shouldShowRequestPermissionRationale is false once the user has chosen "don't ask again", so
     * the retry loop in onRequestPermissionsResult ends there.
     */
    private boolean mayAskAgain() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openImagePicker() {
        // 41 must match the picker branch in onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 41);

    }

    private void onApply(Context context) {



        if(!hasStoragePermission()) {
            requestStoragePermission(50);
        }

        showOriginal = false;
        adHelper.showAd();
        // When the result is current, the cached result is shown again without a new run.
        // Otherwise the view resets to the original and a run starts, tracked as, for example,
        // "Apply smoothness : 200.0".
        if(!needsRefresh) {
            Toast.makeText(BlemishRemoverActivity.this, getString(R.string.feather_effect_loading_message), Toast.LENGTH_SHORT).show();
            imageView.setImageBitmap(processedBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
        }else {
            imageView.setImageBitmap(originalBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
            applySmoothness();
            trackAction("Apply smoothness : " + smoothness);
        }
    }

    /**
     * Falls back to the original when no result exists, so the toggle never shows an empty view.
     */
    private void showProcessed(Context context) {
        showOriginal = false;
        if (processedBitmap!=null) {
            imageView.setImageBitmap(processedBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
        } else {
            imageView.setImageBitmap(originalBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
        }
    }

    private void showOriginal(Context context) {
        showOriginal = true;
        imageView.setImageBitmap(originalBitmap, imageView.getDisplayMatrix(), imageView.getMinScale(), imageView.getMaxScale());
    }

    private void saveImage(Context context) {

        if(!hasStoragePermission()) {
            requestStoragePermission(70);
        }

        try {
            trackAction("On Save");
            // A file is written only when a result exists and the toggle shows it. With the
            // original showing, the activity shows the hint toast and finishes without writing.
            if (processedBitmap != null) {
                String outfile = createOutputPath();
                if (showOriginal) {
                    Toast.makeText(context, getString(R.string.feather_blemish_tool_tip) + " " + getString(R.string.feather_apply), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.feather_save_progress), Toast.LENGTH_LONG).show();
                    ImageStorageHelper.saveBitmap(this, outfile, false, processedBitmap);
                }
                finish();
            } else {
                Toast.makeText(context, getString(R.string.feather_blemish_tool_tip) + " " + getString(R.string.feather_apply), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable e) {
            Log.e(tag, "Error while saving image", e);
            Toast.makeText(context, getString(R.string.feather_please_try_again_later), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts from the app's own external files directory and switches to the public Pictures
     * directory when external storage is mounted. mkdir creates only the last folder level.
     */
    private String createOutputPath() {
        String state = Environment.getExternalStorageState();
        File fOutputDirectory = getExternalFilesDir(null);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            fOutputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        String dirPath = fOutputDirectory.getAbsolutePath() + File.separator + PhotoEditHelper.getFolderName(this);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The timestamp is in yyyyMMddHHmmss form, so two saves within the same second get the
        // same name.
        String fileName = "Brareria-Image-" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()) + ".JPG";

        return new File(dirPath, fileName).getAbsolutePath();
    }

    private void goToNext(Context context) {

        if(!hasStoragePermission()) {
            requestStoragePermission(60);
        }
        Toast.makeText(this, getString(R.string.feather_loading_title), Toast.LENGTH_SHORT).show();

        try {
            trackAction("On Next");
            // With no result, the editor gets the original URI unchanged. Otherwise it gets
            // whichever bitmap the toggle shows, written to one fixed cache file that each call
            // overwrites.
            Uri cacheUri = imageUri;
            if (processedBitmap != null) {
                if (showOriginal) {
                    if (originalBitmap != null) ImageStorageHelper.saveBitmap(this, ImageStorageHelper.getCachePath(context) + "/smoothedcache", false, originalBitmap);
                } else {
                    ImageStorageHelper.saveBitmap(this, ImageStorageHelper.getCachePath(context) + "/smoothedcache", false, processedBitmap);
                }
                // Built from the same cache path as the write above, so the editor reads exactly
                // the file just saved.
                cacheUri = Uri.parse("file://" + ImageStorageHelper.getCachePath(context) + "/smoothedcache");
            }
            Intent intent = PhotoEditHelper.createEditIntent(this, cacheUri);
            try {
                // 222 ties back to onActivityResult. If the ad route throws, the editor is opened
                // directly without one.
                adHelper.startWithAd(intent, 222);

            } catch (Exception e) {
                trackAction("On Ad Error");
                PhotoEditHelper.openEditor(this, cacheUri);
            }
        } catch (Throwable e) {
            Log.e(tag, "Error while saving image to cache", e);
            Toast.makeText(BlemishRemoverActivity.this, getString(R.string.feather_please_try_again_later), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Needs appHost, which initAnalytics sets in onCreate.
     */
    protected void trackAction(String action) {
        appHost.trackAction(action);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Both the next and save menu items lead to goToNext.
        switch (item.getItemId()) {
            case R.id.action_next:
                goToNext(this);
                break;
            case R.id.action_save:
                goToNext(this);
                break;
            default:
                 handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blemishremover_menu, menu);

        return true;
    }
}

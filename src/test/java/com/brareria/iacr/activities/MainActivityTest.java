/*
 * Runs MainActivity under Robolectric, with a handler app registered for the camera and gallery
 * intents where a test needs one. The first test checks the action bar, the model picture and the
 * three buttons with normal labels, and draws the screen to a PNG. The second test shows the
 * "Cannot" label when no camera app is present. With one present, it follows a capture: the photo
 * file in the Pictures subfolder, the activity recreated while the camera is in front, the media
 * scan broadcast, the handoff to the blemish screen, and a cancel that brings back the model
 * picture. The third test sends gallery picks to the blemish screen or the editor and ignores an
 * empty URI.
 */
package com.brareria.iacr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brareria.iacr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: launches the app's main screen as Android does and draws it into
 * target/main-screen.png. Then the ways in from the main screen: camera and gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Bare action intents. handle() registers a handler app for each one, matched by its action.
     */
    private static final Intent PICK = new Intent(Intent.ACTION_PICK);
    private static final Intent CAPTURE = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    @Test
    public void mainScreenShowsPictureAndButtons() throws Exception {
        // Both intents are registered, so no button should show the "cannot" label.
        TestSupport.handle(CAPTURE);
        TestSupport.handle(PICK);
        MainActivity activity = TestSupport.startMain();

        assertNotNull(activity.getSupportActionBar());
        ImageView picture = activity.findViewById(R.id.imageView);
        assertEquals(R.drawable.acne_model, shadowOf(picture.getDrawable()).getCreatedFromResId());
        for (int id : new int[]{R.id.action_take_photo, R.id.action_remove_blemishes, R.id.action_edit_photo}) {
            Button button = activity.findViewById(id);
            assertTrue(button.isShown());
            // A button whose intent has no handler gets a label that starts with R.string.cannot.
            assertFalse(button.getText().toString().startsWith(activity.getString(R.string.cannot)));
        }

        // Draws the whole window into a bitmap of its own size and writes it under target/,
        // relative to the working directory.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cameraPhotoGoesToTheBlemishScreen() throws Exception {
        // This test has registered no camera handler yet, so the button shows the fallback label.
        Button cannot = TestSupport.startMain().findViewById(R.id.action_take_photo);
        assertEquals("Cannot Take a photo", cannot.getText().toString());

        // The capture writes its photo to external storage, so storage is marked as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.handle(CAPTURE);
        // A provider under the "media" authority that answers queries with a single _id row.
        TestSupport.MediaScanner.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.action_take_photo).performClick();
        // The capture intent is read before recreate, since its result goes to the recreated
        // activity.
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // the activity may be recreated while the camera app is in front
        MainActivity activity = controller.recreate().get();
        ShadowActivity screen = shadowOf(activity);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // photoPath must survive recreation, because the camera returns no data when EXTRA_OUTPUT
        // is set.
        File photo = new File(activity.photoPath);
        assertTrue(photo.exists());
        // The file's folder must be the app's folder name, and that folder must sit inside the
        // Pictures directory.
        assertEquals(Environment.DIRECTORY_PICTURES + "/" + activity.getString(R.string.folder_name),
                photo.getParentFile().getParentFile().getName() + "/" + photo.getParentFile().getName());

        // Null data, as a camera app sends when it wrote to EXTRA_OUTPUT.
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The latest broadcast must be the media scan for the new photo file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        Intent blemish = screen.getNextStartedActivity();
        assertEquals(BlemishRemoverActivity.class.getName(), blemish.getComponent().getClassName());
        assertEquals("file://" + photo.getPath(), blemish.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // a cancelled capture shows the model picture again
        activity.findViewById(R.id.action_take_photo).performClick();
        ImageView picture = activity.findViewById(R.id.imageView);
        // Clearing the drawable means the assert below proves the cancel restored the picture.
        picture.setImageDrawable(null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.acne_model, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryPhotoGoesToTheBlemishScreenOrTheEditor() throws Exception {
        TestSupport.handle(PICK);
        TestSupport.MediaScanner.install();
        MainActivity activity = TestSupport.startMain();
        ShadowActivity screen = shadowOf(activity);
        // A content URI of the kind a gallery app returns.
        Uri photo = Uri.parse("content://media/external/images/media/7");

        activity.findViewById(R.id.action_remove_blemishes).performClick();
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Clears earlier starts, so the null check below sees only what the empty-URI result did.
        screen.clearNextStartedActivities();
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("")));
        assertNull(screen.getNextStartedActivity());
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent blemish = screen.getNextStartedActivity();
        assertEquals(BlemishRemoverActivity.class.getName(), blemish.getComponent().getClassName());
        assertEquals(photo, blemish.getParcelableExtra(Intent.EXTRA_STREAM));
        // The activity looks up the picked URI through the provider and must close the cursor it
        // got.
        assertTrue(TestSupport.MediaScanner.queried.isClosed());

        activity.findViewById(R.id.action_edit_photo).performClick();
        // Picks the same photo through the edit button, which must lead to the editor instead of
        // the blemish screen.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowActivity.IntentForResult edit = screen.getNextStartedActivityForResult();
        assertEquals(222, edit.requestCode);
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(photo, edit.intent.getData());
        assertEquals("image/*", edit.intent.getType());
    }
}

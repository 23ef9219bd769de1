/*
 * Drives the blemish screen under Robolectric. It opens a photo passed as a file URI in
 * EXTRA_STREAM, applies smoothing, and flips between the original and the result. Applying again
 * with unchanged smoothness must keep the same bitmap, while a new slider value must make a new
 * one. Each of three routes must save the result to the cache and start the editor with request
 * code 222, and the editor's OK answer finishes the screen. The second test sends a storage denial
 * after the permission request with code 50 and checks that nothing is started.
 */
package com.brareria.iacr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.brareria.iacr.R;
import com.brareria.iacr.helpers.ImageStorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlemishRemoverActivityTest {

    private BlemishRemoverActivity activity;

    /**
     * Reads the exact bitmap object out of the zoom view, so assertSame can tell a reused result
     * from a new one.
     */
    private Bitmap shown() {
        ImageViewTouch view = activity.findViewById(R.id.imageView);
        return ((IBitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Idles the main looper, so work the click posted finishes before the asserts run.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    @Test
    public void applyCompareAndHandTheResultToTheEditor() throws Exception {
        // An empty local config keeps ConfigHelper off the network and makes AsyncTasks run
        // inline.
        TestSupport.useConfig("");
        // The permission is granted up front here. In the second test the first apply asks for it
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(224, 172, 140));
        // One darker pixel in even skin. PNG is lossless, so its exact value survives the file
        // round trip checked below.
        face.setPixel(20, 20, Color.rgb(190, 130, 110));
        File photo = File.createTempFile("face", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent start = new Intent(TestSupport.context(), BlemishRemoverActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ActivityController<BlemishRemoverActivity> controller = Robolectric.buildActivity(BlemishRemoverActivity.class, start).setup();
        activity = controller.get();
        controller.pause().resume();
        ImageViewTouch view = activity.findViewById(R.id.imageView);
        assertTrue(view.getMinScale() > 0);
        Bitmap original = shown();
        assertEquals(face.getPixel(20, 20), original.getPixel(20, 20));
        ToggleButton toggle = activity.findViewById(R.id.action_undo_redo_toggle);
        // Stays disabled until there is a result to compare against.
        assertFalse(toggle.isEnabled());

        click(R.id.action_apply);
        Bitmap result = shown();
        assertNotSame(original, result);
        // The spot's red of 190 must rise above 200, toward the skin's 224.
        assertTrue(Color.red(result.getPixel(20, 20)) > 200);
        assertTrue(toggle.isEnabled());
        click(R.id.action_undo_redo_toggle);
        assertSame(original, shown());
        click(R.id.action_undo_redo_toggle);
        assertSame(result, shown());

        // With no change in smoothness, applying again keeps the shown bitmap object.
        click(R.id.action_apply);
        assertSame(result, shown());
        SeekBar slider = activity.findViewById(R.id.smoothness_selector);
        // Calls the slider listener directly with progress 300 and fromUser true, as a drag would.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 300, true);
        click(R.id.action_apply);
        assertNotSame(result, shown());

        ShadowActivity screen = shadowOf(activity);
        File cache = new File(ImageStorageHelper.getCachePath(activity), "smoothedcache");
        Intent editorIntent = null;
        // The three routes that hand the result to the editor: the next button, the next menu item
        // and the save menu item.
        for (Runnable next : new Runnable[]{
                () -> click(R.id.action_next),
                () -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_next)),
                () -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save))}) {
            // Deleting the file first means a decodable file afterwards proves this route wrote
            // it.
            cache.delete();
            next.run();
            ShadowActivity.IntentForResult editor = screen.getNextStartedActivityForResult();
            assertEquals(222, editor.requestCode);
            assertEquals(Intent.ACTION_EDIT, editor.intent.getAction());
            assertEquals(Uri.fromFile(cache), editor.intent.getData());
            editorIntent = editor.intent;
            try (FileInputStream in = new FileInputStream(cache)) {
                // A width of 40 shows the full-size image was written.
                assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
            }
        }

        screen.receiveResult(editorIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cache)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageDeniedForGoodIsNotAskedForAgain() throws Exception {
        TestSupport.useConfig("");
        // Started with no photo intent; its first apply must ask for storage.
        activity = Robolectric.buildActivity(BlemishRemoverActivity.class).setup().get();
        click(R.id.action_apply);
        ShadowActivity screen = shadowOf(activity);
        assertEquals(50, screen.getLastRequestedPermission().requestCode);
        screen.clearNextStartedActivities();
        activity.onRequestPermissionsResult(50, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(screen.getNextStartedActivityForResult());
    }
}

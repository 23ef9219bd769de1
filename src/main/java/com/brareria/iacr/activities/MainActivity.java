package com.brareria.iacr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.brareria.iacr.R;
import com.brareria.iacr.helpers.NotificationHelper;
import com.brareria.iacr.helpers.UpdateHelper;

/**
 * The launcher: the model picture and three ways in, a camera photo or a gallery photo for the
 * blemish screen (333, 111), or a gallery photo for the editor (444).
 */
public class MainActivity extends PhotoEditActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageView = findViewById(R.id.imageView);

        bindButton(findViewById(R.id.action_take_photo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no app for the button's action, its text reads "Cannot ..." (see
                // MainActivityTest).
                startCameraCapture(333);
            }
        }, MediaStore.ACTION_IMAGE_CAPTURE);

        bindButton(findViewById(R.id.action_remove_blemishes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPhoto(111);
            }
        }, Intent.ACTION_PICK);

        bindButton(findViewById(R.id.action_edit_photo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPhoto(444);
            }
        }, Intent.ACTION_PICK);

        // Runs on every creation, including when the activity is recreated.
        new UpdateHelper(this, checkIntervalMillis, maxReminders).checkForUpdate(false);
    }

    private void pickPhoto(int requestCode) {
        // The pick is limited to images in the media store.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    // the come-back reminder fires a little after the user leaves
    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when the camera or gallery comes to the front, so the reminder is
        // scheduled then too.
        NotificationHelper.scheduleNotification(this);
    }
}

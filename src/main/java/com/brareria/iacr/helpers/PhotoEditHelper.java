package com.brareria.iacr.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brareria.iacr.activities.BlemishRemoverActivity;

/**
 * Hands a photo on: to the blemish screen, or to an editor app whose answer comes back with
 * request code 222.
 */
public class PhotoEditHelper {

    // the blemish screen reads the photo from EXTRA_STREAM
    public static void showPhotoActions(Activity activity, Uri photoUri) {
        Intent intent = new Intent(activity, BlemishRemoverActivity.class);
        // Started without a result, so nothing comes back from the blemish screen.
        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
        activity.startActivity(intent);
    }

    public static Intent createEditIntent(Activity activity, Uri photoUri) {
        // The image type lets any app that edits images answer.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(photoUri, "image/*");
        // The read grant lets the editor open content URIs it has no access of its own to.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void openEditor(Activity activity, Uri photoUri) {
        // The tests expect this request code.
        activity.startActivityForResult(createEditIntent(activity, photoUri), 222);
    }

    public static void editPhoto(Activity activity, Uri photoUri) {
        openEditor(activity, photoUri);
    }

    public static String getFolderName(Context context) {
        return ImageStorageHelper.getDirectoryName(context);
    }
}

package com.brareria.iacr.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.brareria.iacr.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its photos, and how a bitmap is written there.
 */
public class ImageStorageHelper {

    // the app's folder name for photos
    public static String getDirectoryName(Context context) {
        return context.getString(R.string.folder_name);
    }

    /**
     * Writes the bitmap to path as a JPEG. The bitmap is recycled afterwards only when asked,
     * since callers usually keep showing it.
     */
    public static void saveBitmap(Context context, String path, boolean recycle, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // JPEG keeps no alpha, so transparent pixels do not survive.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            // The stream is closed even when compress throws, and then the bitmap is not recycled.
            out.close();
        }
        if (recycle)
            bitmap.recycle();
    }

    /**
     * The external cache folder, so files handed to other apps as file:// URIs stay readable by
     * them.
     */
    public static String getCachePath(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }
}

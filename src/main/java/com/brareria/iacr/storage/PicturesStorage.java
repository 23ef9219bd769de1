/*
 * Maps a key to a file in the shared public Pictures directory of external storage.
 */
package com.brareria.iacr.storage;

import android.os.Environment;

import java.io.File;

public final class PicturesStorage extends StorageLocation {
    public PicturesStorage() {
    }

    @Override
    public File resolve(String key) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), key);
    }
}

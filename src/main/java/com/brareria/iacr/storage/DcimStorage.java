/*
 * Maps a key to a file under a "dcim" folder at the external storage root, joined as a plain
 * string.
 */
package com.brareria.iacr.storage;

import android.os.Environment;

import java.io.File;

public final class DcimStorage extends StorageLocation {
    public DcimStorage() {
    }

    @Override
    public File resolve(String key) {
        return new File(Environment.getExternalStorageDirectory() + "/dcim/" + key);
    }
}

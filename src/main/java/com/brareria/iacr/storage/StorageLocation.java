/*
 * Base type that turns a string key into a File, with each subclass choosing the root directory.
 */
package com.brareria.iacr.storage;

import java.io.File;

public abstract class StorageLocation {

    public abstract File resolve(String key);
}

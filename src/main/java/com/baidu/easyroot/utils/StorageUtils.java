/*
 * Returns Environment's external storage directory as the root for files kept on shared storage.
 */
package com.baidu.easyroot.utils;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
    public static File getStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }
}

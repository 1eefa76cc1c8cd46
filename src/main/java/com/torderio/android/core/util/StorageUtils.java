package com.torderio.android.core.util;

import android.os.Environment;

/** Where the SDK keeps its files on the device's storage, one folder per host package. */
public class StorageUtils {
    public static final String DATA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/%s/torderio/";
    public static final String AUDIO_PATH = DATA_PATH + "audio/";
    public static String accountFile;

    public static void init(String packageName) {
        accountFile = String.format(DATA_PATH, packageName) + "account.tordeRio";
    }

    public static final String IMAGE_PATH = DATA_PATH + "images/";
}

package com.jalnolor.bluetoothsdk.util;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /**
     * A file in the app's images folder, which is created when missing.
     */
    public static File getImagePath(Context context, String name) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return new File(dir, name);
    }
}

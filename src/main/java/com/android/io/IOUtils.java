package com.android.io;

import com.android.app.BaseApplication;

import java.io.File;

public class IOUtils {

    /** A file named name in folder dir of the app's external files dir; the folder is created. */
    public static File createFile(String dir, String name) {
        File folder = new File(BaseApplication.app.getExternalFilesDir(null), dir);
        folder.mkdirs();
        return new File(folder, name);
    }
}

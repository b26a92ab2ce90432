package com.fenrinix.autorescue.driver.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Files for new photos in the app's external pictures folder; the last one made is remembered.
 */
public class FileUtils {
    private static File imageFile;

    /**
     * A camera intent that writes to a new file, shared through the app's FileProvider.
     */
    public static Intent requestCamera(Activity activity) {
        imageFile = newImageFile(activity);
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static File getImageFile() {
        return imageFile;
    }

    /**
     * A file:// Uri of a new file.
     */
    public static Uri getImageUrl(Context context) {
        imageFile = newImageFile(context);
        return Uri.fromFile(imageFile);
    }

    private static File newImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}

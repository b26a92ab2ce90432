// Stand-in for the TakePhoto library's TakePhotoImpl: starts the camera (ACTION_IMAGE_CAPTURE into the given file, shared by FileProvider,
// then centre-crops and scales it in place) or the gallery (ACTION_GET_CONTENT, multiple) and reports the image paths.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The output Uri, crop options and limit of the latest request are kept in fields, and
 * onActivityResult reads them back when its request code matches, so only the most recent request
 * can be answered correctly. Any cropping is done on the saved file inside this object, and no
 * crop screen is ever shown.
 */
public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_CAPTURE = 0x3f01;
    private static final int REQUEST_PICK = 0x3f02;
    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;
    private int limit;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, shared(outPutUri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAPTURE);
    }

    /** A file:// Uri may not leave the app (FileUriExposedException): the camera gets it through the app's FileProvider. */
    private Uri shared(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        try {
            for (ProviderInfo p : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                if (FileProvider.class.getName().equals(p.name)) {
                    return FileProvider.getUriForFile(activity, p.authority, new File(uri.getPath()));
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return uri;
    }

    @Override
    public void onPickMultiple(int limit) {
        this.limit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        start(intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_PICK);
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(new TResult(new ArrayList<>()), "没有可用的应用");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == REQUEST_CAPTURE) {
            String path = outPutUri.getPath();
            TResult result = TResult.of(new TImage(path));
            if (!new File(path).isFile()) {
                listener.takeFail(result, "拍照失败");
            } else if (cropOptions != null && cropOptions.isWithOwnCrop() && !crop(path, cropOptions.getOutputX(), cropOptions.getOutputY())) {
                listener.takeFail(result, "裁剪失败");
            } else {
                listener.takeSuccess(result);
            }
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<TImage> images = new ArrayList<>();
        try {
            // The system picker has no way to cap how many images are chosen, so any picks beyond
            // limit are dropped here after the choice is made.
            for (int i = 0; i < uris.size() && i < limit; i++) {
                images.add(new TImage(toPath(uris.get(i), i)));
            }
        } catch (IOException e) {
            listener.takeFail(new TResult(images), "读取图片失败");
            return;
        }
        if (images.isEmpty()) {
            listener.takeFail(new TResult(images), "没有选择图片");
        } else {
            listener.takeSuccess(new TResult(images));
        }
    }

    private String toPath(Uri uri, int index) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File out = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + index + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
            }
        }
        return out.getAbsolutePath();
    }

    private static boolean crop(String path, int outX, int outY) {
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null || outX <= 0 || outY <= 0) {
            return src != null;
        }
        int w = src.getWidth(), h = src.getHeight();
        int cw = w, ch = h;
        if ((long) w * outY > (long) h * outX) {
            cw = (int) ((long) h * outX / outY);
        } else {
            ch = (int) ((long) w * outY / outX);
        }
        Bitmap cropped = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, Math.max(1, cw), Math.max(1, ch));
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, outX, outY, true);
        try (OutputStream os = new FileOutputStream(path)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return false;
        }
    }
}

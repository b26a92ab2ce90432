/*
 * Shows a swipeable gallery of the image paths passed in the launching intent, and saves the
 * current image to external storage. onPrepare builds one Glide-loaded ImageView per path and
 * hands them to a PagerAdapter. It then jumps to the starting page and keeps the "n/total"
 * indicator in step with the selected page. The save button goes through the permission dispatcher
 * into returnBitMap, which names the file and downloads the image on a worker thread. The bitmap
 * is then posted to the handler, which calls saveBitmap on the main thread; choosePicName carries
 * the file name from the start of the download to the save.
 */
package com.fenrinix.autorescue.driver.bigimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ShowImageListActivity extends BaseAty {
    ViewPager imagePager;
    ImageView imageView;
    TextView tvRight, tvIndicator;
    /**
     * Last path segment of the URL being saved, set by returnBitMap before its thread starts and
     * read later by saveBitmap.
     */
    String choosePicName;
    /**
     * Zero-based index of the first page to show, taken from the intent with 0 as default.
     */
    int position;

    List<String> picList;

    /**
     * Built in the same order as picList, so pager page i shows picList.get(i); the save button
     * relies on this to pick the path of the current page.
     */
    List<View> viewList = new ArrayList<>();


    /**
     * The download runs on a worker thread, so the bitmap (null when the download failed) comes
     * back here as message 12 and is saved on the main thread, where the toasts and dialog calls
     * must run.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 12) {
                Bitmap bitmap = (Bitmap) msg.obj;
                saveBitmap(bitmap);
            }
        }
    };


    @Override
    protected int setContentLayoutById() {
        return R.layout.show_image_list_layout;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setTranslucentStatus(this);
        imagePager = findViewById(R.id.imagePager);
        imageView = findViewById(R.id.imageBack);
        tvRight = findViewById(R.id.tvRight);
        tvIndicator = findViewById(R.id.indicator);
        tvRight.setText("保存");
        position = getIntent().getIntExtra("position", 0);
        picList = getIntent().getStringArrayListExtra("list");
        // The indicator is one-based: a start position of 2 in a list of 5 shows "3/5".
        String indicatorS = (position + 1) + "/" + picList.size();
        tvIndicator.setText(indicatorS);
        for (String s : picList) {
            Log.i("result", "pic----------" + s);
            // This local ImageView is one gallery page; the field imageView is the back button
            // found above.
            ImageView imageView = new ImageView(this);
            String picUrl = s;
            // Paths not starting with "http" are treated as relative and get the fixed image host
            // prepended, so "/up/a.jpg" becomes the host followed by "/up/a.jpg".
            if (!s.startsWith("http"))
                picUrl = "http://img.example" + s;

            Glide.with(this)
                    .load(picUrl)
                    .into(imageView);
            viewList.add(imageView);
        }

        imageView.setOnClickListener(v -> {
            finish();
        });

        imagePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Pages are built up front and reused, so the stored view itself is added and
                // returned as the page key, which lets isViewFromObject compare by identity.
                container.addView(viewList.get(position));
                return viewList.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The view leaves the container but stays in viewList, so the same instance is
                // added again when the user pages back.
                container.removeView(viewList.get(position));
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });

        Log.i("result", "图片显示位置----------" + position);
        // Called after setAdapter, since the pager needs the page count; false jumps straight to
        // the page without a scroll animation.
        imagePager.setCurrentItem(position, false);


        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Same one-based format as the first indicator text.
                tvIndicator.setText((position + 1) + "/" + picList.size());

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Reads the pager's current item at tap time, so the saved image is the one on screen, not
        // the starting one.
        tvRight.setOnClickListener(v -> ImagePagerActivityPermissionsDispatcher.callWithPermissionCheck(ShowImageListActivity.this, () -> {
            returnBitMap(picList.get(imagePager.getCurrentItem()));
        }));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result is forwarded with the same download callback, so the save can go
        // on after the user answers the permission prompt.
        ImagePagerActivityPermissionsDispatcher.onRequestPermissionsResult(requestCode, grantResults, () -> {
            returnBitMap(picList.get(imagePager.getCurrentItem()));
        });
    }

    /**
     * Writes to the external storage's pic/ under choosePicName; an existing file of that name is
     * overwritten, and the toast only reports that it was already there.
     */
    private void saveBitmap(Bitmap bitmap) {
        try {
            // A failed download arrives as a null bitmap; throwing here sends it down the same
            // failure toast and dialog dismissal as a write error.
            if (bitmap == null) throw new IOException("no image downloaded");
            String cachePath = Environment.getExternalStorageDirectory() + "/pic/";
            File path = new File(cachePath);
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(cachePath, choosePicName);
            String saved;
            // Existence is checked before the stream is opened, because opening a FileOutputStream
            // creates the file.
            if (file.exists()) {
                saved = "该图片已存在";
            } else {
                saved = "保存成功";
            }
            FileOutputStream out = new FileOutputStream(file);
            // Always written as JPEG at quality 100, whatever the extension in choosePicName.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Toast.makeText(this, saved, Toast.LENGTH_SHORT).show();

            Uri uri;
            // Above M a content URI from FileProvider is used, with the package name plus
            // ".FileProvider" as authority; older versions use a plain file URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(this, this.getPackageName() + ".FileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            //这个广播的目的就是更新图库，发了这个广播进入相册就可以找到你保存的图片了！，记得要传你更新的file哦
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(scannerIntent);

            // Closes the loading dialog opened in returnBitMap; the catch branch closes it too, so
            // it never stays up.
            dissDialog();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            dissDialog();

        }
    }

    //返回网络图片
    public void returnBitMap(final String url) {
        choosePicName = url.substring(url.lastIndexOf("/") + 1, url.length());
        // Shown before the thread starts and dismissed only in saveBitmap, after the handler
        // delivers message 12.
        showLoadDialog();
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                // Same relative-path rule as the gallery pages, so the saved image matches the one
                // displayed.
                URL imageurl = new URL(url.startsWith("http") ? url : "http://img.example" + url);
                HttpURLConnection conn = (HttpURLConnection) imageurl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null when the data cannot be decoded, which saveBitmap
                // reports as a failure.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                Message message = handler.obtainMessage();
                message.obj = bitmap;
                message.what = 12;
                handler.sendMessage(message);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // An empty message has a null obj, so saveBitmap takes its failure path; both
                // exception types end the same way.
                handler.sendEmptyMessage(12);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(12);
            }

        }).start();

    }
}

/*
 * onCreate scans both public folders recursively into files and sorts them newest first, then
 * builds the grid and the confirm button in code. The adapter reads files for the tiles and the
 * checked set for the ticks. A tap toggles a file in checked and redraws the grid. Confirm gathers
 * the ticked files in grid order, returns them and finishes.
 */
package com.fenrinix.autorescue.driver.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grid of the pictures under the public Pictures and DCIM folders; tapping ticks one, 确定 returns
 * the ticked files as file:// Uris under Intent.EXTRA_RETURN_RESULT.
 */
public class PictureSelectorActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate and only read after that. Grid positions index straight into this
     * list.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * File equality is by path, so tapping the same tile again finds the file and removes it.
     */
    private final Set<File> checked = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        // Sorts by lastModified, newest first.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // Each square tile is a third of the screen width; for example, 1080 px gives 360 px
        // tiles.
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is always a tile built below, so the cast holds. Child 0 is the
                // image and child 1 is the checkbox, so the addView order must not change.
                FrameLayout item = (FrameLayout) convertView;
                if (item == null) {
                    item = new FrameLayout(PictureSelectorActivity.this);
                    item.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    ImageView imageView = new ImageView(PictureSelectorActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    item.addView(imageView, new FrameLayout.LayoutParams(size, size));
                    CheckBox checkBox = new CheckBox(PictureSelectorActivity.this);
                    // With the checkbox not clickable or focusable, the tap reaches the grid's
                    // item listener. Otherwise the box would tick itself without updating checked.
                    checkBox.setClickable(false);
                    checkBox.setFocusable(false);
                    item.addView(checkBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                }
                File file = files.get(position);
                // Loading on every bind replaces any pending load on a recycled ImageView, so a
                // tile does not show another file's picture.
                Glide.with(PictureSelectorActivity.this).load(file).centerCrop().into((ImageView) item.getChildAt(0));
                ((CheckBox) item.getChildAt(1)).setChecked(checked.contains(file));
                return item;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            // remove returns false when the file was not ticked, and the file is then added, so
            // one line toggles it.
            if (!checked.remove(file)) checked.add(file);
            // Redraws the visible tiles so each checkbox matches checked again.
            adapter.notifyDataSetChanged();
        });

        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            ArrayList<Uri> uris = new ArrayList<>();
            // Walking files instead of the set keeps the result newest first. With nothing ticked,
            // an empty list is still returned with RESULT_OK.
            for (File file : files) {
                if (checked.contains(file)) uris.add(Uri.fromFile(file));
            }
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(Intent.EXTRA_RETURN_RESULT, uris));
            finish();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void scan(File dir) {
        File[] list = dir.listFiles();
        // listFiles returns null for a missing, unreadable or non-directory path, and that folder
        // is skipped.
        if (list == null) return;
        for (File file : list) {
            // Lowercasing lets ".JPG" match. Names starting with a dot are skipped, so hidden
            // folders are not searched either.
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) continue;
            if (file.isDirectory()) scan(file);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) files.add(file);
        }
    }
}

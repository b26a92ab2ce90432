/*
 * Shows relative image paths as square thumbnails, each loaded from the fixed image host, and
 * opens the full-size viewer on tap. Each bind adds the host prefix for display only. The list
 * handed to the viewer keeps the unprefixed paths, and the adapter keeps the caller's list
 * reference.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.bigimage.ShowImageListActivity;

import java.util.ArrayList;
import java.util.List;

public class ShowImageAdapter  extends RecyclerView.Adapter<ShowImageAdapter.VH> {
    private Context context;
    private LayoutInflater inflater;
    private List<String> list;

    public ShowImageAdapter(Context context, List<String> list) {
        this.context=context;
        this.list=list;
        inflater= LayoutInflater.from(context);
    }
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View inflate = inflater.inflate(R.layout.image_layout, viewGroup, false);
        return new VH(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Thumbnails are a third of the screen width, e.g. 1080 / 3 = 360 px square.
        int width=getW(context);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width/3,width/3);
        holder.imageView.setLayoutParams(params);
        String imgPrfix="http://images.example";
        String s = list.get(position);
        // Every entry is treated as relative, so a stored absolute URL would get the prefix as
        // well.
        String path = imgPrfix + s;
        Log.i("result","签名---------------"+path);
        Glide.with(context).load(path).into(holder.imageView);
        holder.imageView.setOnClickListener(view -> {
            // 跳到大图浏览 URLs

            Intent intent=new Intent(context, ShowImageListActivity.class);
            // The viewer starts at the position captured when this row was bound.
            intent.putExtra("position",position);
            // The raw cast needs the list to be an ArrayList, and the viewer receives the paths
            // without the host prefix.
            intent.putStringArrayListExtra("list",(ArrayList)list);
            context.startActivity(intent);
        });

    }


    private int getW(Context context) {
        // The context must be an Activity to reach its window manager; only the width is returned.
        WindowManager wManager =((Activity) context).getWindowManager();
        int width=wManager.getDefaultDisplay().getWidth();
        int height=wManager.getDefaultDisplay().getHeight();
        return width;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class VH extends RecyclerView.ViewHolder{
        ImageView imageView;
        public VH(@NonNull View itemView) {
            super(itemView);
            imageView=itemView.findViewById(R.id.imageView);
        }
    }
}

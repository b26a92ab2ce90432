/*
 * Shows an order's pictures as a grid of square tiles, followed by one extra tile for adding a
 * picture, for the order case screen that owns the list. getItemCount reports one more than the
 * list size. Binding and clicks both treat the position equal to the list size as that add tile.
 * Delete and add taps go back to the host, which handles deletion and the permission request.
 * Tapping a picture builds a cleaned URL list and opens the full-size viewer at that position. The
 * adapter keeps the host's list reference, so the host must notify it after changing that list.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.Manifest;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.annotation.ViewInject;
import com.android.annotation.ViewUtils;
import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.api.Info;
import com.fenrinix.autorescue.driver.bigimage.ShowImageListActivity;
import com.fenrinix.autorescue.driver.order.OrderCaseAty;

import java.util.ArrayList;
import java.util.List;

public class ImageJiuAdapter extends RecyclerView.Adapter<ImageJiuAdapter.ViewHolder> {
    private List<Info> addlist;
    private LayoutInflater inflater;
    private OrderCaseAty context;
    public ImageJiuAdapter(OrderCaseAty context, List<Info> addlist) {
        this.context=context;
        this.addlist=addlist;
        this.inflater= LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
       View itemView=inflater.inflate(R.layout.item_image_add,viewGroup,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each tile side is a quarter of the screen width after 30 px are taken off: on a 1080 px
        // screen that is (1080 - 30) / 4 = 262 px, with integer division.
        int width=getW(context)-30;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 4,width / 4);
        holder.iv_add.setLayoutParams(params);
        if (position ==addlist.size()) {
            holder.imageDelete.setVisibility(View.GONE);
            Glide.with(context).load(R.mipmap.ic_addimg).into(holder.iv_add);
        } else {
            Info info=addlist.get(position);
            String url = info.getPicUrl();
            int code=info.getPicCode();
            // Pic code 1 hides the delete badge and 2 shows it; any other value leaves the badge
            // as the recycled view last had it.
            if(code==1){
                holder.imageDelete.setVisibility(View.GONE);
            }else if(code==2){
                holder.imageDelete.setVisibility(View.VISIBLE);
            }
            // Network pictures with a relative path get the fixed image host put in front, while
            // absolute http(s) URLs and local pictures load as stored.
            if(info.getIsNet()==1){
               if(url.startsWith("http")) {
                   Glide.with(context).load(url).into(holder.iv_add);
               }else{
                   Glide.with(context).load("http://images.example"+url).into(holder.iv_add);
               }
            }else{
                Glide.with(context).load(url).into(holder.iv_add);
            }

        }
        // The position is read at click time, so it matches the current list after items above
        // have been removed; the first argument goes to the host as it stands.
        holder.imageDelete.setOnClickListener(view -> context.deletePic(2,holder.getAdapterPosition()
        ));
        holder.itemView.setOnClickListener(view -> {
            // Same add-tile test as in binding, but using the current adapter position.
            if (holder.getAdapterPosition() == addlist.size()) {
                // The type value is stored on the host before the permission request starts, so it
                // is already in place when the host handles that request.
                context.type=4;
                context.checkRunTimePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CAMERA});
            } else {
                // 跳到大图浏览 URLs
                ArrayList<String> list=new ArrayList<>();
                for(int i=0;i<addlist.size();i++){
                    Info info=addlist.get(i);
                    String url = info.getPicUrl();
                    // Backslashes and double quotes are removed from every path before it goes to
                    // the viewer, so a stored \"/a/b.jpg\" becomes /a/b.jpg; binding above loads
                    // the path without this cleanup.
                    if(url.contains("\\")){
                        url=url.replace("\\","");
                    }
                    if(url.contains("\"")){
                        url=url.replace("\"","");
                    }
                    if(info.getIsNet()==1 && !url.startsWith("http")){
                        list.add("http://images.example"+url);
                    }else{
                        list.add(url);
                    }
                }
                Intent intent=new Intent(context, ShowImageListActivity.class);
                // The viewer opens at the bound position, which indexes the same list because the
                // list holds one entry per picture, in order.
                intent.putExtra("position",position);
                intent.putStringArrayListExtra("list",list);
                context.startActivity(intent);
            }
        });
    }


    /**
     * Reads the full display width from the host's window manager; every tile in this grid is
     * sized from it.
     */
    private int getW(OrderCaseAty aty) {
        WindowManager wm = aty.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        return width;
    }
    @Override
    public int getItemCount() {
        return addlist.size()+1;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        @ViewInject(R.id.iv_add)
        private ImageView iv_add;
        @ViewInject(R.id.imageDelete)
        private ImageView imageDelete;
        public ViewHolder(@NonNull View view){
            super(view);
            ViewUtils.inject(this,view);
        }
    }

    /**
     * Opens the viewer for a given list and start index; the list goes in as a Serializable extra
     * under the same keys the click handler uses.
     */
    protected void imageBrower(int position, ArrayList<String> images) {
        Intent intent = new Intent(context, ShowImageListActivity.class);
        intent.putExtra("list", images);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an item's id changes when items before it are removed.
        return position;
    }
}

/*
 * Shows locally chosen pictures as a grid of square tiles, plus a trailing tile for adding more,
 * inside one of two task order screens. The position equal to the list size is the add tile, in
 * both binding and click handling. Taps on the add tile and on a picture's delete badge go to
 * whichever of the two host activities the context is. Any other context gets no add or delete
 * action. Tapping a picture opens the full-size viewer on the same list. The host must call
 * notifyDataSetChanged after changing the list it shares with the adapter.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import com.fenrinix.autorescue.driver.bigimage.ShowImageListActivity;
import com.fenrinix.autorescue.driver.taks.TaksIsStartOrderAty;
import com.fenrinix.autorescue.driver.taks.TaksOrderAty;

import java.util.ArrayList;
import java.util.List;

public class ImageaddAdapter extends RecyclerView.Adapter<ImageaddAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;

    interface OnItemClickListener{
        void onListener(int position);
    }
   private List<String> addlist;
    private LayoutInflater inflater;
    private Context context;
    public ImageaddAdapter(Context context, List<String> addlist) {
        this.context=context;
        // A null list becomes an empty one, so the size checks in binding and clicks never see
        // null.
        this.addlist=addlist!=null?addlist:new ArrayList<>();
        this.inflater= LayoutInflater.from(context);
    }
    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list appear
     * on the next bind. A null list is taken as empty.
     */
    public void notifyDataSetChanged(List<String> list) {
        this.addlist = list != null ? list : new ArrayList<>();
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
       View itemView=inflater.inflate(R.layout.item_image_add,viewGroup,false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Tiles are a quarter of the screen width less 20 px, e.g. (1080 - 20) / 4 = 265 px on a
        // 1080 px screen.
        int width=getW(context)-20;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 4,width / 4);
        holder.iv_add.setLayoutParams(params);
        if (position == addlist.size()) {
            Log.i("result","--------------1111111----qqqqq----");
            holder.imageDelete.setVisibility(View.GONE);
            holder.iv_add.setImageResource(R.mipmap.ic_addimg);
        } else {
            String path = addlist.get(position);
            // Every picture tile shows its delete badge and the add tile hides it, so a recycled
            // view always gets an explicit state.
            holder.imageDelete.setVisibility(View.VISIBLE);
            Glide.with(context).load(path).into(holder.iv_add);
        }
        holder.itemView.setOnClickListener(view -> {
            Log.i("result","result-----"+holder.getAdapterPosition()+"----result------"+addlist.size());
            if (holder.getAdapterPosition() == addlist.size()) {
                // Permission requests go only to the two known host types; from any other context,
                // tapping the add tile does nothing.
                if(context instanceof TaksIsStartOrderAty){
                    ((TaksIsStartOrderAty)context).checkRunTimePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                }else if(context instanceof TaksOrderAty){
                    ((TaksOrderAty)context).checkRunTimePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                }
            } else {
                // 跳到大图浏览 URLs
                Intent intent=new Intent(context, ShowImageListActivity.class);
                // The position is read at click time, so it matches the current list after
                // deletions.
                intent.putExtra("position",holder.getAdapterPosition());
                // The cast needs the list to be an ArrayList. A null passed to the constructor or
                // to notifyDataSetChanged is replaced by one, but another List type throws here.
                intent.putStringArrayListExtra("list", (ArrayList<String>) addlist);
                context.startActivity(intent);
            }
        });
        holder.imageDelete.setOnClickListener(view -> {

                // Deletion is left to the host, which receives the current adapter position; this
                // adapter changes nothing on its own until it is notified.
                if(context instanceof TaksIsStartOrderAty){
                    ((TaksIsStartOrderAty)context).deleteImageView(holder.getAdapterPosition());
                }else if(context instanceof TaksOrderAty){
                    ((TaksOrderAty)context).deleteImageView(holder.getAdapterPosition());
                }

        });
    }

    private int getW(Context context) {
        // The context must be an Activity, since it is cast to reach its window manager.
        WindowManager wm = ((Activity) context).getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        return width;
    }
    @Override
    public int getItemCount() {
        // The extra 1 is the add tile, which is present even when the list is empty.
        return addlist!=null?addlist.size()+1:1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        @ViewInject(R.id.iv_add)
        private ImageView iv_add;
        @ViewInject(R.id.imageDelete)
        private ImageView imageDelete;
        public ViewHolder(@NonNull View view){
            super(view);
            ViewUtils.inject(this,view);
        }
    }


    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a picture before them is deleted.
        return position;
    }
}

/*
 * Drives a RecyclerView of order photos inside OrderCaseAty, with one extra trailing cell that
 * acts as an add button. Photo cells load an Info's picture, prefixing relative server paths with
 * the base address, and show or hide a delete icon according to picCode. The trailing cell shows
 * the add image unless orderType equals the refused status text. Taps call back into the owning
 * activity: delete calls deletePic, the add cell requests storage and camera permissions, and a
 * photo tap opens ShowImageListActivity with every picture address.
 */
package com.fenrinix.autorescue.driver.adapter;

import android.Manifest;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ImageBuAdapter extends RecyclerView.Adapter<ImageBuAdapter.ViewHolder> {

    private List<Info> addlist;
    private LayoutInflater inflater;
    private OrderCaseAty context;
    /**
     * Starts empty, which keeps the add cell visible. Setting it to the refused status text hides
     * the add cell at the next bind.
     */
    private String orderType = "";

    public ImageBuAdapter(OrderCaseAty context, List<Info> list) {
        this.addlist = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Points the adapter at the given list without copying it, and redraws every cell, including
     * the trailing add cell.
     */
    public void notifyDataSetChanged(List<Info> list) {
        this.addlist = list;
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_image_add, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The cell side is the screen width minus 30 px, divided by four with integer division:
        // 1080 px gives (1080 - 30) / 4 = 262 px.
        int width = (getW(context) - 2 * 15) / 4;
        holder.iv_add.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        // A position equal to the list size is the trailing add cell that getItemCount adds. It
        // never shows the delete icon.
        if (position == addlist.size()) {
            if (getOrderType().equals("已拒单")) {
                holder.iv_add.setVisibility(View.GONE);
            } else {
                holder.iv_add.setVisibility(View.VISIBLE);
                Glide.with(context).load(R.mipmap.ic_addimg).into(holder.iv_add);
            }

            holder.imageDelete.setVisibility(View.GONE);


        } else {
            Info info = addlist.get(position);
            String url = info.getPicUrl();
            int picCode = info.getPicCode();
            // picCode 1 hides the delete icon and picCode 2 shows it. Any other code keeps the
            // visibility the recycled cell already had.
            if (picCode == 1) {
                holder.imageDelete.setVisibility(View.GONE);
            } else if (picCode == 2) {
                holder.imageDelete.setVisibility(View.VISIBLE);
            }

            Log.i("result", "result----img------" + "http://rescue-api.example" + url);
            // isNet 1 marks a server image: a full http address loads as it is, and a relative
            // path gets the base address. Any other value is a local capture path, which is loaded
            // directly.
            if (info.getIsNet() == 1) {
                /**
                 * getIsNet判断图片是否是网络图片
                 */
                if (url.startsWith("http")) {
                    Glide.with(context).load(url).into(holder.iv_add);
                } else {
                    Glide.with(context).load("http://rescue-api.example" + url).into(holder.iv_add);
                }
            } else {
                //本地图片，显示拍照结果
                Glide.with(context).load(url).into(holder.iv_add);
            }
        }
        //单张删除
        holder.imageDelete.setOnClickListener(view ->
                context.deletePic(1,holder.getAdapterPosition()));

        // Both tap handlers read getAdapterPosition when tapped, so the add-cell check follows the
        // cell's current position. Delete passes 1 to deletePic along with that position.
        holder.itemView.setOnClickListener(view -> {
            //点击事件
            if (holder.getAdapterPosition() == addlist.size()) {
                // Sets the activity's type to 3, then asks checkRunTimePermissions for external
                // storage write and read and for the camera.
                context.type = 3;
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA};

                context.checkRunTimePermissions(permissions);

            } else {
                //预览图片
                Intent intent = new Intent(context, ShowImageListActivity.class);
                // The bind-time position becomes the viewer's starting index. Because the add cell
                // is last, each photo's position matches its index in the address list built
                // below.
                intent.putExtra("position", position);
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < addlist.size(); i++) {
                    Info info = addlist.get(i);
                    String url = info.getPicUrl();
                    // Backslashes and double quotes are removed from each address, so
                    // \"/img/a.jpg\" becomes /img/a.jpg before any base address is added.
                    if (url.contains("\\")) {
                        url = url.replace("\\", "");
                    }
                    if (url.contains("\"")) {
                        url = url.replace("\"", "");
                    }
                    // Relative server paths get the base address here; absolute ones are kept.
                    if (info.getIsNet() == 1 && !url.startsWith("http")) {
                        url = "http://rescue-api.example" + url;
                        list.add(url);
                    } else {
                        list.add(url);
                    }
                }
                intent.putStringArrayListExtra("list", list);
                context.startActivity(intent);
            }

        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.iv_add)
        private ImageView iv_add;
        @ViewInject(R.id.imageDelete)
        private ImageView imageDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);
        }
    }


    private int getW(OrderCaseAty context) {

        // Returns the default display's width in pixels, taken from the activity's window manager.
        return context.getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public int getItemCount() {
        // The count is one more than the number of photos, for the add cell, so an empty list
        // still shows the add cell.
        return addlist.size() + 1;
    }

    /**
     * 打开图片查看器
     *
     * @param position
     * @param images
     *         路径
     */
    protected void imageBrower(int position, ArrayList<String> images) {
        Intent intent = new Intent(context, ShowImageListActivity.class);
        intent.putExtra("list", images);
        intent.putExtra("position", position);
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}

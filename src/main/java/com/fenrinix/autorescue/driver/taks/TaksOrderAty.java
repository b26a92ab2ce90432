/*
 * Drives the screen where a driver completes a rescue order: it gathers site photos and three
 * signatures (vehicle side, attendant, receiver), uploads each one as soon as it is picked, and
 * submits the completion report. Every upload goes through Order.uploads with a listener from
 * forType, and onHttpSucceed files the returned id into picIdList/addlist or one of the three
 * signature ids according to imageType. Location fixes from MapLocation keep longitude, latitude
 * and address current for the report. The finish button checks that photos and all three signature
 * ids exist before calling User.accomplish, and a 200 reply opens FinishTaskAty with the updated
 * JoupInfo.
 */
package com.fenrinix.autorescue.driver.taks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.android.net.OnHttpListener;
import com.bumptech.glide.Glide;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.adapter.ImageaddAdapter;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.Order;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.photo.ChoosePicPop;
import com.fenrinix.autorescue.driver.utils.BitmapUtils;
import com.fenrinix.autorescue.driver.utils.FileUtils;
import com.fenrinix.autorescue.driver.utils.MapLocation;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

/**
 * Receives location fixes itself as AMapLocationListener, and is the target of upload and report
 * replies through the inherited onHttpSucceed/onHttpFailure.
 */
public class TaksOrderAty extends BaseAty implements AMapLocationListener {

    @ViewInject(R.id.addRecyclerView)
    private RecyclerView addRecyclerView;//图片gridview
    @ViewInject(R.id.iv_back)
    ImageView imageBack;
    @ViewInject(R.id.bt_finish)
    private Button bt_finish;//完成任务
    @ViewInject(R.id.imageViewSign)
    ImageView imageViewSign;//车方照片

    @ViewInject(R.id.imageViewSign2)
    ImageView imageViewSign2;//服务员照片
    @ViewInject(R.id.imageViewSign3)
    ImageView imageViewSign3;//接车人照片
    @ViewInject(R.id.iv_car)
    private ImageView iv_car;//圈选车方签字
    @ViewInject(R.id.iv_waiter)
    private ImageView iv_waiter;//圈选服务员签字
    @ViewInject(R.id.iv_order)
    private ImageView iv_order;//圈选接车人签字
    @ViewInject(R.id.tv_gongli)
    private TextView tv_gongli;//公里数
    @ViewInject(R.id.etTextOption)
    EditText etTextOption;
    /**
     * 当前页面传过来的值
     */
    JoupInfo joupInfo;
    /**
     * 判断图片 1 上传图片 ，2 车方签名 ，3服务员签名，4接车人签名
     */
    private int imageType = 1;
    /**
     * 车方图片id
     */
    private String carImageId = "";
    /**
     * 服务员图片id
     */
    private String waiterImageId = "";
    /**
     * 接车人图片id
     */
    private String peopleImageId = "";
    /**
     * Shows addlist in a four-column grid; it is notified whenever addlist gains or loses an
     * entry.
     */
    private ImageaddAdapter terminusImageAddAdapter;
    private List<String> addlist;
    /**
     * Server ids of uploaded site photos, index-aligned with addlist because onHttpSucceed appends
     * to both in the same branch; getIcon joins them for the report.
     */
    List<String> picIdList = new ArrayList<>();
    /**
     * 订单id
     */
    private String orderId;
    /**
     * Kept from the signature screens' returned paths; after upload only the returned ids are used
     * for the report.
     */
    private File carFile;
    private File waiterFile;
    private File peopleFile;

    /**
     * 地址
     */
    private String address;
    /**
     * 高德地图定位服务类
     */
    private MapLocation mapLocation;
    //经度
    private double logintude;
    //纬度
    private double latitude;
    /**
     * Filled from the accomplish reply's nested data and copied into joupInfo before FinishTaskAty
     * starts; if a reply carries no data they keep earlier values, null at first.
     */
    private String time;
    private String destination;
    private String start_time;
    private String typeid;


    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_task_start;
    }


    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        //一般的手机的状态栏文字和图标都是白色的, 可如果你的应用也是纯白色的, 或导致状态栏文字看不清
        //所以如果你是这种情况,请使用以下代码, 设置状态使用深色文字图标风格, 否则你可以选择性注释掉这个if内容
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
        //如果你需要给根布局添加padding
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        //设置状态栏颜色
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        //传true则为黑色字体
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        //通过传递的参数获取数据
        joupInfo = getIntent().getParcelableExtra("joupInfo");
        // Reads joupInfo straight after getParcelableExtra, so the screen needs a JoupInfo under
        // "joupInfo" in its launch intent.
        orderId = joupInfo.getOrderId();
        String mileage = joupInfo.getMileage();
        if (!mileage.equals("")) {
            // A mileage containing the unit has its last two characters dropped, e.g. "12.5公里"
            // shows "12.5"; the unit is assumed to sit at the end.
            if (mileage.contains("公里")) {
                tv_gongli.setText(mileage.substring(0, mileage.length() - 2));
            } else {
                tv_gongli.setText(mileage);
            }
        } else {
            tv_gongli.setText("");
        }
        // Starts as the order's destination address, so the report still has an address if no fix
        // with a non-empty address arrives.
        address = joupInfo.getMudidiAddress();
        // Must exist before initRecyclerView, which hands this list to the adapter.
        addlist = new ArrayList<>();
        //开始定位
        mapLocation = new MapLocation();
        // init, listener and start run in this order, so fixes reach onLocationChanged from then
        // until onDestroy stops positioning.
        mapLocation.init(this);
        mapLocation.setLocationListener(this);
        mapLocation.start();
        //上传图片GridView
        initRecyclerView();

        // Handled here because iv_back is not among the ids bound by the @OnClick on onClick.
        imageBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Positioning stops with the screen, so no fix reaches it once finished.
        mapLocation.stop();
    }
    private void initRecyclerView() {
        addRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        terminusImageAddAdapter = new ImageaddAdapter(this, addlist);
        addRecyclerView.setAdapter(terminusImageAddAdapter);
    }

    /**
     * Removes the same index from both lists so each displayed photo stays paired with its upload
     * id; a photo removed here is no longer sent in the report.
     */
    public void deleteImageView(int position) {
        picIdList.remove(position);
        addlist.remove(position);
        terminusImageAddAdapter.notifyDataSetChanged();
    }
    /**
     * 高德地图定位
     *
     * @param aMapLocation
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Each fix overwrites the last, so the report carries the most recent position; until the
        // first fix both stay 0.0.
        logintude = aMapLocation.getLongitude();
        latitude = aMapLocation.getLatitude();
        String locatedAddress = aMapLocation.getAddress();
        // An empty address leaves the previous one in place instead of blanking it.
        if (!locatedAddress.equals("")) {
            address = locatedAddress;
        }
    }
    @OnClick({R.id.ll_car, R.id.ll_waiter, R.id.ll_people, R.id.bt_finish})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_finish://完成任务
                // Checks run in a fixed order (photos, vehicle side, attendant, receiver) and the
                // first missing item shows its toast and stops submission.
                String uid = getUserInfo().get("uid");
                String picId = getIcon();
                // getIcon returns an empty string when picIdList is empty, which counts as no
                // photo uploaded.
                if (picId.equals("")) {
                    showToast("请上传拍照图片!!");
                    return;
                }
                if (carImageId.equals("")) {
                    showToast("请让车方签名!!");
                    return;
                }
                if (waiterImageId.equals("")) {
                    showToast("请让服务员签名!!");
                    return;
                }
                if (peopleImageId.equals("")) {
                    showToast("请让接车人签名!!");
                    return;
                }
                String content = etTextOption.getText().toString();
                // Coordinates go as decimal strings, "0.0" if no fix has come yet; the reply is
                // handled in onHttpSucceed under the accomplish URL.
                new User().accomplish(uid, "2", picId, orderId, carImageId, waiterImageId, peopleImageId, String.valueOf(logintude), String.valueOf(latitude), address, content, "5", this);
                // Shown right after the request is sent, while the reply is awaited.
                showLoadDialog();
                break;
            case R.id.ll_car://车方签字
                // Request codes 9, 10 and 11 pick the signature slot in onActivityResult, which
                // maps them to imageType 2, 3 and 4.
                startActivityForResult(SignAty.class, null, 9);
                break;
            case R.id.ll_waiter://服务员签字
                startActivityForResult(SignAty.class, null, 10);
                break;
            case R.id.ll_people://接车人签字
                startActivityForResult(SignAty.class, null, 11);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Signature results land here; codes 7777 and 8888 fall to the default branch and are
        // handled by the separate checks below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9://车方确认
                    // SignAty returns the saved signature image under "path".
                    String imagepath = data.getStringExtra("path");
                    imageType = 2;
                    carFile = new File(imagepath);
                    // imageType is set before forType is called because forType captures it; the
                    // preview and tick are set at once, before the upload replies.
                    new Order().uploads(carFile, forType());
                    Glide.with(this).load(imagepath).into(imageViewSign);
                    iv_car.setImageResource(R.drawable.ic_select);
                    break;
                case 10://服务员
                    String imagepath2 = data.getStringExtra("path");
                    imageType = 3;
                    waiterFile = new File(imagepath2);
                    new Order().uploads(waiterFile, forType());
                    iv_waiter.setImageResource(R.drawable.ic_select);
                    Glide.with(this).load(imagepath2).into(imageViewSign2);
                    break;
                case 11://接车人
                    String imagepath3 = data.getStringExtra("path");
                    imageType = 4;
                    peopleFile = new File(imagepath3);
                    new Order().uploads(peopleFile, forType());
                    iv_order.setImageResource(R.drawable.ic_select);
                    Glide.with(this).load(imagepath3).into(imageViewSign3);
                    break;
                default:
                    break;
            }

        }

        // Both the single-file and the multi-select results upload as type 1 site photos.
        if (requestCode == 7777 && resultCode == RESULT_OK) {

            // Uploads whatever file FileUtils.getImageFile returns for this result.
            File f = FileUtils.getImageFile();

            imageType = 1;
            new Order().uploads(f, forType());
        } else if (requestCode == 8888 && resultCode == RESULT_OK) {
            //これは、複数のファイルを取得する
            List<Uri> uriList = data.getParcelableArrayListExtra(Intent.EXTRA_RETURN_RESULT);
            // Each Uri becomes its own upload with its own listener, so replies may arrive in any
            // order and each one appends one photo.
            imageType = 1;
            for (Uri uri : uriList) {
                new Order().uploads(new File(uri.getPath()), forType());

            }
        }
    }
    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void setAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onRequestPermissionsSucceed(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsSucceed(requestCode, permissions, grantResults);
        // The picker pops up only after permissions are granted; a denial shows a toast in
        // onRequestPermissionsFailed instead.
        ChoosePicPop choosePicPop = new ChoosePicPop(TaksOrderAty.this);
        choosePicPop.show(addRecyclerView);
        // Dims the window while the popup shows; each of the three choices puts alpha back to 1.0
        // before dismissing.
        setAlpha(0.6f);
        choosePicPop.setOnCheckListener(new ChoosePicPop.OnCheckListener() {
            @Override
            public void onCamera() {
                // Camera shots are cropped by the library's own cropper to an 800 by 800 output
                // before takeSuccess receives them.
                CropOptions cropOptions = new CropOptions.Builder().
                        setWithOwnCrop(true).setOutputX(800).setOutputY(800).create();
                Uri imageUrl = FileUtils.getImageUrl(TaksOrderAty.this);
                Log.i("result", "-------------------------" + new File(imageUrl.getPath()).exists());
                takePhoto.onPickFromCaptureWithCrop(imageUrl, cropOptions);  //带有裁剪，框架使用本地相机
                setAlpha(1.0f);
                choosePicPop.dismiss();
            }

            @Override
            public void onPhoto() {
                // Lets the gallery return up to 8 images at once.
                takePhoto.onPickMultiple(8);  //相册多选
                setAlpha(1.0f);
                choosePicPop.dismiss();
            }

            @Override
            public void onCancel() {
                setAlpha(1.0f);
                choosePicPop.dismiss();
            }
        });
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Images from the photo library are always site photos, so each upload is filed as type 1.
        imageType = 1;
        ArrayList<TImage> images = result.getImages();
        Log.i("result", "result图片数量--------" + images.get(0).getOriginalPath());
        Log.i("result", "-----------------" + new File(images.get(0).getOriginalPath()).exists());

        // Runs after the first image's path is logged, so the result is expected to hold at least
        // one image.
        compressPhotoSend(images);
    }

    /**
     * 压缩图片，并上传原图到服务器
     *
     * @param images
     */
    private void compressPhotoSend(ArrayList<TImage> images) {
        // Each image is compressed to a new file whose path is only logged, then the original file
        // is uploaded.
        int size = images.size();
        for (int i=0;i<size;i++){
            //压缩图片
            String newPath = BitmapUtils.compressImageAndSave(getApplicationContext(), images.get(i).getOriginalPath(), false);
            String originalPath = images.get(i).getOriginalPath();
            File f = new File(originalPath);
            Log.i("result", "newPath------------" + newPath);
            //上传原图
            new Order().uploads(f, forType());
        }
    }

    @Override
    public void onRequestPermissionsFailed(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsFailed(requestCode, permissions, grantResults);
        showToast("你没有开启相关权限");
    }


    @Override
    public void onImageSelectSucceed(Uri imageUri) {
        super.onImageSelectSucceed(imageUri);
        String path = imageUri.getPath();

        imageType = 1;
        new Order().uploads(new File(path), forType());
    }

    /**
     * The listener for an upload started now: its reply is filed under the imageType set for this
     * upload, whatever upload was started after it.
     */
    private OnHttpListener forType() {
        // Copies the field now, so the listener still knows this upload's type after later uploads
        // change imageType; on failure nothing is restored.
        int type = imageType;
        return new OnHttpListener() {
            @Override
            public void onHttpSucceed(HttpResponse response) {
                imageType = type;
                TaksOrderAty.this.onHttpSucceed(response);
            }

            @Override
            public void onHttpFailure(HttpResponse response) {
                TaksOrderAty.this.onHttpFailure(response);
            }
        };
    }

    /**
     * 获取上传图片id array
     *
     * @return 以逗号分隔的图片id
     */
    private String getIcon() {
        // Joins ids with commas and no trailing comma, e.g. ["12","15","20"] gives "12,15,20"; one
        // id gives "12" and none gives "".
        StringBuilder ids = new StringBuilder();
        // 把所有图片id拼接成字符串
        int count = picIdList.size();
        for (int i = 0; i < count; i++) {
            String id = picIdList.get(i);
            ids.append(id);
            if (i < count - 1) {
                ids.append(",");
            }
        }
        return ids.toString();
    }


    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        // Replies from uploads and from the accomplish report all arrive here and are told apart
        // by their request URL.
        String url = response.url();
        Map<String, String> jsonObject = JsonParser.parseJSONObject(response.body());
        String code = jsonObject.get("code");
        String msg = jsonObject.get("msg");
        // A missing msg becomes empty so the error toast below always has text.
        if (msg == null) msg = "";
        // Any code other than "200" only shows msg; no slot or list changes.
        if (code.equals("200")) {
            if (url.contains("/App/Public/uploads")) {
                String pic = jsonObject.get("pic");
                String id = jsonObject.get("id");
                // The slot is picked by imageType, which forType sets back to the type of the
                // upload that answered.
                switch (imageType) {
                    case 1:
                        // The returned pic is appended to a fixed host to make the display URL,
                        // and the id is added in the same step so both lists stay aligned.
                        addlist.add("https://api.example" + pic);
                        terminusImageAddAdapter.notifyDataSetChanged();
                        picIdList.add(id);
                        break;
                    case 2:
                        carImageId = id;
                        break;
                    case 3:
                        waiterImageId = id;
                        break;
                    case 4:
                        peopleImageId = id;
                        break;
                }

            }
            // The report reply nests its details as a JSON string under "data", which is parsed a
            // second time.
            if (url.contains("/App/report/accomplish")) {
                /**
                 * 解析数据
                 */
                String data = jsonObject.get("data");
                if (data != null && !data.equals("")) {
                    Map<String, String> accomplishData = JsonParser.parseJSONObject(data);
                    time = accomplishData.get("time");
                    destination = accomplishData.get("destination");
                    start_time = accomplishData.get("start_time");
                    typeid = accomplishData.get("typeid");
                }
                // With no destination in the reply, the located or order address is used, e.g. an
                // empty destination becomes the last non-empty fix address.
                if (destination == null || destination.equals("")) {
                    destination =address;
                }
                Bundle bundle = new Bundle();
                // The report results are written into the same JoupInfo received at launch and
                // passed on whole to the next screen.
                joupInfo.setTypeid(typeid);
                joupInfo.setTime(time);
                joupInfo.setStart_time(start_time);
                joupInfo.setDestination(destination);
                bundle.putParcelable("joupInfo", joupInfo);
                startActivity(FinishTaskAty.class, bundle);
                // Finishing removes this screen from the back stack, so returning from
                // FinishTaskAty cannot submit the same order again.
                finish();
            }

        } else {
            showToast(msg);
        }
    }
}

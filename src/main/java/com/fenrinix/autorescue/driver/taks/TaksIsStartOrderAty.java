/*
 * Screen where the driver starts an accepted tow or rescue order, or reports it as not rescued.
 * onPrepare reads the order from the launching intent and picks the tow or rescue mode. Each photo
 * taken or picked is uploaded on its own; each successful upload appends the returned id to
 * picIdList and the image URL to addlist, which the grid shows. The start button joins the ids
 * into one string and sends the start request with the pickup and destination coordinates. A
 * successful reply with a data object opens a dialog that hands the order on to TakingOrderAty.
 * The cancel button instead sends a reason code picked in a dialog.
 */
package com.fenrinix.autorescue.driver.taks;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.annotation.OnClick;
import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.MainAty;
import com.fenrinix.autorescue.driver.R;
import com.fenrinix.autorescue.driver.adapter.ImageaddAdapter;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.api.Order;
import com.fenrinix.autorescue.driver.api.User;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.photo.ChoosePicPop;
import com.fenrinix.autorescue.driver.utils.BitmapUtils;
import com.fenrinix.autorescue.driver.utils.FileUtils;
import com.fenrinix.autorescue.driver.utils.StatusBarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始接单-修车师傅
 */
public class TaksIsStartOrderAty extends BaseAty {


    @ViewInject(R.id.bt_cancel)
    private Button bt_cancel;
    @ViewInject(R.id.bt_start)
    private Button bt_start;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.tv_car)
    private TextView tv_car;
    @ViewInject(R.id.tv_njd)
    private TextView tv_njd;
    @ViewInject(R.id.iv_car)
    private ImageView iv_car;
    @ViewInject(R.id.iv_waiter)
    private ImageView iv_waiter;
    @ViewInject(R.id.iv_order)
    private ImageView iv_order;
    @ViewInject(R.id.iv_signature_car)
    private ImageView iv_signature_car;
    @ViewInject(R.id.iv_signature_waiter)
    private ImageView iv_signature_waiter;
    @ViewInject(R.id.iv_signature_owner)
    private ImageView iv_signature_owner;
    @ViewInject(R.id.ll_people)
    private LinearLayout ll_people;
    @ViewInject(R.id.ll_destination)
    private LinearLayout ll_destination;
    @ViewInject(R.id.ll_waiter)
    private LinearLayout ll_waiter;
    @ViewInject(R.id.ll_car)
    private LinearLayout ll_car;
    @ViewInject(R.id.et_context)
    private EditText et_context;
    @ViewInject(R.id.carimgRecyclerView)
    private RecyclerView carimgRecyclerView;
    /**
     * Order type from the JoupInfo; "1" selects tow mode in onPrepare, and any other value selects
     * rescue mode.
     */
    String hot;
    @ViewInject(R.id.tvSignTi)
    TextView tvSignTi;

    @ViewInject(R.id.linearSign)
    LinearLayout linearSign;
    @ViewInject(R.id.linearSign2)
    LinearLayout linearSign2;
    /**
     * Order passed in by the launching intent. onPrepare, onClick and showDialog all read it, so
     * it must be set before any click is handled.
     */
    JoupInfo joupInfo;
    private ArrayAdapter<String> arr_adapter;
    private List<String> data_list;
    // 照片
    private ImageaddAdapter imageaddAdapter;
    /**
     * Image URLs shown in the grid, kept index-aligned with picIdList. Both lists grow together on
     * each upload and shrink together in deleteImageView.
     */
    private List<String> addlist = new ArrayList<>();
    // 图片id数组
    private List<String> picIdList = new ArrayList<>();
    // 经纬度
    private String dimensionality1;//纬度
    /**
     * Start coordinates copied from the order in onPrepare. They are sent as the current position
     * in the start request.
     */
    private String longitude1;//经度

    String muDidiAddress;
    // 其他信息
    private String content;
    // 订单id
    private String orderId;
    // 地址
    String site = "";
    /**
     * Reason code for the not-rescued request, set by the spinner listener in unRecue. It is "15"
     * to "18", matching the four options in list order.
     */
    private String number;

    /**
     * 用户id
     */
    private String uid;

    @Override
    protected int setContentLayoutById() {


        return R.layout.aty_task_starting;
    }

    /**
     * 类型：1 拖车，2 救援
     */
    int typeCode = 1;

    /**
     * Styles the status bar, builds the photo grid, then loads the order and configures the screen
     * for tow or rescue.
     */
    @Override
    protected void onPrepare() {
        super.onPrepare();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            //如果不支持设置深色风格 为了兼容总不能让状态栏白白的看不清, 于是设置一个状态栏颜色为半透明,
            //这样半透明+白=灰, 状态栏的文字能看得清
            StatusBarUtil.setStatusBarColor(this,0x55000000);
        }

        // The calls above are overridden here: the root view stops fitting system windows and the
        // bar is painted orange.
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.orange));
        //一般的界面颜色都是亮色系, 所以一般需要设置状态栏字体和图标为暗色, 若你的应用界面基本都是暗色系的颜色, 这里就设置为true
        StatusBarUtil.setStatusBarDarkTheme(this, false);


        // Cached for the start request sent from onClick.
        uid = getUserInfo().get("uid");
        // The adapter must exist before any upload reply arrives, because onHttpSucceed notifies
        // it.
        initPicList();
        Intent intent = getIntent();
        // The extra must be present. Every line below dereferences joupInfo.
        joupInfo = intent.getParcelableExtra("joupInfo");
        dimensionality1 = joupInfo.getStartLat();
        longitude1 = joupInfo.getStartLng();
        hot = joupInfo.getHot();
        site = joupInfo.getSite();// 地址
        // 判断拖车的类型
        if (hot.equals("1")) {
            // typeCode drives the branch in onClick. In both modes the destination row stays
            // visible and only the button label differs.
            typeCode = 1;
            ll_destination.setVisibility(View.VISIBLE);
            bt_start.setText("开始拖车");
        } else {
            typeCode = 2;
            ll_destination.setVisibility(View.VISIBLE);
            bt_start.setText("开始救援");
        }

        // The signature views are hidden in both modes.
        tvSignTi.setVisibility(View.GONE);
        linearSign.setVisibility(View.GONE);
        linearSign2.setVisibility(View.GONE);

    }

    // 上传图片布局适配
    private void initPicList() {
        // 添加车辆图片缩略图
        carimgRecyclerView.setNestedScrollingEnabled(false);
        // Four thumbnails per row. Nested scrolling is disabled above so the grid scrolls with its
        // parent.
        carimgRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        // The adapter is handed addlist itself, not a copy, so notifyDataSetChanged is enough to
        // show later additions and removals.
        imageaddAdapter = new ImageaddAdapter(TaksIsStartOrderAty.this, addlist);
        carimgRecyclerView.setAdapter(imageaddAdapter);
    }

    /**
     * 点击效果
     *
     * @param view view
     */
    @OnClick({R.id.iv_back,  R.id.bt_start, R.id.bt_cancel})
    private void onClick(View view) {
        // 订单id
        orderId = joupInfo.getOrderId();
        // 终点
        String longitude = joupInfo.getEndLng();// 经度
        // The end coordinates and orderId are read before the switch, so the cancel path later
        // sends the orderId captured here.
        String dimensionality = joupInfo.getEndLat();// 纬度
        String endSite = joupInfo.getSite();// 地址
        // 其他信息
        content = et_context.getText().toString();
        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.bt_start:// 开始
                // With ids "12", "34" and "56" this gives "12,34,56". With no uploads it gives "",
                // which triggers the upload prompt below.
                String files = buildPicStr();
                if (files.equals("")) {
                    showToast("请上传现场图片！！");
                } else {
                    // Start is refused until at least 8 upload ids have come back in picIdList.
                    if (picIdList.size() >= 8) {
                        // Tow mode needs a typed destination. Rescue mode sends an empty address
                        // instead.
                        if (typeCode == 1) {
                            // 点击开始,点击 开始拖车，修改主表状态,上传拖车车辆的经纬度
                            // 目的地
                            String addr = tv_njd.getText().toString();
                            if (!addr.equals("")) {
                                // In this call the fourth argument is "1", while the not-rescued
                                // call in unRecue passes "2". The reason code is null here, and
                                // this activity is the callback.
                                new User().start(uid, "2", orderId, "1",
                                        longitude1, dimensionality1, files, addr, longitude,
                                        dimensionality, null, content, "3",
                                        TaksIsStartOrderAty.this);
                                // The loading dialog is dismissed in onHttpSucceed when the start
                                // reply arrives.
                                showLoadDialog();

                            } else {
                                showToast("目的地不能为空！！");
                            }

                        } else if (typeCode == 2) {
                            // 点击开始救援，urrentLatitude	Y	当前师傅的经纬度
                            // certificate现场图片证件ID组
                            new User().start(uid, "2", orderId, "1",
                                    longitude1, dimensionality1, files, "",
                                    longitude, dimensionality, null, content, "3",
                                    TaksIsStartOrderAty.this);

                        }
                    } else {
                        showToast("至少上传8张现场图片!!");
                    }
                }


                break;
            // This opens the reason dialog. It sends nothing until its commit button is pressed.
            case R.id.bt_cancel:// 未施救
                unRecue();
                break;
        }
    }

    /**
     * 将上传的图片id拼接成串
     *
     * @return 返回图片串
     */
    private String buildPicStr() {
        // Joins picIdList in upload order with a comma between items and no trailing comma.
        StringBuilder builder = new StringBuilder();
        int size = picIdList.size();
        for (int i = 0; i < size; i++) {
            builder.append(picIdList.get(i));
            // The separator is skipped after the last index, so one id yields just that id.
            if (i < size - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Handles replies to both photo uploads and the start request, telling them apart by URL.
     * Replies whose code is not "200" are ignored.
     */
    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        String url = response.url();
        String result = response.body();
        // Parsed into a flat map to read the top-level code, msg, pic and id values.
        Map<String, String> map = JsonParser.parseJSONObject(result);
        String code = map.get("code");
        String msg = "";
        if (map.get("msg") != null) {
            msg = map.get("msg");
        }
        if (code != null && code.equals("200")) {

            // The id and URL are appended together so grid position i maps to id i.
            // deleteImageView relies on this.
            if (url.contains("/App/Public/uploads")) {
                String pic = map.get("pic");
                String id = map.get("id");
                picIdList.add(id);
                // The returned relative path is prefixed with the API host to form a loadable URL.
                addlist.add("https://api.example" + pic);
                imageaddAdapter.notifyDataSetChanged();
            }

            // The start reply is parsed again as a JSONObject to reach the nested data object with
            // the route coordinates.
            if (url.contains("/App/report/start")) {
                // 开始状态修改成功，可以进入导航界面  data/id
                dissDialog();
                String bodys = response.body();
                Log.i("result", "body-----------" + bodys);
                JSONObject json = null;
                try {
                    json = new JSONObject(bodys);
                    JSONObject bodyObj = json.optJSONObject("data");
                    if (bodyObj != null) {
                        String start_lng = bodyObj.optString("xc_longitude");
                        String start_lat = bodyObj.optString("xc_dimensionality");
                        String end_lng = bodyObj.optString("mdd_longitude");
                        String end_lat = bodyObj.optString("mdd_dimensionality");
                        // The pickup ("xc_") and destination ("mdd_") coordinates are only logged
                        // by showDialog. The dialog itself forwards joupInfo.
                        showDialog(start_lng, start_lat, end_lng, end_lat);
                    } else {
                        // A successful reply without data closes the screen without offering the
                        // next step.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the opacity of the whole window: 0.6 while the picker popup is open, back to 1 when it
     * closes.
     */
    private void setAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    // 图片选择弹窗
    @Override
    public void onRequestPermissionsSucceed(int requestCode, String[] permissions, int[] grantResults) {
        // Each successful permission grant opens the camera-or-gallery popup, anchored to the
        // photo grid.
        super.onRequestPermissionsSucceed(requestCode, permissions, grantResults);
        final ChoosePicPop choosePicPop = new ChoosePicPop(this);
        choosePicPop.show(carimgRecyclerView);
        setAlpha(0.6f);
        choosePicPop.setOnCheckListener(new ChoosePicPop.OnCheckListener() {
            @Override
            public void onCamera() {
                // The capture is cropped to 800 by 800 pixels in the library's own crop screen.
                CropOptions cropOptions = new CropOptions.Builder().setWithOwnCrop(true).setOutputX(800).setOutputY(800).create();
                takePhoto.onPickFromCaptureWithCrop(FileUtils.getImageUrl(TaksIsStartOrderAty.this), cropOptions);
                setAlpha(1f);
                choosePicPop.dismiss();

            }

            @Override
            public void onPhoto() {
                // The gallery picker allows up to 8 images per pick. Start needs at least 8 ids in
                // total, which may come from several picks.
                takePhoto.onPickMultiple(8);
                setAlpha(1f);
                choosePicPop.dismiss();
            }

            @Override
            public void onCancel() {
                setAlpha(1f);
                choosePicPop.dismiss();
            }
        });

        // This re-asserts the destination row's visibility each time the popup opens.
        ll_destination.setVisibility(View.VISIBLE);
    }

    @Override
    public void takeSuccess(TResult result) {
        // The library returns a list of images for both capture and multi-pick.
        ArrayList<TImage> images = result.getImages();
        // 完成拍照之后这里返回的图片对象是一个list
        Log.i("result", "result图片数量--------" + images.size());
        // Each image becomes a separate upload request, so the grid fills as the replies come
        // back, not all at once.
        compressPhotoSend(images);
    }

    // 压缩上传图片
    private void compressPhotoSend(ArrayList<TImage> images) {
        // For each image, a compressed copy is written and its path logged. The File built from
        // the original path is what is uploaded.
        int len = images.size();
        for (int i = 0; i < len; i++) {
            // 压缩后的新路径只用于打印，上传的是原图
            String newPath = BitmapUtils.compressImageAndSave(getApplicationContext(), images.get(i).getOriginalPath(), false);
            String originalPath = images.get(i).getOriginalPath();
            File file = new File(originalPath);
            Log.i("result", "newPath------------" + newPath);
            new Order().uploads(file, this);
        }
    }

    /**
     * Handles two result codes: 7777 uploads the single file at FileUtils.getImageFile(), and 8888
     * uploads each Uri returned in the extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //此处处理的是图片剪切的结果,并且返回图像结果到此处
        if (requestCode == 7777 && resultCode == RESULT_OK) {
            // The crop result is read from the shared file location, not from the result intent.
            File imageFile = FileUtils.getImageFile();
            Log.i("result", "result---file-----" + imageFile.exists());
            String path = imageFile.getAbsolutePath();
            new Order().uploads(new File(path), TaksIsStartOrderAty.this);

        } else if (requestCode == 8888 && resultCode == RESULT_OK) {
            // The picked Uris come back under this extra key; each is uploaded on its own and shown
            // once its upload succeeds.
            List<Uri> list = data.getParcelableArrayListExtra("android.intent.extra.RETURN_RESULT");
            // Each Uri path is uploaded separately. The thumbnails appear only as each upload
            // succeeds in onHttpSucceed.
            for (Uri uri : list) {
                String path = uri.getPath();
                new Order().uploads(new File(path), TaksIsStartOrderAty.this);
            }

        }
    }

    /**
     * A denial only shows a toast, and the picker popup is not opened.
     */
    @Override
    public void onRequestPermissionsFailed(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsFailed(requestCode, permissions, grantResults);
        showToast("你没有开启相关权限");
    }

    /**
     * A single selected image is uploaded the same way as camera and gallery results.
     */
    @Override
    public void onImageSelectSucceed(Uri imageUri) {
        super.onImageSelectSucceed(imageUri);
        String path = imageUri.getPath();
        new Order().uploads(new File(path), TaksIsStartOrderAty.this);
    }

    @Override
    public void onImageSelectFailed(String errorInfo) {
        super.onImageSelectFailed(errorInfo);
    }

    /**
     * Offers to continue the order. Continuing opens TakingOrderAty with the same joupInfo and
     * closes this screen. Rejecting only dismisses the dialog and leaves this screen open.
     */
    private void showDialog(String start_lng, String start_lat, String end_lng, String end_lat) {
        Log.i("result", "----" + start_lng + "-----" + start_lat + "-----" + end_lng + "-----" + end_lat);
        // Its content width is set below from the screen width.
        final Dialog dialog = new Dialog(this, R.style.Android_Theme_Dialog_Translucent_Background);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_start_recue, null, false);
        TextView takeing = inflate.findViewById(R.id.takeing);
        TextView reject = inflate.findViewById(R.id.reject);

        takeing.setOnClickListener(v ->{
            Bundle bundle = new Bundle();
            bundle.putParcelable("joupInfo",joupInfo);
            startActivity(TakingOrderAty.class,bundle);
            finish();

        });

        reject.setOnClickListener(v ->{
            dialog.dismiss();
        });


        // The width is 90 percent of the screen, truncated to an int. On a 1080-pixel screen, 1080
        // × 0.9 gives 972 pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        float rate = 0.9f;
        dialog.setContentView(inflate, new LinearLayout.LayoutParams((int) (w_screen * rate), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialog.show();

    }

    // 未施救弹窗
    private void unRecue() {
        // Dialog for reporting the order as not rescued. The spinner sets the number field, and
        // commit sends it with the typed note.
        final Dialog dialog = new Dialog(this, R.style.Android_Theme_Dialog_Translucent_Background);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_unrecue, null, false);
        Spinner spinner = inflate.findViewById(R.id.spinner);
        TextView inputEditReason = inflate.findViewById(R.id.inputEditReason);
        View bt_commit = inflate.findViewById(R.id.bt_commit);
        // The list is rebuilt on every open. Its order fixes the codes assigned in onItemSelected.
        data_list = new ArrayList<>();
        // 添加要在Spinner中展示的数据,建议在资源文件中配置
        data_list.add("现场车辆已经拖离");
        data_list.add("车辆能行走无需施救");
        data_list.add("现场拒绝施救");
        data_list.add("其它");

        // 配置适配器,这里是使用的默认提供的选项展示UI
        arr_adapter = new ArrayAdapter<>(TaksIsStartOrderAty.this, android.R.layout.simple_spinner_item, data_list);
        // 这个是选项列表展示的UI
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 加载适配器
        spinner.setAdapter(arr_adapter);

        // 配置选项选择监听
        // 设置监听方式
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // 根据选择的原因设置对应的编号
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected text is matched against the four option strings. The third option,
                // "现场拒绝施救", maps to "17".
                String resultSpinner = (String) spinner.getItemAtPosition(position);
                if (resultSpinner.equals("现场车辆已经拖离")) {
                    number = "15";
                }
                if (resultSpinner.equals("车辆能行走无需施救")) {
                    number = "16";
                }
                if (resultSpinner.equals("现场拒绝施救")) {
                    number = "17";
                }
                if (resultSpinner.equals("其它")) {
                    number = "18";
                    Log.i("result", "number----:" + number);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The uid is read again here instead of from the cached field, and the typed note
        // overwrites content.
        bt_commit.setOnClickListener(v ->{
            String uid = getUserInfo().get("uid");
            content = inputEditReason.getText().toString();
            // Only the reason code and note carry values; the coordinate, photo and address
            // arguments are null. The fourth argument is "2", unlike the start path.
            new User().start(uid, "2", orderId, "2",
                    null, null, null, null,
                    null, null, number, content, "3",
                    TaksIsStartOrderAty.this);
            // Navigation happens right after sending, without waiting for the reply. The reply
            // still goes to onHttpSucceed but matches the start URL branch.
            dialog.dismiss();
            startActivity(MainAty.class,null);
        });


        // The same 90-percent-width sizing as in showDialog.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        float rate = 0.9f;
        dialog.setContentView(inflate, new LinearLayout.LayoutParams((int) (w_screen * rate), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialog.show();
    }

    // 删除图片
    public void deleteImageView(int position) {
        // Removes the same position from both lists so the ids and thumbnails stay aligned, and
        // buildPicStr no longer includes the deleted photo.
        picIdList.remove(position);
        addlist.remove(position);
        imageaddAdapter.notifyDataSetChanged();
    }

}

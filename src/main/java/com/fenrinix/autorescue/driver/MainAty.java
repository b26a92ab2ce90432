/*
 * Runs the app's home screen with four bottom tabs and its self-update flow. Once the runtime
 * permissions are granted, it posts the installed version code to an update-check endpoint. A
 * main-thread handler then either adds the home fragment or offers to download a newer APK. The
 * download is queued with DownloadManager to Downloads/downLoad.apk, and its id is kept in
 * downLoadId. A receiver registered at queue time waits for that id to complete and checks that
 * the file has this app's package name and signatures. It then installs the file directly, or on
 * 8.0+ after a trip through the unknown-sources settings screen (request 555) that returns through
 * onActivityResult. The fields versionName, filePath, manager, downLoadId and apkUri carry state
 * between these steps.
 */
package com.fenrinix.autorescue.driver;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.FileProvider;

import com.android.annotation.ViewInject;
import com.android.json.JsonParser;
import com.android.net.HttpResponse;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.utils.HttpUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAty extends BaseAty implements RadioGroup.OnCheckedChangeListener {

    @ViewInject(R.id.fl_home)
    private FrameLayout fl_home;

    @ViewInject(R.id.rb_homepage)
    private RadioButton rb_homepage;

    @ViewInject(R.id.rb_addindent)
    private RadioButton rb_addindent;

    @ViewInject(R.id.rb_mymsg)
    private RadioButton rb_mymsg;

    @ViewInject(R.id.rb_mine)
    private RadioButton rb_mine;

    @ViewInject(R.id.rg)
    private RadioGroup rg;

    @Override
    protected int setContentLayoutById() {
        return R.layout.aty_homepage;
    }

    @Override
    protected int setFragmentContainerViewById() {
        // fl_home is named as the container view that the tab fragments are placed into.
        return R.id.fl_home;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();

        // Tab changes go to onCheckedChanged. The permission check that follows gates the update
        // check, because checkNew is only called from onRequestPermissionsSucceed.
        rg.setOnCheckedChangeListener(this);
        /**
         * 检查权限
         */
        checkRunTimePermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"});
    }

    @Override
    public void onRequestPermissionsSucceed(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsSucceed(requestCode, permissions, grantResults);
        // Every path that first adds the home fragment starts here, so the home page appears only
        // after the permissions succeed.
        checkNew();
    }

    /**
     * Reads this app's versionCode from PackageManager. If the lookup of its own package fails, 0
     * is returned and sent as the version code.
     */
    public int packageCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Filled from the update response in checkNew. filePath is the URL that downLoadApk fetches,
     * and versionName becomes the download's title.
     */
    String versionName;
    String filePath;

    /**
     * Sends the installed version code with fixed platform and type values, and keeps the loading
     * dialog up until one of the outcome branches closes it.
     */
    private void checkNew() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vsersion_code", packageCode(this));
            jsonObject.put("platform", "1");
            jsonObject.put("type", "2");
            showLoadDialog();
            // The handler is bound to the main looper, so the dialog, fragment and AlertDialog
            // calls inside it run on the UI thread. 12 is the request tag that handleMessage
            // compares with msg.what.
            HttpUtils.getInstance().postJson("http://updates.example/App/version/checkVersion", jsonObject.toString(), 12, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String result = msg.obj.toString();
                    if (msg.what == 12) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // There are three outcomes. An outer code other than 200 goes straight
                            // to home. For example, {"code":200,"data":{"code":"201"}} also goes
                            // to home with no prompt. Any other data code stores the version
                            // fields and shows the update prompt.
                            if (json.optInt("code") == 200) {
                                JSONObject data = json.optJSONObject("data");
                                // optString gives an empty string for a missing key, so a data
                                // object without code takes the else branch and shows the prompt.
                                String code = data.optString("code");
                                if (code != null && code.equals("201")) {
                                    dissDialog();
                                    addFragment(HomeFgt.class, null);

                                } else {
                                    versionName = data.optString("version_name");
                                    filePath = data.optString("file_url");
                                    // The loading dialog is left open here; both buttons of the
                                    // prompt close it.
                                    showAddApk();
                                }
                            } else {
                                dissDialog();
                                addFragment(HomeFgt.class, null);
                            }
                        } catch (JSONException e) {
                            // A malformed response body falls back to the home page so the user is
                            // not left behind the loading dialog.
                            e.printStackTrace();
                            dissDialog();
                            addFragment(HomeFgt.class, null);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // Reached only if a put throws, which happens before showLoadDialog, so no dialog is
            // open. The home fragment is not added on this path.
            e.printStackTrace();
        }

    }

    /**
     * Both buttons end by adding the home fragment and closing the loading dialog. Only the
     * positive one also queues the download.
     */
    private void showAddApk() {

        new AlertDialog.Builder(this).setMessage("存在新版本是否下载安装?").setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the file_url saved from the update response.
                downLoadApk(MainAty.this, filePath);
                dialog.dismiss();
                // 下载在后台进行，先进入首页
                addFragment(HomeFgt.class, null);
                dissDialog();
            }
        }).setNegativeButton("取消", (dialog, which) -> {
            addFragment(HomeFgt.class, null);
            dissDialog();
        }).show();
    }

    /**
     * manager is set when a download is queued. The receiver checks it for null before it touches
     * the download.
     */
    DownloadManager manager;
    File downLoadFile;

    /**
     * Queues a Wi-Fi-only download of the APK at path into the public Downloads directory, then
     * starts listening for its completion.
     */
    public void downLoadApk(Context context, String path) {
        Uri uri = Uri.parse(path);
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //只在wifi 网络下下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        // These request options need API 11, hence the version guard. The notification stays
        // visible after the download completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // The fixed file name here must match the name given to setDestinationInExternalPublicDir
        // below, or the deletion above would miss the earlier file.
        String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        downLoadFile = new File(downloadsDir, "downLoad.apk");
        Log.i("result", "下载文件路径----------" + downLoadFile.getPath());
        if (!downLoadFile.getParentFile().exists()) {
            downLoadFile.getParentFile().mkdirs();
        }
        // An earlier file under the same name would make DownloadManager save under another name.
        if (downLoadFile.exists()) {
            downLoadFile.delete();
        }
        // A non-zero id means an earlier download from this activity; it is removed so only the
        // newest task is tracked.
        if (downLoadId != 0) {
            clearCurrentTask(downLoadId);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "downLoad.apk");
        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        request.setTitle(versionName);
        request.setDescription("更新下载");
        // enqueue returns the id that the receiver later matches against EXTRA_DOWNLOAD_ID.
        downLoadId = manager.enqueue(request);
        // The receiver is registered after the id is stored, so any completion it sees can be
        // compared with this download.
        registerBroadcast();
    }

    /**
     * 0 marks that no download has been queued yet; downLoadApk uses this to skip clearing an
     * earlier task.
     */
    long downLoadId = 0;

    /**
     * Asks DownloadManager to remove the task, which cancels it if it is still running. An
     * IllegalArgumentException from the call is only logged.
     */
    public void clearCurrentTask(long currentDownloadId) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            downloadManager.remove(currentDownloadId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the APK URI to the system package installer as a new task, since the intent may start
     * outside this activity's task.
     */
    public void installApk(Uri path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The read grant lets the installer open the content URI that the receiver builds with
            // FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(path, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    DownLoadBroadcast downLoadBroadcast;

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downLoadBroadcast = new DownLoadBroadcast();
        registerReceiver(downLoadBroadcast, intentFilter);
    }

    /**
     * Clearing the field after unregistering makes a second call, or a call with no download
     * started, do nothing.
     */
    private void unregisterBroadcast() {
        if (downLoadBroadcast != null) {
            unregisterReceiver(downLoadBroadcast);
            downLoadBroadcast = null;
        }
    }

    /**
     * Listens for download-complete broadcasts and turns the matching finished download into an
     * install request.
     */
    private class DownLoadBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is absent. The check below rejects -1 and any id
            // other than the one this activity queued.
            long checkDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String action = intent.getAction();
            Uri uri = null;
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    if (downLoadId == checkDownloadId && checkDownloadId != -1) {
                        if (manager != null) {
                            //1 获取已下载完成的文件本地路径
                            File downFile = queryDownloadedApk(context, downLoadId);
                            // Stops without installing when the file is missing or fails the
                            // package-name and signature match with the installed app.
                            if (!isSignedLikeInstalledApp(context, downFile)) {
                                break;
                            }
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                uri = manager.getUriForDownloadedFile(downLoadId);
                            } else {
                                //2 7.0以后方法
                                uri = FileProvider.getUriForFile(context, getPackageName() + ".FileProvider", downFile);
                            }
                            if (uri != null) {
                                Log.i("result", "下载文件地址-----------" + uri.getPath());
                                // 8.0及以上先打开未知来源安装权限设置
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The URI is saved because the install has to wait until the
                                    // user comes back from the settings screen.
                                    apkUri = uri;
                                    startInstallPermissionSettingActivity();
                                } else {
                                    installApk(uri);
                                }
                            }
                        }
                    }
                    break;
                case DownloadManager.ACTION_NOTIFICATION_CLICKED:

                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps the receiver from outliving the activity.
        unregisterBroadcast();
    }

    /**
     * Set by the receiver on 8.0+ and read by onActivityResult when settings returns.
     */
    Uri apkUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从未知来源安装权限设置返回后，已允许则安装
        if (requestCode == 555 && getPackageManager().canRequestPackageInstalls()) {
            // This runs only when request 555 returns and the app may now install packages.
            // Otherwise the downloaded APK is left uninstalled.
            installApk(apkUri);
        }
    }

    private void startInstallPermissionSettingActivity() {
        // The package: URI opens the unknown-sources page for this app.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 555);
    }

    /**
     * Returns false when the file is null or missing, cannot be parsed, names another package, or
     * has no signatures. Otherwise it compares signatures with the installed app. For example, the
     * same package signed with a different key gives false.
     */
    private boolean isSignedLikeInstalledApp(Context context, File apk) {
        if (apk == null || !apk.exists()) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so the signature lists must
            // match in length and order.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null for id -1, when there is no successful row for the id, or when the row's local
     * URI is empty.
     */
    private File queryDownloadedApk(Context context, long id) {
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (id != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            // Because of the status filter, a download that is still running or has failed gives
            // no row, so null is returned.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        // The local URI is a file URI, and its path part becomes the File.
                        targetApkFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                // The cursor is closed whether or not a row was found.
                cur.close();
            }
        }
        return targetApkFile;
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each tab adds its own fragment into the fl_home container.
        switch (checkedId) {
            case R.id.rb_homepage:
                addFragment(HomeFgt.class, null);
                break;
            case R.id.rb_addindent:
                addFragment(FindTimeFgt.class, null);
                break;
            case R.id.rb_mymsg:
                addFragment(MineMsgFgt.class, null);
                break;
            case R.id.rb_mine:
                addFragment(HomeMineFgt.class, null);
                break;
        }
    }

    @Override
    public void onHttpRequest() {
        super.onHttpRequest();
    }

    @Override
    public void onHttpSucceed(HttpResponse response) {
        super.onHttpSucceed(response);
        Map<String, String> map = JsonParser.parseJSONObject(response.body());
        String code = map.get("code");
        String msg = map.get("msg");
        if (code.equals("200")) {

        }

    }


}

/*
 * Runs rescue orders through the driver's task screens against the test server: driving to the
 * scene, arriving, starting with scene photos, confirming mileage, collecting three signatures and
 * a destination photo, finishing, and paying or putting the order on account. Each test first
 * moves the order to the state it needs with direct form posts through call. It then opens the
 * screen with a bundle that joup builds from the server's copy of the order, so the screen starts
 * mid-flow without the earlier steps. Other tests cover orders without coordinates, location fixes
 * after destroy, closing an order as not rescued, refusals when the server state does not fit, and
 * permission prompts. Helpers fake swipes, photo picks, signing and permission answers.
 */
package com.fenrinix.autorescue.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.android.utils.DateUtils;
import com.fenrinix.autorescue.driver.api.JoupInfo;
import com.fenrinix.autorescue.driver.base.BaseAty;
import com.fenrinix.autorescue.driver.bigimage.ShowImageListActivity;
import com.fenrinix.autorescue.driver.order.OrderParticularsAty;
import com.fenrinix.autorescue.driver.taks.FinishOrderAty;
import com.fenrinix.autorescue.driver.taks.FinishTaskAty;
import com.fenrinix.autorescue.driver.taks.SignAty;
import com.fenrinix.autorescue.driver.taks.TakingOrderAty;
import com.fenrinix.autorescue.driver.taks.TaksIsStartOrderAty;
import com.fenrinix.autorescue.driver.taks.TaksOrderAty;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderFlowTest extends AppTest {

    @Test
    public void driveToSceneArriveAndStartRescue() throws Exception {
        loginAsDriver1();
        fix(29.530, 106.557);
        // The accept step is posted first so order 101 is in the state FinishOrderAty is opened
        // with.
        call("/App/report/send", "uid=1&type=2&id=101&status=1&state=0");
        Activity go = start(FinishOrderAty.class, joup("101", "1"));
        AlertDialog navi = ShadowAlertDialog.getLatestAlertDialog();
        // Before any route exists, the distance is the straight line from the fix to the scene, in
        // metres divided by 1000 and shown with two decimals.
        assertEquals(String.format(Locale.CHINA, "%.2f公里", distance(29.530, 106.557, 29.557, 106.577) / 1000), text(go, R.id.tv_distance));
        navi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The route content is stored as "points|metres", so a "|" means the upload has arrived.
        waitFor("route uploaded", () -> road("101").contains("|"));
        String[] road = road("101").split("\\|");
        // After routing, the distance shows the route length: 3456 metres becomes "3.46公里".
        assertEquals(String.format(Locale.CHINA, "%.2f公里", Integer.parseInt(road[1]) / 1000f), text(go, R.id.tv_distance));
        assertTrue(road[0].startsWith("[{\"lat\":29.5"));
        // Dragging the slider to 90% of its width triggers the arrival confirmation.
        swipe(go.findViewById(R.id.sr), 0.9f);
        Dialog sure = ShadowDialog.getLatestDialog();
        // The confirmation repeats the distance that is currently shown.
        assertEquals("你距离报案地点还有" + text(go, R.id.tv_distance) + ",是否确认已到达现场?", ((TextView) sure.findViewById(R.id.tvTextViewTi)).getText().toString());
        sure.findViewById(R.id.buttonSure).performClick();
        waitFor("scene", () -> "2".equals(order("101").get("state")));

        Activity scene = next(go);
        assertTrue(scene instanceof TaksIsStartOrderAty);
        assertEquals("开始救援", text(scene, R.id.bt_start));
        click(scene, R.id.bt_start);
        // Starting without scene photos is refused at once with a toast.
        assertEquals("请上传现场图片！！", ShadowToast.getTextOfLatestToast());
        Intent pick = choose(scene, R.id.carimgRecyclerView, 1);
        ClipData clip = null;
        // Eight JPEGs are returned the way a multi-select pick returns them: the first file
        // creates the ClipData and each later file is added as an item.
        for (int i = 0; i < 8; i++) {
            File f = new File(app.getCacheDir(), "scene" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(f)) {
                jpeg(out);
            }
            Uri uri = Uri.fromFile(f);
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        returnResult(scene, pick, Activity.RESULT_OK, picked);
        RecyclerView photos = scene.findViewById(R.id.carimgRecyclerView);
        // Nine items means eight photos plus the add cell, which choose taps as the last child.
        waitFor("8 uploads", () -> photos.getAdapter().getItemCount() == 9);
        type(scene, R.id.et_context, "已到达");
        click(scene, R.id.bt_start);
        waitFor("start", () -> "3".equals(order("101").get("state")));
        // The server stored eight image ids for the scene.
        assertEquals(8, order("101").get("xc_imgarrid").split(",").length);
        // The arrival dialog is replaced by a new one once the start succeeds.
        waitFor("go dialog", () -> ShadowDialog.getLatestDialog() != sure);
        ShadowDialog.getLatestDialog().findViewById(R.id.takeing).performClick();
        Activity taking = next(scene);
        assertTrue(taking instanceof TakingOrderAty);
        // The destination shown here is the order's site field, not mdd_site.
        assertEquals(order("101").get("site"), text(taking, R.id.destination));
    }

    @Test
    public void confirmMileageSignFinishAndPay() throws Exception {
        loginAsDriver1();
        call("/App/report/send", "uid=1&type=2&id=101&status=1&state=0");
        call("/App/report/scene", "uid=1&type=2&id=101&state=2");
        // These three posts bring order 101 to state "3" with eight scene images.
        call("/App/report/start", "uid=1&type=2&id=101&status=1&state=3&imgarr=1005,1006,1007,1008,1009,1010,1011,1012");
        Activity taking = start(TakingOrderAty.class, joup("101", "3"));
        // The negative button declines the alert shown when the screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        swipe(taking.findViewById(R.id.sr), 0.9f);
        EditText km = ShadowDialog.getLatestDialog().findViewById(R.id.et_gl);
        // The hint is the straight-line distance from the scene to the destination, cut to whole
        // metres before dividing by 1000 and shown with one decimal: 4987.6 m becomes 4987, then
        // 4.987, then "5.0".
        String hint = String.format(Locale.CHINA, "%.1f", (int) distance(29.557, 106.577, 29.575, 106.531) / 1000f);
        assertEquals(hint, km.getHint().toString());
        // The field is left empty, so the mileage saved is the hint value, as the next checks
        // show.
        ShadowDialog.getLatestDialog().findViewById(R.id.takeing).performClick();
        waitFor("mileage", () -> shadowOf(taking).peekNextStartedActivity() != null);
        assertEquals("4/" + hint, order("101").get("state") + "/" + order("101").get("mileage"));

        Activity dest = next(taking);
        assertTrue(dest instanceof TaksOrderAty);
        assertEquals(hint, text(dest, R.id.tv_gongli));
        // For the camera choice, the JPEG is written to the EXTRA_OUTPUT URI and the result comes
        // back with no data, as a camera app returns it.
        Intent camera = choose(dest, R.id.addRecyclerView, 0);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            jpeg(out);
        }
        returnResult(dest, camera, Activity.RESULT_OK, null);
        RecyclerView photos = dest.findViewById(R.id.addRecyclerView);
        // Two items means one photo plus the add cell.
        waitFor("photo upload", () -> photos.getAdapter().getItemCount() == 2);
        click(dest, R.id.bt_finish);
        // Finishing without signatures is refused with a toast.
        assertEquals("请让车方签名!!", ShadowToast.getTextOfLatestToast());
        // Each signature's upload id lands in its own field: car, waiter and people.
        sign(dest, R.id.ll_car, "carImageId");
        sign(dest, R.id.ll_waiter, "waiterImageId");
        sign(dest, R.id.ll_people, "peopleImageId");
        click(dest, R.id.bt_finish);
        waitFor("accomplish", () -> "5".equals(order("101").get("state")));
        Map<String, String> o = order("101");
        // Each signature is stored as a PNG path under /Uploads/app, and the destination photo as
        // a one-element JSON list.
        for (String k : new String[]{"driver_icon", "waiter_icon", "owner_icon"}) assertTrue(k, o.get(k).matches("/Uploads/app/\\d+\\.png"));
        assertTrue(o.get("mdd_imgurl").matches("\\[\"/Uploads/app/\\d+\\.jpg\"]"));

        // The test waits until the next started intent names a component before it takes the
        // finish screen.
        waitFor("finish screen", () -> shadowOf(dest).peekNextStartedActivity() != null && shadowOf(dest).peekNextStartedActivity().getComponent() != null);
        Activity done = next(dest);
        assertTrue(done instanceof FinishTaskAty);
        assertEquals(o.get("mdd_site"), text(done, R.id.tv_didian));
        assertEquals(DateUtils.parseFromTimestamp(o.get("start_time"), "yyyy-MM-dd HH:mm"), text(done, R.id.tv_start_time));
        assertEquals("小型轿车", text(done, R.id.tv_car_type));
        // The duration is shown as minutes, with whole hours in front when there are any.
        assertTrue(text(done, R.id.tv_time).matches("(\\d+小时)?\\d+分"));
        click(done, R.id.bt_payed);
        waitForToast("付现或挂账成功");
        // Paying sets state "6" with types "已付款", and the screen then returns to MainAty.
        assertEquals("6/已付款", order("101").get("state") + "/" + order("101").get("types"));
        assertEquals(MainAty.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());

        // Order 103, already at state "5", takes the on-account path instead.
        Activity onAccount = start(FinishTaskAty.class, joup("103", "5"));
        click(onAccount, R.id.bt_guazhang);
        waitFor("on account", () -> "6".equals(order("103").get("state")));
        assertEquals("6/已挂账", order("103").get("state") + "/" + order("103").get("types"));
    }

    @Test
    public void photoAndSignatureUploadingTogetherKeepTheirSlotsAndTheRemarkIsSent() throws Exception {
        loginAsDriver1();
        call("/App/report/send", "uid=1&type=2&id=101&status=1&state=0");
        call("/App/report/scene", "uid=1&type=2&id=101&state=2");
        call("/App/report/start", "uid=1&type=2&id=101&status=1&state=3&imgarr=1005,1006,1007,1008,1009,1010,1011,1012");
        // These posts bring order 101 to state "4" with a mileage of 3.2.
        call("/App/report/update_mileage", "uid=1&type=2&id=101&mileage=3.2&state=4");
        Activity dest = start(TaksOrderAty.class, joup("101", "4"));
        click(dest, R.id.ll_car);
        // The request intent is kept so the signature result can be delivered later, after the
        // photo result.
        Intent request = shadowOf(dest).peekNextStartedActivityForResult().intent;
        Activity sign = next(dest);
        swipe(sign.findViewById(R.id.lp_view), 0.8f);
        click(sign, R.id.btn_save);
        Intent camera = choose(dest, R.id.addRecyclerView, 0);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            jpeg(out);
        }
        // The photo's upload is still under way when the signature comes back and its upload starts.
        shadowOf(dest).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(dest).receiveResult(request, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        RecyclerView photos = dest.findViewById(R.id.addRecyclerView);
        // Both uploads have finished once the grid shows photo plus add cell and carImageId is no
        // longer empty.
        waitFor("both uploads", () -> photos.getAdapter().getItemCount() == 2 && !"".equals(ReflectionHelpers.getField(dest, "carImageId")));
        sign(dest, R.id.ll_waiter, "waiterImageId");
        sign(dest, R.id.ll_people, "peopleImageId");
        type(dest, R.id.etTextOption, "车主要求送4S店");
        click(dest, R.id.bt_finish);
        waitFor("accomplish", () -> "5".equals(order("101").get("state")));
        Map<String, String> o = order("101");
        assertTrue(o.get("driver_icon").matches("/Uploads/app/\\d+\\.png"));
        assertTrue(o.get("mdd_imgurl").matches("\\[\"/Uploads/app/\\d+\\.jpg\"]"));
        // The text typed in etTextOption reaches the server as remark.
        assertEquals("车主要求送4S店", o.get("remark"));
    }

    @Test
    public void ordersWithoutCoordinatesOfferNoNavigationInsteadOfCrashing() throws Exception {
        loginAsDriver1();
        fix(29.530, 106.557);
        call("/App/report/send", "uid=1&type=2&id=101&status=1&state=0");
        Bundle noReportPoint = joup("101", "1");
        ((JoupInfo) noReportPoint.getParcelable("joupInfo")).setStartLat("");
        // With an empty start latitude, opening the screen shows no navigation alert, and tapping
        // the map must not throw.
        Activity go = start(FinishOrderAty.class, noReportPoint);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(go, R.id.mapView);
        Bundle noDestination = joup("101", "3");
        ((JoupInfo) noDestination.getParcelable("joupInfo")).setEndLat("null");
        ((JoupInfo) noDestination.getParcelable("joupInfo")).setEndLng("null");
        // The text "null" as destination latitude and longitude leads to a loading toast and no
        // alert, and the map tap must still not throw.
        Activity taking = start(TakingOrderAty.class, noDestination);
        assertEquals("正在加载地图", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(taking, R.id.mapView);
    }

    @Test
    public void theFinishStepTakesNoLocationFixesOnceDestroyed() throws Exception {
        loginAsDriver1();
        fix(29.575, 106.531);
        // A controller is used so the activity can be driven through to destroy.
        ActivityController<TaksOrderAty> step = Robolectric.buildActivity(TaksOrderAty.class, new Intent(app, TaksOrderAty.class).putExtras(joup("101", "4"))).setup();
        idle();
        step.pause().stop().destroy();
        fix(29.600, 106.600);
        // Advancing the main looper five seconds delivers any pending location work after the
        // second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The latitude still holds the first fix, to within 1e-9.
        assertEquals(29.575, ReflectionHelpers.<Double>getField(step.get(), "latitude"), 1e-9);
    }

    @Test
    public void notRescuedClosesTheOrderWithTheReason() throws Exception {
        loginAsDriver1();
        call("/App/report/send", "uid=1&type=2&id=101&status=1&state=0");
        call("/App/report/scene", "uid=1&type=2&id=101&state=2");
        Activity scene = start(TaksIsStartOrderAty.class, joup("101", "2"));
        click(scene, R.id.bt_cancel);
        // The reason dialog takes the second spinner entry and a typed reason.
        Dialog reason = ShadowDialog.getLatestDialog();
        ((Spinner) reason.findViewById(R.id.spinner)).setSelection(1);
        idle();
        ((TextView) reason.findViewById(R.id.inputEditReason)).setText("车主已自行开走");
        reason.findViewById(R.id.bt_commit).performClick();
        idle();
        // Committing returns to MainAty at once, before the close reaches the server.
        assertEquals(MainAty.class.getName(), shadowOf(scene).getNextStartedActivity().getComponent().getClassName());
        waitFor("closed", () -> "7".equals(order("101").get("state")));
        Map<String, String> o = order("101");
        // The server records type "10", types "已完成", no_id "16" and the typed reason.
        assertEquals("10/已完成/16/车主已自行开走", o.get("type") + "/" + o.get("types") + "/" + o.get("no_id") + "/" + o.get("no_content"));
    }

    @Test
    public void stepsThatDoNotFitTheOrderStateAreRefusedWithTheServersMsg() throws Exception {
        loginAsDriver1();
        // The detail screen is opened with state "0"; the accept post after it makes that state
        // stale before the tap.
        Activity stale = start(OrderParticularsAty.class, joup("101", "0"));
        waitFor("detail", () -> text(stale, R.id.tv_car_id).equals("渝B20001"));
        call("/App/report/send", "uid=1&type=2&id=101&status=1&state=0");
        click(stale, R.id.tv_recue);
        // The server's message is shown as a toast, and no next screen starts.
        waitForToast("订单状态不符: 已接单");
        assertNull(shadowOf(stale).getNextStartedActivity());
        Activity paid = start(FinishTaskAty.class, joup("104", "5"));
        click(paid, R.id.bt_guazhang);
        waitForToast("订单状态不符: 当前为已付款(6)");
        assertNull(shadowOf(paid).getNextStartedActivity());
        // The refused on-account step leaves the paid order unchanged.
        assertEquals("已付款", order("104").get("types"));
    }

    @Test
    public void permissionDispatchersRunTheActionOnlyOnceGranted() throws Exception {
        loginAsDriver1();
        Activity go = start(FinishOrderAty.class, joup("101", "1"));
        click(go, R.id.image_phone);
        // With CALL_PHONE granted, the tap dials at once.
        assertEquals("tel:13700000001", called(go));
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        click(go, R.id.image_phone);
        // When the permission is denied, the tap only requests it and dials nothing.
        assertNull(called(go));
        // A denying answer still dials nothing; only a granting answer runs the call.
        answer(go, PackageManager.PERMISSION_DENIED);
        assertNull(called(go));
        answer(go, PackageManager.PERMISSION_GRANTED);
        assertEquals("tel:13700000001", called(go));

        Bundle pics = new Bundle();
        // Saving this image is expected to fail with the "保存失败" toast.
        pics.putStringArrayList("list", new ArrayList<>(List.of("http://img.example/Uploads/none.jpg")));
        BaseAty viewer = start(ShowImageListActivity.class, pics);
        click(viewer, R.id.tvRight);
        waitForToast("保存失败");
        // Toasts are cleared so the null check below sees only toasts raised after this point.
        ShadowToast.reset();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(viewer, R.id.tvRight);
        // No progress dialog is shown while the permission is pending.
        assertFalse(saving());
        answer(viewer, PackageManager.PERMISSION_DENIED);
        // The sleep and idle give any background save time to post a toast; none should appear
        // after a denial.
        Thread.sleep(300);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        answer(viewer, PackageManager.PERMISSION_GRANTED);
        waitForToast("保存失败");
    }

    @Test
    public void timeDifferenceCountsWholeHoursThenLeftoverMinutes() {
        OrderParticularsAty detail = new OrderParticularsAty();
        // 65 minutes 59 seconds gives "1小时5分": leftover seconds are dropped.
        assertEquals("1小时5分", detail.getTimeDifference("2024-03-01 10:00:00", "2024-03-01 11:05:59"));
        // Across a day, hours keep counting past 24: 26 hours and 0 minutes.
        assertEquals("26小时0分", detail.getTimeDifference("2024-03-01 10:00:00", "2024-03-02 12:00:00"));
        // A first value that is not in date-time form gives an empty string.
        assertEquals("", detail.getTimeDifference("1700000000", "2024-03-02 12:00:00"));
    }

    /**
     * Answers the last permission request: every permission is granted except the last one, which
     * gets result. For three permissions and DENIED, the results are {GRANTED, GRANTED, DENIED}.
     * The handler is called directly and the looper is then idled.
     */
    private static void answer(Activity aty, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(aty).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        results[results.length - 1] = result;
        aty.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    /** The number dialled by the last ACTION_CALL the activity started, or null. */
    private static String called(Activity aty) {
        // Every started intent is drained and the last ACTION_CALL's number is kept, so later
        // calls see only intents started after this one.
        String number = null;
        for (Intent i; (i = shadowOf(aty).getNextStartedActivity()) != null; ) if (Intent.ACTION_CALL.equals(i.getAction())) number = i.getDataString();
        return number;
    }

    private static boolean saving() {
        // This is true only while the most recent dialog is a ProgressDialog that is showing.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The order as the dispatch that opens these screens hands it over. */
    Bundle joup(String id, String state) {
        // The server's copy of the order supplies every field except state, which the caller
        // passes, so a test can hand a screen a stale state. site fills both site and address, and
        // mdd_site fills both destination fields.
        Map<String, String> o = order(id);
        JoupInfo j = new JoupInfo();
        j.setOrderId(id);
        j.setState(state);
        j.setStartLat(o.get("dimensionality"));
        j.setStartLng(o.get("longitude"));
        j.setEndLat(o.get("mdd_dimensionality"));
        j.setEndLng(o.get("mdd_longitude"));
        j.setSite(o.get("site"));
        j.setAddress(o.get("site"));
        j.setMudidiAddress(o.get("mdd_site"));
        j.setDestination(o.get("mdd_site"));
        j.setTypeid(o.get("typeid"));
        j.setHot(o.get("hot"));
        j.setUsername(o.get("username"));
        j.setMobile(o.get("mobile"));
        j.setLicense(o.get("license"));
        j.setCompany(o.get("company"));
        j.setMileage(o.get("mileage"));
        j.setStart_time(o.get("start_time"));
        j.setJoupCode(1);
        Bundle b = new Bundle();
        b.putParcelable("joupInfo", j);
        return b;
    }

    String call(String path, String form) throws IOException {
        // Proxy.NO_PROXY bypasses any proxy properties, and setDoOutput turns the request into a
        // POST of the form body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException for an error status, which fails the calling test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String road(String id) {
        try {
            // Checked exceptions are wrapped in AssertionError so this can be used inside waitFor
            // conditions; it returns data.content.
            return new JSONObject(call("/App/Report/get_road", "id=" + id)).getJSONObject("data").getString("content");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static float distance(double lat1, double lng1, double lat2, double lng2) {
        // The distance is a straight line in metres.
        return AMapUtils.calculateLineDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    /** Taps the add cell of the photo grid, picks 拍照 (0) or 相册 (1), returns the intent TakePhoto started. */
    private Intent choose(Activity aty, int grid, int choice) {
        RecyclerView rv = aty.findViewById(grid);
        // The grid's last child is the add cell.
        rv.getChildAt(rv.getChildCount() - 1).performClick();
        idle();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(choice).performClick();
        // The popup's children are the choices in order: index 0 takes a photo and index 1 picks
        // from the album.
        idle();
        // The intent is only peeked at, so next can still open the activity it started.
        return shadowOf(aty).peekNextStartedActivityForResult().intent;
    }

    /** Drags a finger across the view from the left edge to the given fraction of its width. */
    private static void swipe(View v, float to) {
        // The drag starts at mid-height; for a ViewGroup it starts at the middle of its second
        // child, which must exist, and otherwise 20 pixels from the left.
        float y = v.getHeight() / 2f, x = v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(1).getWidth() / 2f : 20;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart step in a straight line toward the end point, with y raised by 30
        // on odd steps. For a width of 600, x of 40 and to of 0.9, step 5 is at 40 + 500 × 5 / 10
        // = 290.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (v.getWidth() * to - x) * i / 10, y + (i % 2) * 30, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
        idle();
    }

    /** Opens SignAty from the row, signs on the pad, saves and hands the PNG back; waits for its upload id. */
    private void sign(Activity host, int row, String idField) throws Exception {
        click(host, row);
        Intent request = shadowOf(host).peekNextStartedActivityForResult().intent;
        Activity sign = next(host);
        assertTrue(sign instanceof SignAty);
        click(sign, R.id.btn_save);
        // The first save with a blank pad is refused with a toast, and only the save after the
        // swipe finishes SignAty.
        assertEquals("您没有签名~", ShadowToast.getTextOfLatestToast());
        swipe(sign.findViewById(R.id.lp_view), 0.8f);
        click(sign, R.id.btn_save);
        assertTrue(sign.isFinishing());
        String path = shadowOf(sign).getResultIntent().getStringExtra("path");
        // The result carries the path of a non-empty PNG file.
        assertTrue(path.endsWith(".png") && new File(path).length() > 0);
        returnResult(host, request, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        // The row's upload is finished once its id field in the host is no longer empty.
        waitFor(idField, () -> !"".equals(ReflectionHelpers.getField(host, idField)));
    }
}

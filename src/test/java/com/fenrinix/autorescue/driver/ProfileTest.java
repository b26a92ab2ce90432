/*
 * Exercises the profile screen as driver 1: the fields the server fills in, avatar changes from
 * camera and album, sex and name edits, WeChat unbind and bind, and logout. Camera and album are
 * answered by hand from the intents the screen starts. For the album, the real picker activity is
 * built from the intent and its result is forwarded. Server-side records are read back through
 * server.driver("1") to confirm each save.
 */
package com.fenrinix.autorescue.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.utils.DataStorage;
import com.fenrinix.autorescue.driver.mine.MineAty;
import com.fenrinix.autorescue.driver.photo.PictureSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the profile screen. */
public class ProfileTest extends AppTest {

    /**
     * The phone text appearing is the sign that the profile request has returned and the fields
     * are filled.
     */
    private MineAty profile() throws Exception {
        loginAsDriver1();
        MineAty a = start(MineAty.class, null);
        waitFor("profile", () -> text(a, R.id.text_phone).equals("13800000000"));
        return a;
    }

    @Test
    public void nameSexAndAvatarFromCameraAndAlbumSaved() throws Exception {
        MineAty a = profile();
        assertEquals("男", text(a, R.id.xb));
        assertEquals("示例救援公司", text(a, R.id.text_company));
        click(a, R.id.ll_head);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // The camera is started with request code 7777 and the album with 8888; the activity
        // result is matched on these.
        assertEquals(7777, camera.requestCode);
        jpeg(app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        returnResult(a, camera.intent, Activity.RESULT_OK, null);
        // After upload, the avatar's id in the user info becomes the server's new image id: 1019
        // here, then 1020 from the album.
        waitFor("avatar upload", () -> "1019".equals(a.getUserInfo().get("id")));
        // The picker lists images in public Pictures, so one file is put there for it to show.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "a.jpg");
        picture.getParentFile().mkdirs();
        jpeg(new FileOutputStream(picture));
        click(a, R.id.ll_head);
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(8888, album.requestCode);
        PictureSelectorActivity picker = Robolectric.buildActivity(PictureSelectorActivity.class, album.intent).setup().get();
        // The picker's content is its image grid at child 0 and the confirm control at child 1.
        // Item 0 is selected, then confirmed.
        ViewGroup grid = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((GridView) grid.getChildAt(0)).performItemClick(null, 0, 0);
        grid.getChildAt(1).performClick();
        // The picker's own result code and intent are passed back to the profile screen, as the
        // system would deliver them.
        returnResult(a, album.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor("picked avatar upload", () -> "1020".equals(a.getUserInfo().get("id")));
        click(a, R.id.sex);
        Dialog sex = ShadowDialog.getLatestDialog();
        sex.findViewById(R.id.rb_woman).performClick();
        assertEquals("女", text(a, R.id.xb));
        type(a, R.id.user_name, "张大师");
        click(a, R.id.tv_amend);
        waitForToast("修改成功");
        Map<String, String> driver = server.driver("1");
        assertEquals("张大师", driver.get("username"));
        assertEquals("2", driver.get("sex"));
        // The icon path names the last uploaded image id, 1020, so the album pick replaced the
        // camera photo.
        assertEquals("/Uploads/app/1020.jpg", driver.get("icon"));
        assertEquals("张大师", a.getUserInfo().get("nickname"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void weChatUnbindBindAndLogOut() throws Exception {
        System.clearProperty("http.proxyHost"); // the session token and account go over HTTPS only
        MineAty a = profile();
        assertEquals("微信已绑定,去解绑", text(a, R.id.tvBangWeiChatTi));
        click(a, R.id.bangWeiChatLinear);
        waitForToast("微信解绑成功");
        assertEquals("0", server.driver("1").get("bang"));
        assertEquals("去绑定微信", text(a, R.id.tvBangWeiChatTi));
        // The bind step reads the WeChat auth code from this property. It is cleared in finally so
        // that later tests never see it.
        System.setProperty("wechat.code", "wx-code-zhang");
        try {
            click(a, R.id.bangWeiChatLinear);
            next(a);
            waitForToast("微信绑定成功");
        } finally {
            System.clearProperty("wechat.code");
        }
        assertEquals("1", server.driver("1").get("bang"));
        assertEquals("oWx_zhang_0001", server.driver("1").get("openid"));
        click(a, R.id.bt_exit);
        // Logout stores IsLogin as "0" and starts the login screen.
        assertEquals("0", DataStorage.getInstance(app).getString("IsLogin", null));
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginAty.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}

/*
 * Robolectric tests of sign-in, WeChat binding and password changes, run against AppTest's stub
 * backend. Tests open screens with start, follow the intents those screens fire with next and
 * started, and wait with waitFor or waitForToast because server replies arrive on the main looper.
 * Checks done on the device are asserted right after the click. The wechat.code system property
 * picks which WeChat account a sign-in yields. Seeded drivers used here are driver 1 (13800000000
 * / 123456) and driver 2 (13900000000 / 654321).
 */
package com.fenrinix.autorescue.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.utils.DataStorage;
import com.fenrinix.autorescue.driver.mine.MineAmendAty;
import com.fenrinix.autorescue.driver.mine.MineAmendSetAty;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /** Login, password and binding requests carry secrets: with the plain-HTTP route gone they must still get through. */
    @Before
    public void tlsOnly() {
        // JUnit runs AppTest's Before method first, so this removal comes after both proxies are
        // set and leaves only the https one pointing at the backend.
        System.clearProperty("http.proxyHost");
    }

    @After
    public void signOutOfWeChat() {
        // System properties last for the whole JVM, so a code left here would choose the WeChat
        // account in a later test.
        System.clearProperty("wechat.code");
    }

    @Test
    public void launcherOpensLoginThenMainWhenLoggedIn() throws Exception {
        // The manifest's launcher entry must be LoginAty. With empty storage it stays open; once
        // loginAsDriver1 stores a logged-in profile, a new LoginAty finishes itself and starts
        // MainAty.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(LoginAty.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        LoginAty login = start(LoginAty.class, null);
        assertFalse(login.isFinishing());
        loginAsDriver1();
        login = start(LoginAty.class, null);
        assertTrue(login.isFinishing());
        assertEquals(MainAty.class.getName(), started(login));
    }

    @Test
    public void loginChecksInputStoresUserAndOffersWeChatBinding() throws Exception {
        LoginAty login = start(LoginAty.class, null);
        // The empty-field toasts are checked straight after the click because no request is made;
        // the wrong password needs the server, so the test waits for its toast.
        click(login, R.id.bt_login);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_mobile, "13800000000");
        click(login, R.id.bt_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_pwd, "111111");
        click(login, R.id.bt_login);
        waitForToast("密码错误");
        type(login, R.id.et_pwd, "123456");
        click(login, R.id.bt_login);
        // The copy is needed because a lambda may only capture an effectively final variable, and
        // login is reassigned below.
        LoginAty first = login;
        waitFor("MainAty", () -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(MainAty.class.getName(), started(login));
        JSONObject saved = new JSONObject(DataStorage.getInstance(app).getString("UserInfo", "{}"));
        assertEquals("1", saved.getString("uid"));
        assertEquals("tok-1", saved.getString("token"));

        // With the login flag off, a new LoginAty stays open and shows the last mobile and
        // password. Driver 2 has no WeChat link, so its login offers binding.
        login.setLogin(false);
        login = start(LoginAty.class, null);
        assertEquals("13800000000", text(login, R.id.et_mobile));
        assertEquals("123456", text(login, R.id.et_pwd));
        type(login, R.id.et_mobile, "13900000000");
        type(login, R.id.et_pwd, "654321");
        click(login, R.id.bt_login);
        waitFor("binding offer", () -> "是否去绑定微信？？".equals(message()));
        assertEquals("2", login.getUserInfo().get("uid"));
        // Set before the press so the WeChat step it starts yields the unlinked account, whose
        // openid then lands on driver 2.
        System.setProperty("wechat.code", "wx-code-new");
        press(AlertDialog.BUTTON_POSITIVE);
        // next runs the activity the button started; the binding toast and MainAty only follow
        // after it.
        next(login);
        waitForToast("绑定微信成功");
        assertEquals("oWx_new_0002", server.driver("2").get("openid"));
        assertEquals(MainAty.class.getName(), started(login));
    }

    @Test
    public void weChatLoginForLinkedAccountAndPhoneBindingForNewOne() {
        // This code belongs to an account linked to driver 1, so WeChat sign-in logs straight in
        // with driver 1's uid and mobile.
        System.setProperty("wechat.code", "wx-code-zhang");
        LoginAty login = start(LoginAty.class, null);
        click(login, R.id.imageLogin);
        next(login);
        waitForToast("微信三方登陆成功");
        assertEquals(MainAty.class.getName(), started(login));
        assertEquals("1", login.getUserInfo().get("uid"));
        assertEquals("13800000000", login.getUserInfo().get("mobile"));

        login.setLogin(false);
        // An unlinked WeChat account has no driver, so it is asked for a phone. Binding a new
        // number creates a driver with the initial password the message shows, and that number is
        // filled into the login form.
        LoginAty again = toBindPhone();
        AlertDialog bind = dialog();
        type(bind, R.id.editTextPhone, "13700000000");
        click(bind, R.id.buttonSend);
        waitForToast("验证码发送成功，请注意查收");
        // The code is read from the backend's record for that number rather than assumed.
        type(bind, R.id.editTextYan, server.smsCode("13700000000"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("initial password", () -> "您的初始化密码为:123456,请登录！".equals(message()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("13700000000", text(again, R.id.et_mobile));
        click(again, R.id.bt_login);
        waitFor("MainAty", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainAty.class.getName(), started(again));
        assertEquals("oWx_new_0002", server.driver(again.getUserInfo().get("uid")).get("openid"));
    }

    @Test
    public void deniedPhoneStateAndCancelledWeChatLeaveTheLoginUsable() {
        // Both the app permission and the telephony service's own check are denied, so LoginAty
        // asks for the permission at start.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        LoginAty login = start(LoginAty.class, null);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        // Empty arrays, as when the request is dismissed, must leave the screen usable.
        login.onRequestPermissionsResult(1234, new String[0], new int[0]);
        // No wechat.code is set here, and the WeChat round trip must end with no dialog left
        // showing.
        click(login, R.id.imageLogin);
        next(login);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        type(login, R.id.et_mobile, "13800000000");
        type(login, R.id.et_pwd, "123456");
        click(login, R.id.bt_login);
        waitFor("MainAty", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainAty.class.getName(), started(login));
    }

    @Test
    public void bindPhoneDialogWantsAMobileAndSendsRegisteredOnesToLogin() {
        toBindPhone();
        AlertDialog bind = dialog();
        // An empty phone is refused on the device, so the toast is checked at once. A registered
        // number goes to the server, which closes the dialog and issues no SMS code.
        click(bind, R.id.buttonSend);
        assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.editTextPhone, "13900000000");
        click(bind, R.id.buttonSend);
        waitForToast("该手机号已注册，请登录");
        assertFalse(bind.isShowing());
        assertNull(server.smsCode("13900000000"));
    }

    @Test
    public void forgotPasswordBySmsCode() throws Exception {
        // The stored profile supplies the phone shown on the reset screen, while IsLogin "0" keeps
        // LoginAty from skipping to MainAty.
        loginAsDriver1();
        DataStorage.getInstance(app).setString("IsLogin", "0");
        LoginAty login = start(LoginAty.class, null);
        click(login, R.id.tv_forget);
        Activity forget = next(login);
        assertEquals("13800000000", text(forget, R.id.tv_phone));
        click(forget, R.id.tv_get_yzm);
        waitForToast("验证码发送成功,请注意查收!!");
        String code = server.smsCode("13800000000");
        type(forget, R.id.et_yzm, code);
        type(forget, R.id.et_pwd, "abc123");
        type(forget, R.id.et_tpwd, "abc124");
        click(forget, R.id.bt_commit);
        // The mismatch is caught locally. After a successful reset the screen finishes, and the
        // old LoginAty accepts the new password.
        assertEquals("两次密码不一样", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.et_tpwd, "abc123");
        click(forget, R.id.bt_commit);
        waitForToast("修改成功");
        assertTrue(forget.isFinishing());
        type(login, R.id.et_pwd, "abc123");
        click(login, R.id.bt_login);
        waitFor("MainAty", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainAty.class.getName(), started(login));
    }

    @Test
    public void passwordChangeFromProfileNeedsTheRightCodeThenLogsOut() throws Exception {
        loginAsDriver1();
        Bundle extras = new Bundle();
        // With code 2 the reset screen is opened from the profile; after success the test expects
        // a logout and a new LoginAty.
        extras.putInt("code", 2);
        MineAmendAty host = start(MineAmendAty.class, null);
        host.startActivity(ForgetPwdAty.class, extras);
        Activity forget = next(host);
        TextView send = forget.findViewById(R.id.tv_get_yzm);
        click(forget, R.id.tv_get_yzm);
        waitForToast("验证码发送成功,请注意查收!!");
        String code = server.smsCode("13800000000");
        click(forget, R.id.tv_get_yzm);
        assertFalse(send.isEnabled());
        // Picks a value sure to differ from the issued code; a wrong entry must not use up or
        // replace that code.
        type(forget, R.id.et_yzm, "000000".equals(code) ? "111111" : "000000");
        type(forget, R.id.et_pwd, "abc123");
        type(forget, R.id.et_tpwd, "abc123");
        click(forget, R.id.bt_commit);
        waitForToast("验证码错误");
        assertEquals(code, server.smsCode("13800000000"));
        // Advancing the paused main looper by 60 s runs the countdown out, so the button's label
        // and enabled state reset; a tap during the countdown left it disabled.
        shadowOf(forget.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        type(forget, R.id.et_yzm, code);
        click(forget, R.id.bt_commit);
        waitForToast("修改成功");
        assertEquals("abc123", server.driver("1").get("password"));
        assertFalse(host.isLogin());
        assertTrue(host.isFinishing());
        assertEquals(LoginAty.class.getName(), started(forget));
    }

    @Test
    public void settingsChangePasswordAndLogOut() throws Exception {
        loginAsDriver1();
        MineAmendAty amend = start(MineAmendAty.class, null);
        click(amend, R.id.tv_amendpwd);
        Activity set = next(amend);
        // The old password is right and both new ones match, so the change succeeds with no toast
        // and leads to MainAty.
        fillPasswords(set, "123456", "abc123", "abc123");
        click(set, R.id.bt_commit);
        waitFor("MainAty", () -> shadowOf(set).peekNextStartedActivity() != null);
        assertEquals(MainAty.class.getName(), started(set));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", server.driver("1").get("password"));
        // Exit must finish both screens and clear the login flag; the screen it starts stays open.
        click(amend, R.id.bt_exit);
        assertTrue(amend.isFinishing() && set.isFinishing());
        assertFalse(amend.isLogin());
        assertFalse(next(amend).isFinishing());
    }

    @Test
    public void changePasswordRefusesMismatchAndWrongOldPassword() throws Exception {
        loginAsDriver1();
        Activity set = start(MineAmendSetAty.class, null);
        fillPasswords(set, "123456", "abc123", "abc12");
        click(set, R.id.bt_commit);
        assertEquals("两次密码不一样", ShadowToast.getTextOfLatestToast());
        fillPasswords(set, "999999", "abc123", "abc123");
        click(set, R.id.bt_commit);
        // The wrong-old-password check is the server's, so the test sleeps and runs the looper
        // once for the reply. The stored password and navigation must stay unchanged.
        Thread.sleep(500);
        idle();
        assertEquals("原密码输入不正常", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", server.driver("1").get("password"));
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    /** Opens LoginAty and signs in with an unlinked WeChat account, which brings up the bind-phone dialog. */
    private LoginAty toBindPhone() {
        System.setProperty("wechat.code", "wx-code-new");
        LoginAty login = start(LoginAty.class, null);
        click(login, R.id.imageLogin);
        next(login);
        // Only the bind-phone dialog has the phone field, which tells it apart from other alert
        // dialogs.
        waitFor("bind-phone dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.editTextPhone) != null);
        return login;
    }

    private static void fillPasswords(Activity set, String old, String pwd, String again) {
        type(set, R.id.et_pwd, old);
        type(set, R.id.et_newPwd, pwd);
        type(set, R.id.et_t_newPwd, again);
    }

    private static String started(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each call moves to the next
        // started screen; it returns null when none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        AlertDialog d = dialog();
        // Returns null unless a dialog is showing, because the latest dialog may already be
        // closed; waitFor keeps looping until the wanted message is on screen.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void press(int button) {
        // Runs the looper after the click so that work the button's handler posted is done before
        // the test goes on.
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Dialog views sit in their own window, so these overloads look them up in the dialog rather
     * than in the activity.
     */
    private static void type(AlertDialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private static void click(AlertDialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }
}

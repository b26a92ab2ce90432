/*
 * Checks MainAty's startup update check and its bottom tabs against the test server. With no newer
 * release, the home fragment appears and each tab puts its fragment into the fl_home container.
 * When a newer release has been added, an alert offers the download and no fragment is shown until
 * it is accepted. Accepting it queues a DownloadManager request for that release's apk.
 */
package com.fenrinix.autorescue.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    @Test
    public void upToDateCheckAddsHomeTabAndTabsSwapFragments() throws Exception {
        loginAsDriver1();
        MainAty main = start(MainAty.class, null);
        waitFor("home tab", () -> shown(main) instanceof HomeFgt);
        // tabs and fragments are parallel arrays; ending on the home tab checks that switching
        // back works too.
        int[] tabs = {R.id.rb_addindent, R.id.rb_mymsg, R.id.rb_mine, R.id.rb_homepage};
        Class<?>[] fragments = {FindTimeFgt.class, MineMsgFgt.class, HomeMineFgt.class, HomeFgt.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            assertEquals(fragments[i], shown(main).getClass());
        }
    }

    @Test
    public void newerReleaseOffersTheDownload() throws Exception {
        // Release 2, version "1.1", is added before MainAty starts, so the startup check finds it.
        server.addRelease(2, "1.1");
        loginAsDriver1();
        MainAty main = start(MainAty.class, null);
        waitFor("update offer", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && "存在新版本是否下载安装?".equals(String.valueOf(shadowOf(d).getMessage()));
        });
        // No fragment is shown while the update question is open.
        assertNull(shown(main));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(main) instanceof HomeFgt);
        // The download request is read only after every loading dialog has closed.
        waitFor("loading done", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // downLoadId is the id MainAty kept when it enqueued the request, and it is used to look
        // the request up in the shadow DownloadManager.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(main.downLoadId);
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        assertEquals("http://updates.example/Uploads/apk/driver-2.apk", shadow.getUri().toString());
        assertEquals("1.1", shadow.getTitle().toString());
    }

    /**
     * This returns null until the first fragment is committed.
     */
    private static Fragment shown(MainAty main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_home);
    }
}

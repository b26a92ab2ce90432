package com.fenrinix.autorescue.driver.bigimage;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ImagePagerActivityPermissionsDispatcher {

  private static final int REQUEST_SAVE = 0;

  private static final String[] PERMISSION_SAVE = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  private ImagePagerActivityPermissionsDispatcher() {
  }

  /**
   * The action runs at once if the permission is held; otherwise the permission is requested and
   * the action runs from onRequestPermissionsResult.
   */
  static void callWithPermissionCheck(ShowImageListActivity target, Runnable action) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
      action.run();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SAVE, REQUEST_SAVE);
    }
  }

  static void onRequestPermissionsResult(int requestCode, int[] grantResults, Runnable action) {
    switch (requestCode) {
      case REQUEST_SAVE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          action.run();
        }
        break;
      default:
        break;
    }
  }
}

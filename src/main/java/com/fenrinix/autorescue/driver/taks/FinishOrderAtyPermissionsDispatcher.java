/*
 * Gates FinishOrderAty.call() behind READ_PHONE_STATE and CALL_PHONE: callWithPermissionCheck
 * calls it at once if both are held, otherwise it requests them under REQUEST_CALL, and
 * onRequestPermissionsResult calls it only when that reply grants them.
 */
package com.fenrinix.autorescue.driver.taks;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class FinishOrderAtyPermissionsDispatcher {

  private static final int REQUEST_CALL = 0;

  private static final String[] PERMISSION_CALL = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE"};

  private FinishOrderAtyPermissionsDispatcher() {
  }

  static void callWithPermissionCheck(FinishOrderAty target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALL)) {
      target.call();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CALL, REQUEST_CALL);
    }
  }

  static void onRequestPermissionsResult(FinishOrderAty target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.call();
        }
        break;
      default:
        break;
    }
  }
}

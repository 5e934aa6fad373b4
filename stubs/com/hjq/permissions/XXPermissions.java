// Stand-in for XXPermissions' com.hjq.permissions.XXPermissions (not served), over Android's own
// runtime permission calls: it checks each permission, answers at once when all are granted, and
// otherwise asks the activity for the missing ones and answers, on the main looper after the
// request, from the grant state then: onDenied(denied, never) and onGranted(granted, false) for
// the part that was granted. never: the activity would show no rationale for a denied permission.
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
  private static final int REQUEST_CODE = 1025;

  private final Activity activity;
  private final List<String> permissions = new ArrayList<>();

  private XXPermissions(Activity activity) {
    this.activity = activity;
  }

  public static XXPermissions with(Activity activity) {
    return new XXPermissions(activity);
  }

  public XXPermissions permission(String... permissions) {
    this.permissions.addAll(Arrays.asList(permissions));
    return this;
  }

  public void request(OnPermissionCallback callback) {
    List<String> missing = denied();
    if (missing.isEmpty()) {
      callback.onGranted(new ArrayList<>(permissions), true);
      return;
    }
    activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    new Handler(Looper.getMainLooper()).post(() -> answer(callback));
  }

  private List<String> denied() {
    List<String> denied = new ArrayList<>();
    for (String permission : permissions) {
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        denied.add(permission);
      }
    }
    return denied;
  }

  private void answer(OnPermissionCallback callback) {
    List<String> denied = denied();
    if (denied.isEmpty()) {
      callback.onGranted(new ArrayList<>(permissions), true);
      return;
    }
    boolean never = false;
    for (String permission : denied) {
      never |= !activity.shouldShowRequestPermissionRationale(permission);
    }
    callback.onDenied(denied, never);
    List<String> granted = new ArrayList<>(permissions);
    granted.removeAll(denied);
    if (!granted.isEmpty()) {
      callback.onGranted(granted, false);
    }
  }
}

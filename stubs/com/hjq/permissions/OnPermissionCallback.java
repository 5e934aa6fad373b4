// Stand-in for XXPermissions' com.hjq.permissions.OnPermissionCallback (XXPermissions is not served).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
  /** Some or all asked permissions are granted; all tells which. */
  void onGranted(List<String> permissions, boolean all);

  /** These permissions are denied; never when the system will not ask for one of them again. */
  default void onDenied(List<String> permissions, boolean never) {
  }
}

// Stand-in for HMS Health Kit's com.huawei.hms.hihealth.SettingController (HMS is not served).
package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

public class SettingController {
  SettingController() {
  }

  public Task<Boolean> getHealthAppAuthorization() {
    return Tasks.fromResult(HuaweiHiHealth.healthAppAuthorized);
  }
}

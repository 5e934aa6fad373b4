// Stand-in for HMS Health Kit's com.huawei.hms.hihealth.ConsentsController over
// HuaweiHiHealth.grantedScopes (HMS is not served).
package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.hihealth.data.ScopeLangItem;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Here lang and appId are ignored, and each description is the scope URL itself rather than Health
 * Kit's localized text.
 */
public class ConsentsController {
  ConsentsController() {
  }

  /** The scopes this app holds, each with its description. */
  public Task<ScopeLangItem> get(String lang, String appId) {
    if (HuaweiHiHealth.consentsFailure != null) {
      return Tasks.fromException(HuaweiHiHealth.consentsFailure);
    }
    Map<String, String> url2Desc = new HashMap<>();
    for (String scope : HuaweiHiHealth.grantedScopes) {
      url2Desc.put(scope, scope);
    }
    return Tasks.fromResult(new ScopeLangItem(url2Desc));
  }

  public Task<Void> cancelAuthorization(String appId, List<String> scopes) {
    if (HuaweiHiHealth.consentsFailure != null) {
      return Tasks.fromException(HuaweiHiHealth.consentsFailure);
    }
    HuaweiHiHealth.grantedScopes.removeAll(scopes);
    return Tasks.fromResult(null);
  }
}

// Stand-in for HMS Health Kit's com.huawei.hms.hihealth.data.ScopeLangItem (HMS is not served).
package com.huawei.hms.hihealth.data;

import java.util.Map;

public class ScopeLangItem {
  private final Map<String, String> url2Desc;

  public ScopeLangItem(Map<String, String> url2Desc) {
    this.url2Desc = url2Desc;
  }

  /** Granted scope URL to its description. */
  public Map<String, String> getUrl2Desc() {
    return url2Desc;
  }
}

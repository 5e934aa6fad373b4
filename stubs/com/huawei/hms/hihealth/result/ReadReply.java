// Stand-in for HMS Health Kit's com.huawei.hms.hihealth.result.ReadReply (HMS is not served).
package com.huawei.hms.hihealth.result;

import com.huawei.hms.hihealth.data.SampleSet;
import java.util.List;

public class ReadReply {
  private List<SampleSet> sampleSets;

  public List<SampleSet> getSampleSets() {
    return sampleSets;
  }
}

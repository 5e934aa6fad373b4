// Stand-in for HMS Health Kit's com.huawei.hms.hihealth.data.SampleSet (HMS is not served); only
// its type is used.
package com.huawei.hms.hihealth.data;

public class SampleSet {
}

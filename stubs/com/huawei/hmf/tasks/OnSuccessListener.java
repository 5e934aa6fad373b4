// Stand-in for HMS Core's com.huawei.hmf.tasks.OnSuccessListener (HMS is not served).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}

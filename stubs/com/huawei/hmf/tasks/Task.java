// Stand-in for HMS Core's com.huawei.hmf.tasks.Task: here a task is complete when made (see Tasks),
// and each listener added hears its outcome at once, on the caller's thread.
package com.huawei.hmf.tasks;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
    if (exception == null) {
      listener.onSuccess(result);
    }
    return this;
  }

  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    if (exception != null) {
      listener.onFailure(exception);
    }
    return this;
  }
}

// Stand-in for HMS Core's com.huawei.hms.common.ApiException (HMS is not served); built here from
// the status code and message instead of a Status.
package com.huawei.hms.common;

public class ApiException extends Exception {
  private final int statusCode;

  public ApiException(int statusCode, String message) {
    super(statusCode + ": " + message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}

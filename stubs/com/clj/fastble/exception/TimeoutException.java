// Stand-in for FastBle's com.clj.fastble.exception.TimeoutException (not served): the connect time-out passed.
package com.clj.fastble.exception;

public class TimeoutException extends BleException {
    public TimeoutException() {
        super(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }
}

// Stand-in for FastBle's com.clj.fastble.exception.ConnectException (not served): the link dropped while connecting.
package com.clj.fastble.exception;

public class ConnectException extends BleException {
    private final int gattStatus;

    public ConnectException(int gattStatus) {
        super(ERROR_CODE_GATT, "Gatt Exception Occurred! ");
        this.gattStatus = gattStatus;
    }

    public int getGattStatus() {
        return gattStatus;
    }
}

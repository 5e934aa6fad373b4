/*
 * Immutable, serializable holder for one connection-state code, which
 * SnDeviceReceiver.sendDeviceStatus puts into an intent extra and onReceive reads back.
 */
package com.dortano.multicriteriasdk.entity;

import java.io.Serializable;

/**
 * 设备连接状态：2 已连接，0 已断开
 */
public class BoothDeviceConnectState implements Serializable {
    private final int mState;

    public BoothDeviceConnectState(int state) {
        this.mState = state;
    }

    public int getmState() {
        return mState;
    }

    @Override
    public String toString() {
        return "BoothDeviceConnectState{mState=" + mState + '}';
    }
}

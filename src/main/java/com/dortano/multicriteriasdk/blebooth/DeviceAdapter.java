/*
 * Sets the contract one protocol implementation fulfils for one BLE device. The adapter names the
 * UUIDs and device names it works with, connects and subscribes, reads and writes characteristics
 * with optional BleStep actions around them, and parses incoming bytes into T. It also answers the
 * device-level commands that BleCenterManager forwards by MAC. Adapters are made through a Factory
 * subclass that receives the manager and the device it serves.
 */
package com.dortano.multicriteriasdk.blebooth;

import com.dortano.multicriteriasdk.entity.SNDevice;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 一台Ble设备的协议适配器: 连接, 订阅, 读写和解析
 *
 * @param <T> 解析出的数据类型
 */
public interface DeviceAdapter<T> {

    T parseData(UUID uuid, byte[] datas);

    void processData(UUID uuid, byte[] datas);

    void processReceivedCommand(byte[] command, byte[] data);

    UUID[] serverUUIDs();

    UUID[] notificationUUIDs();

    UUID[] indicatorUUIDs();

    String[] supportedNames();

    String[] supportedNameRegExps();

    SNDevice getBleDeviceTypeEnum();

    void executeCmd(Object o) throws EasyBleException;

    void enableNotification();

    void enableIndicator();

    void readCharacteristic(UUID readUUID);

    void readCharacteristic(UUID readUUID, BleStep next);

    void writeCharacteristic(UUID characteristicUUID, byte[] data);

    /**
     * describe is an int in these overloads and a boolean in another; its meaning is left to each
     * implementation.
     */
    void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe);

    void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe, int count, TimeUnit unit);

    void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe, BleStep before, int count, TimeUnit unit);

    void writeCharacteristic(UUID characteristicUUID, byte[] data, BleStep before);

    void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe, BleStep before);

    void writeCharacteristic(UUID characteristicUUID, byte[] data, boolean describe);

    void connectThenStart(SNDevice device);

    void reConnect();

    void disconnect();

    /**
     * BleCenterManager calls this when a device is disconnected through it or at finish, and then
     * drops the adapter.
     */
    void removeDevice();

    void setTime(long time);

    void getDeviceTime();

    void getHistoryOrderNumber(String number);

    void getHistoryData(String number);

    void getHistoryData(String number, int measureIndex);

    void clearHistoryData(String number);

    void clearHistoryData();

    void getVersionInfo();

    void startMeasuring();

    @Deprecated
    void getSerialNumber(String number);

    void startUpgrade(File file);

    void stopUpgrade();

    /**
     * 为一台设备创建适配器
     */
    abstract class Factory {
        /**
         * Kept so buildDeviceAdapter can pass the manager and the device on to the adapter it
         * creates.
         */
        protected BleCenterManager mBleCenterManager;
        protected SNDevice snDevice;

        public Factory(BleCenterManager bleCenterManager, SNDevice snDevice) {
            this.mBleCenterManager = bleCenterManager;
            this.snDevice = snDevice;
        }

        /**
         * BleCenterManager.connectThenStart calls this only when no adapter exists yet for the
         * device's MAC.
         */
        public abstract DeviceAdapter<?> buildDeviceAdapter();
    }
}

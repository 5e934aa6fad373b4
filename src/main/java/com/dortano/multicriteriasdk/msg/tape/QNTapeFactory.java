/*
 * Lets the BLE manager build a QNTapeAdapter for a given device. create and the constructor only
 * pass the manager and device to DeviceAdapter.Factory, and buildDeviceAdapter reuses those
 * inherited fields.
 */
package com.dortano.multicriteriasdk.msg.tape;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.blebooth.BleCenterManager;
import com.dortano.multicriteriasdk.blebooth.DeviceAdapter;
import com.dortano.multicriteriasdk.entity.SNDevice;

public class QNTapeFactory extends DeviceAdapter.Factory {
    public static QNTapeFactory create(BleCenterManager bleCenterManager, SNDevice snDevice) {
        return new QNTapeFactory(bleCenterManager, snDevice);
    }

    public QNTapeFactory(BleCenterManager bleCenterManager, SNDevice snDevice) {
        super(bleCenterManager, snDevice);
    }

    @Override
    public DeviceAdapter<DeviceDetectionData> buildDeviceAdapter() {
        // Each call returns a new adapter that shares the same manager and device.
        return new QNTapeAdapter(mBleCenterManager, snDevice);
    }
}

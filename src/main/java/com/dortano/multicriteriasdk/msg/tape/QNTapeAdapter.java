/*
 * Turns notifications from a BLE measuring tape into length readings and shutdown events for the
 * SDK. The BLE layer subscribes using the service UUID, notification UUID and name prefix declared
 * here, then hands each notification to parseData. parseData checks the frame markers, reads the
 * unit byte and the five reading bytes, and wraps the formatted length in a DeviceDetectionData
 * inside a real-time BaseDetectionData. Results leave through SnDeviceReceiver broadcasts, not
 * through the return value.
 */
package com.dortano.multicriteriasdk.msg.tape;

import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.blebooth.BleCenterManager;
import com.dortano.multicriteriasdk.blebooth.DefaultDeviceAdapter;
import com.dortano.multicriteriasdk.blebooth.EasyBleException;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.IndicatorResultsInfo;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.entity.Unit;
import com.dortano.multicriteriasdk.enumtype.DataStatus;
import com.dortano.multicriteriasdk.enumtype.ProjectType;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.utils.ByteUtil;
import com.dortano.multicriteriasdk.utils.JsonUtils;
import com.dortano.multicriteriasdk.utils.StringUtil;
import com.dortano.multicriteriasdk.utils.TimerHelper;

import java.util.UUID;

public class QNTapeAdapter extends DefaultDeviceAdapter {

    /**
     * Device descriptor that supplies the name prefix for scanning and is attached to every
     * broadcast.
     */
    private final SNDevice snDevice;

    public QNTapeAdapter(BleCenterManager bleCenterManager, SNDevice snDevice) {
        super(bleCenterManager);
        this.snDevice = snDevice;
    }

    @Override
    public DeviceDetectionData parseData(UUID uuid, byte[] datas) {
        String dataStr = ByteUtil.bytes2HexString(datas);
        // Filtering on the hex text means only frames whose first byte is 0x2A and last byte is
        // 0x0A go further; any other frame is dropped silently.
        if (dataStr.startsWith("2A") && dataStr.endsWith("0A")) {
            // byte 15 set to '1' signals the device is shutting down
            if (datas.length > 15 && datas[15] == 0x31) {
                SnDeviceReceiver.sendDeviceDetectionStatus(mBleCenterManager.getmContext(), snDevice,
                        new DeviceDetectionState(DeviceDetectionState.DetectionStateEnum.STATE_SHUTDOWN));
            }
            // The length check guarantees that indexes 1 to 5 and 18 exist before they are read.
            // The shutdown test above is independent, so one frame can raise both a shutdown state
            // and a reading.
            if (datas.length > 18 && datas[17] == 0x53) {
                // byte 18 holds the unit: 'I' for inches, 'M' for centimetres
                byte unitByte = datas[18];
                // Bytes 1 to 5 carry the reading; they are re-encoded as hex so
                // ByteUtil.hexToString can turn them back into text for formatting.
                byte[] readingBytes = new byte[5];
                System.arraycopy(datas, 1, readingBytes, 0, 5);
                String readingHex = ByteUtil.bytes2HexString(readingBytes);

                BaseDetectionData baseDetectionData = new BaseDetectionData();
                DeviceDetectionData deviceDetectionData = new DeviceDetectionData();
                IndicatorResultsInfo resultsInfo = new IndicatorResultsInfo();
                deviceDetectionData.setTestTime(TimerHelper.getNowSystemTimeToSecond());
                deviceDetectionData.setType(ProjectType.RULER.getName());
                // Inches are formatted with 3 digits and centimetres with 2. Any other unit byte
                // matches neither case, so the reading is still broadcast but with no length set.
                switch (unitByte) {
                    case 0x49:
                        String result = StringUtil.getFloatResultByDigit(ByteUtil.hexToString(readingHex), 3);
                        resultsInfo.setMeasiureLength(setResut(result, new Unit("in").getDesc()));
                        break;
                    case 0x4D:
                        result = StringUtil.getFloatResultByDigit(ByteUtil.hexToString(readingHex), 2);
                        resultsInfo.setMeasiureLength(setResut(result, new Unit("cm").getDesc()));
                        break;
                }
                deviceDetectionData.setResult(resultsInfo);
                baseDetectionData.setCode(DataStatus.REALTIMESTATUS.getCode());
                baseDetectionData.setMsg(DataStatus.REALTIMESTATUS.getDesc());
                // Serialised to JSON so the broadcast carries the detection as text alongside the
                // raw hex frame.
                baseDetectionData.setData(JsonUtils.toJsonL(deviceDetectionData));
                SnDeviceReceiver.sendDeviceData(mBleCenterManager.getmContext(), snDevice, dataStr, baseDetectionData);
            }
        }
        // Always null; any reading has already been broadcast above.
        return null;
    }

    @Override
    public UUID[] serverUUIDs() {
        return new UUID[]{UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7")};
    }

    @Override
    public UUID[] notificationUUIDs() {
        return new UUID[]{UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8")};
    }

    @Override
    public UUID[] indicatorUUIDs() {
        // No indication characteristic is used; notifications alone carry the data.
        return new UUID[0];
    }

    @Override
    public String[] supportedNames() {
        // Scanning matches devices only by the prefix from the descriptor, since
        // supportedNameRegExps returns none.
        return new String[]{snDevice.getBleNamePrefix()};
    }

    @Override
    public SNDevice getBleDeviceTypeEnum() {
        return snDevice;
    }

    @Override
    public void executeCmd(Object o) throws EasyBleException {

    }

    @Override
    public String[] supportedNameRegExps() {
        return new String[0];
    }

    @Override
    public void processData(UUID uuid, byte[] datas) {

    }

}

/*
 * Serializable device description whose fields Gson fills by reflection rather than through
 * setters, so mac is the only field that can change afterward. SnDeviceReceiver carries it as an
 * intent extra, and HttpUtils.savaLog copies its mac, name and product code into the log body.
 */
package com.dortano.multicriteriasdk.entity;

import java.io.Serializable;

/**
 * 设备配置（由 assets/deviceInfo.json 经 gson 读出，连接前由调用方设置 mac）
 */
public class SNDevice implements Serializable {
    /**
     * 设备名称
     */
    private String name;
    /**
     * 产品编码
     */
    private String productCode;
    /**
     * 数据协议编码，决定由哪个蓝牙管理器和适配器处理
     */
    private String dataProtocolCode;
    /**
     * 蓝牙广播名前缀
     */
    private String bleNamePrefix;
    /**
     * 蓝牙地址
     */
    private String mac;

    public String getName() {
        return name;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getDataProtocolCode() {
        return dataProtocolCode;
    }

    public String getBleNamePrefix() {
        return bleNamePrefix;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Until this is called, getMac returns null, and org.json's put then drops the mac key from
     * the savaLog body.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "SNDevice{" +
                "name='" + name + '\'' +
                ", productCode='" + productCode + '\'' +
                ", dataProtocolCode='" + dataProtocolCode + '\'' +
                ", bleNamePrefix='" + bleNamePrefix + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }
}

package com.dortano.multicriteriasdk.entity;

import java.io.Serializable;

/**
 * 终端数据供应商（由 MulticriteriaSDKManager.setAgencyInfo 存入 Constants.mAgencyInfo）
 */
public class PharmacyInfo implements Serializable {
}

package com.dortano.multicriteriasdk.utils;

/**
 * 鉴权结果
 */
public enum AuthStatus {
    /**
     * 鉴权通过
     */
    AUTH_SUCCESS,
    /**
     * 鉴权失败
     */
    AUTH_FAILED
}

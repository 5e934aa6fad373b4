package com.dortano.multicriteriasdk.network;

/**
 * 网络请求回调（主线程）
 */
public interface BaseCallBack {
    /**
     * @param result 服务器返回的内容
     */
    void onSuccess(String result);

    /**
     * @param msg 失败原因
     */
    void onFailure(String msg);
}

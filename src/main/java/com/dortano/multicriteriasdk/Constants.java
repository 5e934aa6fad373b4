/*
 * Holds the SDK's shared settings: the Bluetooth name, server endpoints, signature and key
 * strings, and mutable static fields (the auth flag and the terminal data supplier) that other
 * code reads and writes at runtime.
 */
package com.dortano.multicriteriasdk;

import com.dortano.multicriteriasdk.entity.PharmacyInfo;

public class Constants {
    /**
     * 蓝牙名字
     */
    public static final String bleName = "BDE_WEIXIN_TTM";


    /**
     * 自定义日志打印
     */
    public static final boolean DEBUG = false;

    /**
     * Authentication, result upload and log saving are all built by appending a path to this base,
     * so changing it moves all three together; the standard body data URL is separate.
     */
    private static final String BASE_URL = "https://iot.vendor.example";

    public static final String AuthUrl = BASE_URL + "/api/sino-deviceaccess/sdk/authentication";
    public static final String RESULT_UPLOAD_URL = BASE_URL + "/api/sino-deviceaccess/sdk/upload-detect-record";

    /**
     * Ends with a query separator, so any parameters appended to it form the query string
     * directly.
     */
    public static final String GET_STANDERD_BODYDTATA = "https://tp.partner.example/quick-app/api/getStandardBodyData?";

    public static final String LogUrl = BASE_URL + "/api/sino-device/device-sdk-log/save";

    public static final String DEBUG_SIGN = "A374C703D4D86CEDD6A78EEA466A1E1D3D837E55";

    public static final String RELEASE_SIGN = "A5EBAB0AFEE126ADA670435250BA58D60D038036";

    /**
     * 鉴权结果使用的rsa公钥
     */
    public static String AUTH_RESULT_RSA_PUBLIC_KEY = "KFCaGT0XSHzGEQi1HOVTETVBR1IKDWPXqIFTpYSqGP2GdQbUzovjFVP9jvgncH9t/oaztUbDDy8t4QklWr//gh3kmQXdKP4FBzz3P7QvitTGeRimLtW4xDfQUBBJWdEt3bIRKCj/EnG4i58ygiaRm2odzh74Ux1WzHs1YaS5zGfBXNwQDTfMfPxTHDJwaxQlLfX0lH7XL7TTSPxTaMHJXASU";

    public static final String DORTANO_LOCAL_APPKEY = "DORTANO_APPKEY";
    /**
     * 鉴权结果
     */
    public static boolean isAuth = false;
    /**
     * access key 的 meta-data 键名
     */
    public static final String ACCESSS_KEY_META_KEY = "sino_minute_access_key";

    /**
     * 终端数据供应商
     **/

    public static PharmacyInfo mAgencyInfo;

}

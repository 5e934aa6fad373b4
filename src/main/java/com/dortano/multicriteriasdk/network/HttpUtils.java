/*
 * Talks to the SDK's server over HttpURLConnection. Each public method builds its request on the
 * calling thread and runs it on RxJava's io scheduler; where a caller waits for an answer, the
 * answer is posted to the main thread. Authorization sets the shared Constants.isAuth flag, and
 * passes only when the response's data string survives an RSA signature check and carries the
 * access key that was sent. Log upload reports nothing back, and the body-data lookup appends
 * query parameters to a fixed URL. All three go through request, which throws on any status but
 * 200.
 */
package com.dortano.multicriteriasdk.network;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.dortano.multicriteriasdk.Constants;
import com.dortano.multicriteriasdk.MulticriteriaSDKManager;
import com.dortano.multicriteriasdk.auth.AuthStatusListener;
import com.dortano.multicriteriasdk.bean.StandardBodyData;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.utils.AuthStatus;
import com.dortano.multicriteriasdk.utils.LogUtils;
import com.dortano.multicriteriasdk.utils.TimerHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import io.reactivex.schedulers.Schedulers;

/**
 * SDK 的网络请求：鉴权、日志上传、标准身体指标查询。请求在后台线程，回调在主线程
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * In milliseconds, used for both the connect timeout and each blocking read.
     */
    private static final int TIME_OUT = 10000;

    /**
     * 鉴权：用应用 meta-data 中的 access key 请求 Constants.AuthUrl，
     * 返回的 data 须经 Constants.AUTH_RESULT_RSA_PUBLIC_KEY 验签通过且 access key 一致，Constants.isAuth 才为 true
     */
    public static void sdkAuthorization(final AuthStatusListener listener) {
        // Assumes the SDK manager already holds the Application; its package name is used both for
        // the meta-data lookup and in the request body.
        final Application application = MulticriteriaSDKManager.getApplication();
        String accessKey = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null)
                accessKey = info.metaData.getString(Constants.ACCESSS_KEY_META_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "sdkAuthorization: " + e);
        }
        // A missing or empty key fails at once with no network call, still going through
        // answerAuth, so isAuth is reset to false and the listener gets AUTH_FAILED.
        if (TextUtils.isEmpty(accessKey)) {
            LogUtils.a(TAG, null, "鉴权失败：没有配置 " + Constants.ACCESSS_KEY_META_KEY);
            answerAuth(listener, false);
            return;
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final String key = accessKey;
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                // Starts false, so an exception from the request, the JSON parsing or the
                // signature check ends as a failed authorization.
                boolean pass = false;
                try {
                    JSONObject body = new JSONObject();
                    body.put("accessKey", key);
                    body.put("packageName", application.getPackageName());
                    JSONObject result = new JSONObject(request("POST", Constants.AuthUrl, body.toString()));
                    String data = result.getString("data");
                    // The signature is checked over the data string exactly as received and before
                    // it is parsed; the key comparison then ties the signed answer to this app, so
                    // a valid signature carrying another key still fails.
                    pass = verify(data, result.getString("sign"))
                            && key.equals(new JSONObject(data).optString("accessKey"));
                } catch (Exception e) {
                    LogUtils.a(TAG, null, "鉴权失败：" + e);
                }
                answerAuth(listener, pass);
            }
        });
    }

    /**
     * Decodes the stored Base64 X.509 key on every call, then checks a Base64 SHA256withRSA
     * signature over the UTF-8 bytes of data; a malformed key or signature throws instead of
     * returning false.
     */
    private static boolean verify(String data, String sign) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(Constants.AUTH_RESULT_RSA_PUBLIC_KEY, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.decode(sign, Base64.DEFAULT));
    }

    /**
     * The flag is set on the calling thread before the post, so Constants.isAuth already holds the
     * result when the listener runs on the main thread.
     */
    private static void answerAuth(final AuthStatusListener listener, final boolean pass) {
        Constants.isAuth = pass;
        LogUtils.a(TAG, null, "鉴权结果：" + pass);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStatus(pass ? AuthStatus.AUTH_SUCCESS : AuthStatus.AUTH_FAILED);
            }
        });
    }

    /**
     * 后台上传设备日志到 Constants.LogUrl，失败只记本地日志
     */
    public static void savaLog(final SNDevice device, final String code, final String msg) {
        // Every failure, including a null device, is caught on the io thread and only logged; the
        // caller never learns the outcome.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("mac", device.getMac());
                    body.put("deviceName", device.getName());
                    body.put("productCode", device.getProductCode());
                    body.put("code", code);
                    body.put("msg", msg);
                    // The timestamp text uses the default time zone and locale at the moment of
                    // sending.
                    body.put("time", TimerHelper.getNowSystemTimeToSecond());
                    request("POST", Constants.LogUrl, body.toString());
                } catch (Exception e) {
                    LogUtils.e(TAG, "savaLog: " + e);
                }
            }
        });
    }

    /**
     * 按性别、年龄、身高、体重查询标准身体指标，结果交给 callBack
     */
    public static void getStandardBodyData(StandardBodyData data, final BaseCallBack callBack) {
        // GET_STANDERD_BODYDTATA 以 '?' 结尾，这里只拼接参数
        final String url = Constants.GET_STANDERD_BODYDTATA
                + "sex=" + data.getSex()
                + "&age=" + data.getAge()
                + "&height=" + data.getHeight()
                + "&weight=" + data.getWeight();
        // Bound to the main looper, so both outcomes reach callBack on the main thread wherever
        // this method is called from.
        final Handler handler = new Handler(Looper.getMainLooper());
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    // GET passes a null body, so request writes nothing and sets no content type.
                    final String result = request("GET", url, null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    LogUtils.e(TAG, "getStandardBodyData: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The message is the exception's toString, for example
                            // "java.io.IOException: HTTP 500" for a non-200 reply.
                            callBack.onFailure(e.toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * 发送请求，返回响应内容；非 200 时抛出 IOException
     */
    private static String request(String method, String url, String body) throws IOException {
        // openConnection does not connect yet; the settings below must come before getOutputStream
        // or getResponseCode, which open the connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // Only requests with a body get doOutput and a JSON content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                // Closing the stream finishes the request body before the response code is read.
                out.close();
            }
            // Any status other than 200, including other 2xx codes such as 201 or 204, is treated
            // as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Collects every chunk of up to 1024 bytes before decoding, so a multi-byte UTF-8
            // character split across two chunks still decodes correctly.
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            // Runs on both success and exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}

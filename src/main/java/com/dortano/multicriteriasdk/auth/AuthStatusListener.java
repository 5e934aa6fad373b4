/*
 * Callback through which an auth result is delivered as an AuthStatus.
 */
package com.dortano.multicriteriasdk.auth;

import com.dortano.multicriteriasdk.utils.AuthStatus;

/**
 * 鉴权结果回调（主线程）
 */
public interface AuthStatusListener {
    void onAuthStatus(AuthStatus authStatus);
}

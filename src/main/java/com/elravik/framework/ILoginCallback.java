package com.elravik.framework;

/**
 * Outcome of a XiaoMi sign-in followed by the access-token check.
 */
public interface ILoginCallback {
    void onSuccessed(int code, String msg);

    void onFailed(int code, String msg);
}

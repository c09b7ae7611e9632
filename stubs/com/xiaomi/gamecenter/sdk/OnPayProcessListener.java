// Stand-in for the XiaoMi game-center SDK (a sign-in and billing service that can't be had here):
// the payment callback.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}

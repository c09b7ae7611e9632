// Stand-in for the XiaoMi game-center SDK (a sign-in and billing service that can't be had here):
// one online purchase.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {
    private String mCpOrderId;
    private String mCpUserInfo;
    private int mMiBi;

    public void setCpOrderId(String cpOrderId) {
        mCpOrderId = cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        mCpUserInfo = cpUserInfo;
    }

    public void setMiBi(int miBi) {
        mMiBi = miBi;
    }
}

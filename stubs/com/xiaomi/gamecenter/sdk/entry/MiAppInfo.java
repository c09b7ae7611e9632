// Stand-in for the XiaoMi game-center SDK (a sign-in and billing service that can't be had here):
// the app's credentials for Init.
package com.xiaomi.gamecenter.sdk.entry;

import android.content.Context;

public class MiAppInfo {
    private Context mCtx;
    private String mAppId;
    private String mAppKey;

    public void setCtx(Context ctx) {
        mCtx = ctx;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }
}

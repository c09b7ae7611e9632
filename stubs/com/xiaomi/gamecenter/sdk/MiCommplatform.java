// Stand-in for the XiaoMi game-center SDK, a sign-in and billing service that can't be had here.
// Sign-in succeeds with an account whose uid and session it makes, unless a test sets another code;
// payment answers unpaid (-18003) unless a test sets another outcome; the entrance page can open
// once Init has run.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    private static final MiCommplatform sInstance = new MiCommplatform();
    private static final Random sRandom = new Random();
    private static boolean sInited = false;
    private static int sLoginCode = 0;
    private static int sPayCode = -18003;

    public static void Init(Context ctx, MiAppInfo appInfo) {
        sInited = true;
    }

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    /** For tests: the code that the next sign-ins answer with; 0 signs in. */
    public static void setLoginCode(int code) {
        sLoginCode = code;
    }

    /** For tests: the code that the next payments answer with; 0 is paid, -18003 unpaid. */
    public static void setPayCode(int code) {
        sPayCode = code;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (sLoginCode != 0) {
            listener.finishLoginProcess(sLoginCode, null);
            return;
        }
        long uid = 1 + (sRandom.nextLong() & Long.MAX_VALUE) % 1000000000L;
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
    }

    public boolean canOpenEntrancePage() {
        return sInited;
    }

    public int miUniPayOnline(Activity activity, MiBuyInfoOnline buyInfo, Bundle extra, OnPayProcessListener listener) {
        listener.finishPayProcess(sPayCode);
        return 0;
    }
}

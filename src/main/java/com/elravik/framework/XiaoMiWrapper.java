/*
 * Holds process-wide MiCommplatform state in static fields and wraps SDK initialisation and login
 * for both plugins. initSDK reads five developer-info keys and starts the SDK once. It keeps the
 * u-API key, secret and OAuth login server for later server requests. userLogin runs the SDK login
 * and, on code 0, stores the uid. It then sends uid and session to UserWrapper.getAccessToken, and
 * only an "ok" status marks the user as logged in. IAPOnlineXiaoMi and UserXiaoMi read isInited,
 * isLogined and the stored keys, so initialisation has to succeed before they log in or pay.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiWrapper {
    private static final String SDK_VERSION = "4.0.11";
    private static final String CHANNEL = "xiaomi";
    /**
     * Combines the plugin number with the SDK version, giving "2.0.8_4.0.11".
     */
    private static final String PLUGIN_VERSION = "2.0.8_" + SDK_VERSION;
    private static final String PLUGIN_ID = "000066";

    /**
     * Empty until initSDK runs; assigned before validation, so a failed initSDK can leave these
     * three as null.
     */
    private static String mUApiKey = "";
    private static String mUApiSecret = "";
    private static String mOauthLoginServer = "";

    /**
     * Written on SDK login success before the token check, so getUserID can return a uid while
     * isLogined is still false.
     */
    private static String sUid = "";
    private static boolean sIsLogined = false;
    private static boolean sIsInited = false;

    public static void userLogin(final Activity act, final ILoginCallback listener) {
        MiCommplatform.getInstance().miLogin(act, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                // The three known failure codes get named messages and any other non-zero code an
                // empty one; only code 0 continues to the token exchange.
                switch (code) {
                    case -12:
                        listener.onFailed(code, "MI_XIAOMI_GAMECENTER_ERROR_CANCEL");
                        return;
                    case -18006:
                        listener.onFailed(code, "MI_XIAOMI_GAMECENTER_ERROR_ACTION_EXECUTED");
                        return;
                    case -102:
                        listener.onFailed(code, "MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL");
                        return;
                    case 0:
                        sUid = Long.toString(accountInfo.getUid());
                        String session = accountInfo.getSessionId();
                        Hashtable<String, String> info = getInfo(sUid, session);
                        getAccessToken(act, info, listener);
                        return;
                    default:
                        listener.onFailed(code, "");
                        return;
                }
            }
        });
    }

    public static String getUapiKey() {
        return mUApiKey;
    }
    public static String getUapiSecret() {
        return mUApiSecret;
    }

    public static boolean isInited() {
        return sIsInited;
    }

    public static boolean isLogined() {
        return sIsLogined;
    }

    public static void setIsLogined(boolean value) {
        sIsLogined = value;
    }

    public static String getUserID() {
        return sUid;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public static String getPluginId() {
        return PLUGIN_ID;
    }

    /**
     * Returns false when there is no active network, and also when any exception is thrown while
     * querying the ConnectivityManager.
     */
    public static boolean networkReachable(Context ctx) {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public static boolean initSDK(Context ctx, Hashtable<String, String> curInfo) {
        // Once initialised, later calls return true without reading curInfo, so new developer info
        // is ignored.
        if (sIsInited) {
            return true;
        }
        String appId = curInfo.get("XiaoMiAppId");
        String appKey = curInfo.get("XiaoMiAppKey");
        mUApiKey = curInfo.get("uApiKey");
        mUApiSecret = curInfo.get("uApiSecret");
        mOauthLoginServer = curInfo.get("oauthLoginServer");

        // All five keys are required; otherwise only the key names are logged and false is
        // returned with sIsInited unchanged.
        if (appId != null && appKey != null && mUApiKey != null && mUApiSecret != null && mOauthLoginServer != null) {
            MiAppInfo appInfo = new MiAppInfo();
            appInfo.setCtx(ctx);
            appInfo.setAppId(appId);
            appInfo.setAppKey(appKey);
            MiCommplatform.Init(ctx, appInfo);
            sIsInited = true;
        } else {
            Log.e("initSDK", "getDeveloperInfo error!");
            Log.d("XiaoMiWrapper", "initParams: " + curInfo.keySet().toString());
            return false;
        }
        return true;
    }

    private static void getAccessToken(Context context, Hashtable<String, String> info, final ILoginCallback listener) {
        UserWrapper.getAccessToken(context, info, new SdkHttpListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Only an "ok" status sets the login flag and passes "ext" on as the success
                    // message. A non-ok status, bad JSON or a network error all report -102 with
                    // an empty message.
                    if (jsonObj.getString("status").equals("ok")) {
                        setIsLogined(true);
                        String ext = jsonObj.optString("ext");
                        if (ext == null) {
                            ext = "";
                        }
                        listener.onSuccessed(0, ext);
                    }
                    else {
                        listener.onFailed(-102, "");
                    }
                } catch (JSONException e) {
                    listener.onFailed(-102, "");
                    e.printStackTrace();
                }
            }

             @Override
             public void onError() {
                 listener.onFailed(-102, "");
             }
         });
     }

     /**
      * Builds the token request: server_url carries the login server saved by initSDK, and channel
      * is always "xiaomi".
      */
     private static Hashtable<String, String> getInfo(String uid, String session){
         Hashtable<String, String> info = new Hashtable<String, String>();
         info.put("server_url", mOauthLoginServer);
         info.put("channel", CHANNEL);
         info.put("uapi_key", mUApiKey);
         info.put("uapi_secret", mUApiSecret);
         info.put("uid", uid);
         info.put("session", session);
         return info;
     }
}

/*
 * Provides the user plugin: login, the SDK entrance page and capability queries, built on
 * XiaoMiWrapper and MiCommplatform. The constructor keeps the Activity and instance in static
 * fields and queues SDK initialisation on the main thread, reporting 0 on success or 1 on failure.
 * login, logout and enterPlatform also run on the main thread and first check that initialisation
 * succeeded. Results go to UserWrapper.onActionResult as a numeric code plus a message.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserXiaoMi implements InterfaceUser {
    private static final String LOG_TAG = "UserXiaoMi";
 // 1. 不支持所有功能；2. “{}”里采用json格式
    private static final String SUPPORTFUNCTION_STRING = "{}";
    /**
     * Static, so every instance uses the Activity and instance reference from whichever
     * constructor ran last.
     */
    private static Activity mActivity = null;
    private static UserXiaoMi mUser = null;
    /**
     * Static, so setDebugMode on any instance switches LogD for all of them.
     */
    private static boolean mDebug = false;

    public UserXiaoMi(Context context) {
        mActivity = (Activity) context;
        mUser = this;
        configDeveloperInfo(Wrapper.getDeveloperInfo());
    }

    @Override
    public String getPluginId() {
        return XiaoMiWrapper.getPluginId();
    }

    @Override
    public String getPluginVersion() {
        return XiaoMiWrapper.getPluginVersion();
    }

    @Override
    public String getSDKVersion() {
        return XiaoMiWrapper.getSDKVersion();
    }

    @Override
    public String getUserID() {
        return XiaoMiWrapper.getUserID();
    }

    @Override
    public boolean isLogined() {
        return XiaoMiWrapper.isLogined();
    }

    @Override
    public boolean isSupportFunction(String functionName) {
        LogD("isSupportFunction:" + functionName);
        try {
            // Parses the constant on each call and returns true only when the name is a key with a
            // non-null value; with the current "{}" every name gives false.
            JSONObject json = new JSONObject(SUPPORTFUNCTION_STRING);
            if (json.isNull(functionName)) {
                return false;
            }
            return true;
        } catch (JSONException e) {
            LogE("isSupportFunction()", e);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void login() {
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (!XiaoMiWrapper.isInited()) {
                    UserWrapper.onActionResult(mUser,
                            1, "inited fialed!");
                }
                else {
                    // On success the message is the "ext" string from the access-token response,
                    // reported with code 2.
                    XiaoMiWrapper.userLogin(mActivity, new ILoginCallback() {
                        @Override
                        public void onSuccessed(int code, String msg) {
                            UserWrapper.onActionResult(mUser,
                                    2, msg);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // SDK code -12 maps to 6; every other code, including -18006 and -102,
                            // maps to 5.
                            switch (code) {
                                case -12:
                                    UserWrapper.onActionResult(mUser,
                                            6, msg);
                                    break;
                                case -18006:
                                    UserWrapper.onActionResult(mUser,
                                            5, msg);
                                    break;
                                case -102:
                                    UserWrapper.onActionResult(mUser,
                                            5, msg);
                                    break;
                                default:
                                    UserWrapper.onActionResult(mUser,
                                            5, msg);
                                    break;
                            }
                        }
                    });
                }

            }
        });
    }

    public void logout() {
        LogD("logout()");
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Reports code 1 when the SDK is not initialised; otherwise nothing is reported.
                if (!XiaoMiWrapper.isInited()) {
                    UserWrapper.onActionResult(mUser,
                            1, "inited fialed!");
                }
            }
        });

    }

    @Override
    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void enterPlatform() {
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (!XiaoMiWrapper.isInited()) {
                    UserWrapper.onActionResult(mUser,
                            1, "inited failed!");
                }
                else {
                    // The entrance page is opened by an implicit intent action only when the SDK
                    // allows it; if not, an error is logged and no result goes to UserWrapper.
                    boolean open = MiCommplatform.getInstance().canOpenEntrancePage();
                    if (open) {
                        Intent intent = new Intent();
                        intent.setAction("com.xiaomi.sdk.window.SHOW_ACTIVITY");
                        mActivity.startActivity(intent);
                    }
                    else {
                        Log.e(LOG_TAG, "canOpenEntrancePage is false!");
                    }
                }
            }
        });
    }

    private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
        LogD("initDeveloperInfo invoked " + cpInfo.keySet().toString());

        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An exception thrown during initialisation, for example from MiCommplatform.Init,
                // is reported the same way as a failed init, with code 1.
                try {
                    if (XiaoMiWrapper.initSDK(mActivity, cpInfo)) {
                        LogD("initSDK successed!");
                        UserWrapper.onActionResult(mUser,
                                0, "");
                    }
                    else {
                        LogD("initSDK failed!");
                        UserWrapper.onActionResult(mUser,
                                1, "");
                    }

                } catch (Exception e) {
                    LogE("Developer info is wrong!", e);
                    UserWrapper.onActionResult(mUser,
                            1, "");
                }
            }
        });

    }

    private static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    private static void LogD(String msg) {
        if (mDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

}

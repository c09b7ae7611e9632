/*
 * Runs an online purchase through the MiCommplatform payment SDK. The constructor queues SDK
 * initialisation on the main thread. payForProduct checks initialisation, network and input, and
 * logs the user in through XiaoMiWrapper when needed. It then calls addPayment, which requests an
 * order id from the server via IAPWrapper.getPayOrderId. The id is kept in mOrderId and passed to
 * miUniPayOnline, which opens the SDK payment screen. Outcomes go back to IAPWrapper.onPayResult
 * as a numeric code plus a message, mostly through payResult.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineXiaoMi implements InterfaceIAP{
    private static final String LOG_TAG = "IAPOnlineXiaoMi";
    /**
     * Sent unchanged as the "order_type" field of every order-id request built in addPayment.
     */
    private static final String ORDER_TYPE = "78";

    private  Activity mActivity = null;
    /**
     * Self reference so the anonymous Runnables and SDK listeners can pass this plugin instance to
     * IAPWrapper.
     */
    private IAPOnlineXiaoMi mIAPOnlineXiaoMi = null;
    private boolean mDebug = false;

    /**
     * Set from the server response just before the SDK payment starts and returned by getOrderId;
     * each successful order request overwrites it.
     */
    private String mOrderId;


    /**
     * The context must be an Activity or the cast throws; initialisation is only queued here, so
     * its result (5 or 6) reaches IAPWrapper later.
     */
    public IAPOnlineXiaoMi(Context context){
        mActivity = (Activity)context;
        mIAPOnlineXiaoMi = this;
        configDeveloperInfo(Wrapper.getDeveloperInfo());
    }

    @Override
    public void payForProduct(final Hashtable<String,String> info) {
        // Checks run on the main thread in this order and the first failing one reports and stops,
        // so a missing network is reported before a null info.
        PluginWrapper.runOnMainThread(new Runnable(){
            @Override
            public void run() {
                if (!XiaoMiWrapper.isInited()) {
                    payResult(6, "inited fialed!");
                    return;
                }else if(!XiaoMiWrapper.networkReachable(mActivity) ){
                    payResult(1,"Network not available!");
                    return;
                }
                else if (null==info){
                    LogD("ProductInfo error!");
                    payResult(1,"ProductInfo error!");
                    return;
                }
                else if(!XiaoMiWrapper.isLogined()){
                    // When not logged in, the purchase continues only from the login success
                    // callback; a failed login reports code 1 with the login message.
                    userLogin(info);
                }
                else{
                    addPayment(info);
                }

            }});
    }

    @Override
    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    @Override
    public String getSDKVersion() {
        return XiaoMiWrapper.getSDKVersion();
    }

    @Override
    public String getPluginVersion() {
        return XiaoMiWrapper.getPluginVersion();
    }

    @Override
    public String getPluginId() {
        return XiaoMiWrapper.getPluginId();
    }

    @Override
    public String getOrderId() {
        return mOrderId;
    }

    private void configDeveloperInfo(final Hashtable<String,String> cpInfo){
        // Only the key names are logged, and only in debug mode; cpInfo must be non-null because
        // keySet is read before anything is queued.
        LogD("initDeveloperInfo invoked " + cpInfo.keySet().toString());

        PluginWrapper.runOnMainThread(new Runnable(){
            @Override
            public void run() {
                // initSDK returns true at once when already initialised, so a second plugin
                // instance also reports 5.
                if(XiaoMiWrapper.initSDK(mActivity, cpInfo)){
                    LogD("initSDK successed!");
                    payResult(5, "");
                }
                else{
                    payResult(6, "");
                }
            }});

    }

    /**
     * Logs whether or not debug mode is on, unlike LogD.
     */
    private void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    private void LogD(String msg){
        if(mDebug){
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Reports to IAPWrapper first, then writes the debug log line.
     */
    private  void payResult(int ret,String msg){
        IAPWrapper.onPayResult(mIAPOnlineXiaoMi, ret, msg);
        LogD("XiaoMi result : " + ret + " msg : " + msg);
    }

    private void userLogin(final Hashtable<String,String> info){
        XiaoMiWrapper.userLogin(mActivity, new ILoginCallback(){
            @Override
            public void onSuccessed(int code, String msg) {
                addPayment(info);
            }
            @Override
            public void onFailed(int code, String msg) {
                IAPWrapper.onPayResult(mIAPOnlineXiaoMi, 1, msg);
            }});
    }

    private void addPayment(final Hashtable<String,String> info){
        try{
            String productId = info.get("Product_Id");
            String productPrice = info.get("Product_Price");
            String productName = info.get("Product_Name");
            String productCount = info.get("Product_Count");
            final String roleId = info.get("Role_Id");
            final String roleName = info.get("Role_Name");
            final String serverId = info.get("Server_Id");

            // All seven fields are required and checked before any parsing; EXT is optional and
            // read afterwards.
            if( productId == null    || productPrice == null  ||
                productName == null  || productCount == null  ||
                roleId == null       || roleName == null  ||
                serverId == null){

                payResult(4, "something is null");
                return;

            }
            String ext = info.get("EXT");
            // A non-numeric price or count throws NumberFormatException, which the outer catch
            // reports as code 1.
            float tmpMoney = Float.parseFloat(productPrice);
            // Any unit price below 1 is raised to 1. Example: price "0.5" with count "3" gives
            // tmpMoney 1 and money 3.
            tmpMoney = (tmpMoney ) < 1 ? 1 : tmpMoney;

            final int count = Integer.parseInt(productCount) ;
            // The cast truncates. Example: price "6.99" with count "2" gives 13.98 as a float, so
            // money becomes 13.
            final int money = (int)(tmpMoney * count);


            Hashtable<String, String> serverInfo = new Hashtable<String, String>();
            serverInfo.put("uapi_key", XiaoMiWrapper.getUapiKey());
            serverInfo.put("uapi_secret", XiaoMiWrapper.getUapiSecret());
            serverInfo.put("order_type", ORDER_TYPE);
            serverInfo.put("money", String.valueOf(money));
            serverInfo.put("user_id", XiaoMiWrapper.getUserID());
            serverInfo.put("game_user_id", roleId);
            serverInfo.put("game_server_id", serverId);
            serverInfo.put("product_id", productId);
            serverInfo.put("product_name", productName);
            
            // private_data is sent only for a non-empty EXT; otherwise the key is left out
            // entirely.
            if(null!=ext&&ext.length()>0)
            {
            	serverInfo.put("private_data", ext);
            }


            // The outer try covers only code up to this call returning; failures inside the
            // callbacks are handled by the callbacks themselves.
            IAPWrapper.getPayOrderId(mActivity, serverInfo, new SdkHttpListener() {
                @Override
                public void onResponse(String response) {
                    LogD("onResponse:"+response);

                    try {
                        JSONObject json = new JSONObject(response);
                        // Expects a response like {"status":"ok","data":{"order_id":"..."}}; a
                        // missing key or invalid JSON throws JSONException and is reported as code
                        // 1.
                        if (json.getString("status").equals("ok")) {
                            JSONObject jsonData = json.getJSONObject("data");
                            mOrderId = jsonData.getString("order_id");
                            PluginWrapper.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the field mOrderId when the Runnable runs, not a copy
                                    // captured when the response arrived.
                                    miUniPayOnline(mOrderId, money, roleId, roleName, serverId);
                                }
                            });

                        }
                        else {
                            payResult(1, "getPayOrderId faild");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        payResult(1, "getPayOrderId faild"+e.toString());
                    }

                }

                @Override
                public void onError() {
                    payResult(1, "getPayOrderId->onError");
                }
            });

            
            
        }catch( Exception e){
        	LogE("Error during payment",e);
            payResult(1, "getPayOrderId faild " + e.toString());
        }

    }


    /**
     * Passes roleId as the CP user info and serverId as the server name; balance, vip, level and
     * party name go to the SDK as empty strings.
     */
    private void miUniPayOnline(String payOrderId, int money, String roleId, String roleName, String serverId){
        MiBuyInfoOnline miBuyInfo = new MiBuyInfoOnline();
        miBuyInfo.setCpOrderId(payOrderId);
        miBuyInfo.setCpUserInfo(roleId);
        miBuyInfo.setMiBi(money);
        Bundle bundle = new Bundle();
        bundle.putString("balance", "");

        bundle.putString("vip", "");
        bundle.putString("lv", "");
        bundle.putString("partyName", "");
        bundle.putString("roleName", roleName);
        bundle.putString("roleId", roleId);
        bundle.putString("serverName", serverId);
        int aError = MiCommplatform.getInstance().miUniPayOnline(mActivity, miBuyInfo, bundle,
            new OnPayProcessListener() {
                @Override
                public void finishPayProcess(int code) {
                    LogD("finishPayProcess code : " +code);
                    // Maps SDK results to plugin codes: 0 gives 0, -18004 gives 2, -18006 reports
                    // nothing, and -18003 or any other code gives 1.
                    switch (code) {
                        case 0:
                            payResult(0,"miUniPayOnline success");
                            break;
                        case -18004:
                            payResult(2,"miUniPayOnline cancel");
                            break;
                        case -18006:
                            break;
                        case -18003:
                        default:
                            payResult(1,"miUniPayOnline failed");
                            break;
                    }
                }
            });
        // A non-zero return from miUniPayOnline is reported as code 1 with that value appended to
        // the message.
        if (aError != 0) {
        	payResult(1,"miUniPayOnline failed!code="+aError);
        }
    }
}
